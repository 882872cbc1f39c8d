// Stand-in for Minecraft's client: the local player's game: its player and level mirroring the integrated server's, the open screen, keys, the HUD, fonts and textures; the stand-in's start drives it with the plainly named entry points below (joinWorld, tick, pressKey, click, type, press, shot).
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class Minecraft {
    private static final Minecraft instance = new Minecraft();

    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final GameRenderer gameRenderer = new GameRenderer();
    /** The game folder (config/, polis-maps/...); the start points it at its folder. */
    public File gameDirectory = new File(".");
    public LocalPlayer player;
    public ClientLevel level;
    /** The local player's acts on the server (menu clicks); set while a world is joined. */
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    /** What the crosshair is on, worked out each tick. */
    public HitResult hitResult;

    private final Window window = new Window(960, 540);
    private final SkinManager skinManager = new SkinManager();
    private final MinecraftSessionService sessionService = new MinecraftSessionService();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockColors blockColors = new BlockColors();
    private final LanguageManager languageManager = new LanguageManager();
    private final ResourceManager resourceManager = ResourceManager.CLASSPATH;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private ServerPlayer serverSide;
    /** Whether the sprint key was down at the last tick. */
    private boolean sprintKey;
    /** Keys pressed, to let go of when their ticks are up. */
    private final List<Held> held = new ArrayList<>();
    private double mouseX = -1, mouseY = -1;
    private List<String> drawnText = List.of();
    private boolean paused;
    private List<GuiGraphics.Placed> placedText = List.of();

    public static Minecraft getInstance() { return instance; }

    public SkinManager getSkinManager() { return skinManager; }

    public MinecraftSessionService getMinecraftSessionService() { return sessionService; }

    public SoundManager getSoundManager() { return soundManager; }

    public TextureManager getTextureManager() { return textureManager; }

    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }

    public BlockColors getBlockColors() { return blockColors; }

    public LanguageManager getLanguageManager() { return languageManager; }

    /** The mods' assets, read from the classpath. */
    public ResourceManager getResourceManager() { return resourceManager; }

    public Window getWindow() { return window; }

    /** Whether the font is forced to unicode: never in the stand-in. */
    public boolean isEnforceUnicode() { return false; }

    /** The connection to the server, or null before joining a world. */
    public ClientPacketListener getConnection() { return connection; }

    /** The integrated server, once a world is joined. */
    public MinecraftServer getSingleplayerServer() { return serverSide == null ? null : serverSide.server; }

    /** The multiplayer server joined: none, the stand-in plays single player. */
    public ServerData getCurrentServer() { return null; }

    /** Whether the game is paused: never by itself in the stand-in (single player with no pause screen open). */
    public boolean isPaused() { return paused; }

    public void setPaused(boolean paused) { this.paused = paused; }

    /** The sprites of an atlas by name: the stand-in has no pictures, so every sprite is missing art. */
    public java.util.function.Function<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.texture.TextureAtlasSprite> getTextureAtlas(
            net.minecraft.resources.ResourceLocation atlas) {
        return net.minecraft.client.renderer.texture.TextureAtlasSprite::new;
    }

    /** Runs the work on the client thread, at the next tick. */
    public void execute(Runnable work) { tasks.add(work); }

    // ---- the world

    /**
     * Joins the world as the given server player: the local player and its level mirror it, the connection is set, and
     * each payload the server sends this player reaches its registered client handler on the client's task queue.
     */
    public void joinWorld(ServerPlayer serverSide) {
        this.serverSide = serverSide;
        this.level = new ClientLevel(serverSide.serverLevel());
        this.player = new LocalPlayer(level, serverSide);
        this.connection = new ClientPacketListener(serverSide);
        this.gameMode = new MultiPlayerGameMode();
        PacketDistributor.local(serverSide);
        serverSide.connection.client(this::receive);
        serverSide.connection.screens(new net.minecraft.server.network.ServerGamePacketListenerImpl.Screens() {
            @Override public void open(net.minecraft.world.inventory.AbstractContainerMenu menu, Component title) {
                net.minecraft.client.gui.screens.MenuScreens.create(menu, Minecraft.this, title);
            }

            @Override public void close(net.minecraft.world.inventory.AbstractContainerMenu menu) {
                if (player.containerMenu != menu) return;
                player.containerMenu = player.inventoryMenu;
                if (screen instanceof net.minecraft.client.gui.screens.inventory.MenuAccess<?> shown && shown.getMenu() == menu) setScreen(null);
            }
        });
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    /** Leaves the world: the logging-out event, the screen closed, player and level gone. */
    public void leaveWorld() {
        if (player == null) return;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        if (serverSide != null) serverSide.connection.client(null);
        if (serverSide != null) serverSide.connection.screens(null);
        setScreen(null);
        gui.getChat().clearMessages(true);
        player = null;
        level = null;
        connection = null;
        gameMode = null;
        serverSide = null;
        hitResult = null;
    }

    /** A payload from the server: handed to its registered handler, as the local player. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void receive(CustomPacketPayload payload) {
        PayloadRegistrar.Registration registration = PayloadRegistrar.registered(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        ((IPayloadHandler) registration.handler()).handle(payload, new IPayloadContext() {
            @Override public Player player() { return player; }

            @Override public CompletableFuture<Void> enqueueWork(Runnable work) {
                CompletableFuture<Void> done = new CompletableFuture<>();
                execute(() -> {
                    try {
                        work.run();
                        done.complete(null);
                    } catch (RuntimeException e) {
                        done.completeExceptionally(e);
                        throw e;
                    }
                });
                return done;
            }

            @Override public void reply(CustomPacketPayload answer) { PacketDistributor.sendToServer(answer); }

            @Override public void disconnect(Component reason) { serverSide.connection.disconnect(reason); }

            @Override public void finishCurrentTask(ConfigurationTask.Type type) {}
        });
    }

    // ---- the tick

    /**
     * One client tick: the queued tasks, ClientTickEvent.Pre, the player mirrored, the HUD and the open screen ticked, what the
     * crosshair is on, key clicks no one took dropped, ClientTickEvent.Post; then keys pressed for a tick let go.
     */
    public void tick() {
        net.minecraft.Util.ticked();
        runTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (player != null) {
            follow();
            player.sync();
            player.tickUsingItem();
            // The game picks with its own ray, which also finds entities within reach; this takes
            // Item's block ray cast instead.
            hitResult = Item.getPlayerPOVHitResult(level, player, ClipContext.Fluid.NONE);
            // the sprint key starts and stops sprinting (the stand-in's player is taken to be moving forward), unless
            // food is at 6 or less; the client tells the server, as the game's player command does
            if (options.keySprint.isDown() != sprintKey) {
                sprintKey = options.keySprint.isDown();
                serverSide.setSprinting(sprintKey && serverSide.getFoodData().getFoodLevel() > 6);
            }
        }
        gui.tick();
        if (screen != null) screen.tick();
        else while (options.keyAttack.consumeClick()) {
            // the game would swing at what the crosshair is on; the stand-in's start attacks through its own line
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        release();
    }

    /** Runs the work queued for the client thread. */
    public void runTasks() {
        Runnable work;
        while ((work = tasks.poll()) != null) work.run();
    }

    /** A player moved to another dimension gets the client level of that dimension. */
    private void follow() {
        ServerLevel there = serverSide.serverLevel();
        if (level.serverLevel() == there) return;
        level = new ClientLevel(there);
        player.setLevel(level);
    }

    // ---- keys, mouse and typing

    /**
     * A key mapping's key pressed once, the mapping named by its name ("key.polis.open") or its key's ("N"): with no
     * screen the mappings bound to it click and are down until the tick ends; with a screen the screen hears the key.
     */
    public void pressKey(String mappingName) { holdKey(mappingName, 1); }

    /** The same, the key held for {@code ticks} ticks. */
    public void holdKey(String mappingName, int ticks) {
        KeyMapping mapping = KeyMapping.byName(mappingName);
        InputConstants.Key key = mapping != null ? mapping.getKey() : keyNamed(mappingName);
        if (mapping != null && mapping.isUnbound()) {
            // an unbound mapping: as if the player had bound it to a key and pressed that
            mapping.click();
            held.add(new Held(key, mapping, ticks));
            return;
        }
        down(key, ticks);
    }

    /** A key held down, for some ticks yet; an unbound mapping pressed by name carries its mapping. */
    private static final class Held {
        final InputConstants.Key key;
        final KeyMapping mapping;
        int ticks;

        Held(InputConstants.Key key, KeyMapping mapping, int ticks) {
            this.key = key;
            this.mapping = mapping;
            this.ticks = ticks;
        }
    }

    /** A key on the keyboard named as GLFW names it ("ENTER", "F1", "N"), with CTRL+, SHIFT+ or ALT+ before it. */
    public void press(String keyName) {
        List<Integer> modifiers = new ArrayList<>();
        String name = keyName;
        while (name.contains("+") && name.length() > 1) {
            String mod = name.substring(0, name.indexOf('+')).toUpperCase(Locale.ROOT);
            name = name.substring(name.indexOf('+') + 1);
            switch (mod) {
                case "CTRL", "CONTROL" -> modifiers.add(GLFW.GLFW_KEY_LEFT_CONTROL);
                case "SHIFT" -> modifiers.add(GLFW.GLFW_KEY_LEFT_SHIFT);
                case "ALT" -> modifiers.add(GLFW.GLFW_KEY_LEFT_ALT);
                default -> throw new IllegalArgumentException("No modifier " + mod);
            }
        }
        for (int m : modifiers) InputConstants.hold(m, true);
        try {
            down(keyNamed(name), 1);
        } finally {
            for (int m : modifiers) InputConstants.hold(m, false);
        }
    }

    private static InputConstants.Key keyNamed(String name) {
        int code = InputConstants.codeOf(name.replace(' ', '_'));
        if (code >= 0) return InputConstants.Type.KEYSYM.getOrCreate(code);
        InputConstants.Key key = InputConstants.getKey(name);
        if (key.equals(InputConstants.UNKNOWN)) throw new IllegalArgumentException("No key named " + name);
        return key;
    }

    private void down(InputConstants.Key key, int ticks) {
        if (key.getType() == InputConstants.Type.KEYSYM) InputConstants.hold(key.getValue(), true);
        if (screen == null) KeyMapping.set(key, true);
        else if (key.getType() == InputConstants.Type.KEYSYM) screen.keyPressed(key.getValue(), 0, modifiers());
        held.add(new Held(key, null, ticks));
    }

    private static int modifiers() {
        int mods = 0;
        if (Screen.hasShiftDown()) mods |= GLFW.GLFW_MOD_SHIFT;
        if (Screen.hasControlDown()) mods |= GLFW.GLFW_MOD_CONTROL;
        if (Screen.hasAltDown()) mods |= GLFW.GLFW_MOD_ALT;
        return mods;
    }

    /** Lets go of the keys whose time is up. */
    private void release() {
        for (var it = held.iterator(); it.hasNext(); ) {
            Held h = it.next();
            if (--h.ticks > 0) continue;
            it.remove();
            if (h.mapping != null) {
                h.mapping.setDown(false);
                continue;
            }
            if (h.key.getType() == InputConstants.Type.KEYSYM) InputConstants.hold(h.key.getValue(), false);
            KeyMapping.set(h.key, false);
        }
    }

    /** A left click (press and release) at a point of the open screen, in GUI pixels. */
    public void click(double x, double y) {
        mouseX = x;
        mouseY = y;
        frame();
        if (screen != null) screen.mouseClicked(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        if (screen != null) screen.mouseReleased(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT);
    }

    /**
     * A left click on the text shown on the open screen: a frame is drawn, and the click lands on the middle of the last
     * string drawn (the topmost) that reads the text, else the last that begins with it; answers where it clicked.
     */
    public int[] clickOn(String text) {
        shot();
        GuiGraphics.Placed hit = null;
        for (GuiGraphics.Placed p : placedText) if (p.shown() && p.text().strip().equals(text)) hit = p;
        if (hit == null) for (GuiGraphics.Placed p : placedText) if (p.shown() && p.text().strip().startsWith(text)) hit = p;
        if (hit == null) throw new IllegalArgumentException("No text \"" + text + "\" on the screen; drawn: " + drawnText);
        click(hit.x(), hit.y());
        return new int[] {hit.x(), hit.y()};
    }

    /** The pointer moved to a point of the screen, in GUI pixels, without a click (what is under it shows its tooltip). */
    public void point(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    /** The mouse wheel turned at a point of the open screen (positive: away from the player). */
    public void scroll(double x, double y, double amount) {
        mouseX = x;
        mouseY = y;
        frame();
        if (screen != null) screen.mouseScrolled(x, y, 0, amount);
    }

    /** Text typed into the open screen, one character at a time. */
    public void type(String text) {
        for (char c : text.toCharArray()) if (screen != null) screen.charTyped(c, 0);
    }

    // ---- screens

    /** Closes the open screen (removed()) and opens the new one at the GUI size, letting go of the keys; null closes. */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        // A null here only closes the screen. The game instead opens the title screen when no
        // level is loaded, and the death screen when the player is dead.
        screen = next;
        if (next != null) {
            KeyMapping.releaseAll();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    // ---- pictures

    /** Draws a frame at the GUI size: the world (its stages posted; missing art: a dark backdrop), the HUD unless hidden, the open screen. */
    public BufferedImage shot() {
        if (player != null) player.sync();
        BufferedImage image = new BufferedImage(window.getGuiScaledWidth(), window.getGuiScaledHeight(), BufferedImage.TYPE_INT_ARGB);
        GuiGraphics graphics = new GuiGraphics(image);
        if (level != null) {
            // the world's art is missing: what shows of it is its fog, over the whole frame
            net.minecraft.client.renderer.FogRenderer.setupColor(0x1E / 255f, 0x24 / 255f, 0x30 / 255f);
            net.minecraft.client.renderer.FogRenderer.setupFog(net.minecraft.client.renderer.FogRenderer.FogMode.FOG_TERRAIN,
                    options.getEffectiveRenderDistance() * 16f);
            float[] fog = com.mojang.blaze3d.systems.RenderSystem.getShaderFogColor();
            graphics.fill(0, 0, image.getWidth(), image.getHeight(),
                    0xFF000000 | Math.round(fog[0] * 255) << 16 | Math.round(fog[1] * 255) << 8 | Math.round(fog[2] * 255));
        } else {
            graphics.fill(0, 0, image.getWidth(), image.getHeight(), 0xFF1E2430);
        }
        if (level != null) renderLevel();
        if (level != null && !options.hideGui) nameTags(graphics);
        if (level != null && !options.hideGui) gui.render(graphics, DeltaTracker.ZERO);
        if (screen != null) screen.render(graphics, (int) mouseX, (int) mouseY, 0f);
        drawnText = List.copyOf(graphics.drawnText());
        placedText = List.copyOf(graphics.placedText());
        return image;
    }

    /** The world's drawing stages, seen from the player's eyes: each stage's event is posted; blocks are missing art. */
    private void renderLevel() {
        Camera camera = gameRenderer.getMainCamera();
        camera.setup(player);
        Matrix4f modelView = new Matrix4f().rotateX((float) Math.toRadians(player.getXRot()))
                .rotateY((float) Math.toRadians(player.getYRot() + 180f));
        // The field of view is fixed at 70 degrees, as it is in nameTags. That is the game's
        // default, but the game reads it from the FOV option.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70), window.getWidth() / (float) window.getHeight(), 0.05f, 512f);
        Frustum frustum = new Frustum();
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, camera, new PoseStack(), modelView, projection, frustum));
        }
    }

    /**
     * The game draws a frame many times a tick, so a screen has always been drawn (and laid out what it lays out while
     * drawing) before it hears the mouse: the stand-in draws one before a click or a turn of the wheel.
     */
    private void frame() {
        if (screen != null) shot();
    }

    /**
     * The name tags over the other players in sight (within 64 blocks, in front of the eyes): each is posted as a
     * RenderNameTagEvent, whose listeners may dress it, then drawn where the player's head is on the screen.
     */
    private void nameTags(GuiGraphics graphics) {
        Vec3 eyes = player.getEyePosition();
        Matrix4f view = new Matrix4f().perspective((float) Math.toRadians(70), window.getWidth() / (float) window.getHeight(), 0.05f, 512f)
                .rotateX((float) Math.toRadians(player.getXRot())).rotateY((float) Math.toRadians(player.getYRot() + 180f));
        for (net.minecraft.world.entity.Entity other : level.serverLevel().getAllEntities()) {
            if (!(other instanceof Player) || other == serverSide) continue;
            Vec3 head = new Vec3(other.getX(), other.getY() + 2.3, other.getZ()).subtract(eyes);
            if (head.length() > 64) continue;
            Vector4f clip = view.transform(new Vector4f((float) head.x, (float) head.y, (float) head.z, 1f));
            if (clip.w <= 0.05f) continue;
            float x = (clip.x / clip.w + 1f) / 2f * graphics.guiWidth(), y = (1f - clip.y / clip.w) / 2f * graphics.guiHeight();
            if (x < 0 || y < 0 || x > graphics.guiWidth() || y > graphics.guiHeight()) continue;
            Component tag = NeoForge.EVENT_BUS.post(new RenderNameTagEvent(other, other.getDisplayName())).getContent();
            if (tag == null) continue;
            int width = font.width(tag);
            graphics.fill(Math.round(x) - width / 2 - 1, Math.round(y) - 1, Math.round(x) + width / 2 + 1, Math.round(y) + 9, 0x40000000);
            graphics.drawString(font, tag, Math.round(x) - width / 2, Math.round(y), 0xFFFFFFFF, false);
        }
    }

    /** The same frame, saved as a PNG. */
    public void shot(Path png) {
        BufferedImage image = shot();
        try {
            if (png.getParent() != null) Files.createDirectories(png.getParent());
            ImageIO.write(image, "png", png.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The strings drawn in the last frame, in drawing order. */
    public List<String> drawnText() { return drawnText; }

    /** The strings drawn in the last frame with where each went on the screen, in drawing order. */
    public List<GuiGraphics.Placed> placedText() { return placedText; }
}
