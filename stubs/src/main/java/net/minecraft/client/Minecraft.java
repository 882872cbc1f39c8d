// Stand-in for Minecraft's client: the local player's game, its HUD, skins and connection.
package net.minecraft.client;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.SkinManager;

import com.mojang.authlib.minecraft.MinecraftSessionService;

public class Minecraft {
    private static Minecraft instance = new Minecraft();
    public final Gui gui = new Gui();
    private final SkinManager skinManager = new SkinManager();
    private final MinecraftSessionService sessionService = new MinecraftSessionService();
    private ClientPacketListener connection;

    public static Minecraft getInstance() { return instance; }

    public SkinManager getSkinManager() { return skinManager; }

    public MinecraftSessionService getMinecraftSessionService() { return sessionService; }

    /** The connection to the server, or null before joining a world. */
    public ClientPacketListener getConnection() { return connection; }

    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    public final net.minecraft.client.gui.Font font = new net.minecraft.client.gui.Font();
    public final Options options = new Options();
    public final net.minecraft.client.renderer.GameRenderer gameRenderer = new net.minecraft.client.renderer.GameRenderer();
    public net.minecraft.client.multiplayer.ClientLevel level;
    public net.minecraft.client.player.LocalPlayer player;
    public net.minecraft.client.multiplayer.MultiPlayerGameMode gameMode;
    /** What the crosshair points at, or null. */
    public net.minecraft.world.phys.HitResult hitResult;
    public net.minecraft.client.gui.screens.Screen screen;
    private final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();
    private boolean paused;

    public net.minecraft.client.sounds.SoundManager getSoundManager() { return soundManager; }

    public boolean isPaused() { return paused; }

    public void setPaused(boolean paused) { this.paused = paused; }

    /** Opens a screen (null closes the open one) on a window of the stand-in's size. */
    public void setScreen(net.minecraft.client.gui.screens.Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, 427, 240);
    }

    /** The sprites of an atlas by name; the stand-in has no pictures, so every sprite is a blank. */
    public java.util.function.Function<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.texture.TextureAtlasSprite> getTextureAtlas(
            net.minecraft.resources.ResourceLocation atlas) {
        return net.minecraft.client.renderer.texture.TextureAtlasSprite::new;
    }
}
