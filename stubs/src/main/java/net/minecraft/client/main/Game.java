// The stand-in game's start: loads the mods as FML does, opens a single-player world in a folder (the integrated
// server plus the local client player), and plays console lines: commands, chat, other players, the player's own
// acts (each posting the event the game posts), ticks and the client's keys, clicks and screenshots.
package net.minecraft.client.main;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class Game {
    /** The world seed unless `--seed N` gives one. */
    private static final long SEED = 20_240_611L;
    /** The game saves its levels' data every five minutes (6000 ticks). */
    private static final int AUTOSAVE_TICKS = 6000;

    private final MinecraftServer server;
    private final Path world;
    private ServerPlayer local;
    private webgazette.WebGazette gazette;
    private boolean stopped;

    private Game(MinecraftServer server, Path world) {
        this.server = server;
        this.world = world;
    }

    /**
     * Starts the game on a world folder. Options: `--name NAME` (the local player, "Dev" by default),
     * `--without MODID` (repeatable: that mod is not installed), `--gazette` (start the stand-in web gazette on this
     * machine and point the world's polis-gazette.json at it), `--seed N` (the world seed; a fixed one by default).
     */
    public static Game start(Path world, String... options) {
        String name = "Dev";
        Set<String> without = new LinkedHashSet<>();
        boolean gazette = false;
        long seed = SEED;
        for (int i = 0; i < options.length; i++) {
            if (options[i].equals("--name") && i + 1 < options.length) name = options[++i];
            else if (options[i].equals("--without") && i + 1 < options.length) without.add(options[++i]);
            else if (options[i].equals("--gazette")) gazette = true;
            else if (options[i].equals("--seed") && i + 1 < options.length) seed = Long.parseLong(options[++i]);
        }
        try {
            java.nio.file.Files.createDirectories(world);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        Minecraft.getInstance().gameDirectory = world.toFile();
        FMLPaths.setGameDir(world);
        ModLoader.load(Dist.CLIENT, without);
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent());
        MinecraftServer server = new MinecraftServer();
        server.setWorldFolder(world.toAbsolutePath());
        ModLoader.loadConfigs(world.resolve("serverconfig"), ModConfig.Type.SERVER);
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            ServerLevel level = new ServerLevel(server, dimension);
            level.setSeed(seed);
            server.addLevel(level);
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }
        for (ServerLevel level : server.getAllLevels()) level.load();
        Game game = new Game(server, world);
        ServerPlayer.traveller = game::travel;
        LivingEntity.dying = game::die;
        if (gazette) game.openGazette();
        if (ModList.get().isLoaded("bluemap")) {
            List<String> dimensions = new ArrayList<>();
            for (ServerLevel level : server.getAllLevels()) dimensions.add(level.dimension().location().toString());
            de.bluecolored.bluemap.api.BlueMapAPI.enable(world.toAbsolutePath(), dimensions);
        }
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        server.getCommands();
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        game.local = game.join(name, true);
        System.out.println("[game] the world " + world + " is open; you are " + name);
        return game;
    }

    public MinecraftServer server() { return server; }

    /** The stand-in web gazette, when the game was started with --gazette. */
    public webgazette.WebGazette gazette() { return gazette; }

    /** Starts the stand-in gazette and writes the world's setting that points polis at it. */
    private void openGazette() {
        try {
            gazette = webgazette.WebGazette.start(0, UUID.randomUUID().toString());
            var settings = new com.google.gson.JsonObject();
            settings.addProperty("address", gazette.address());
            settings.addProperty("key", gazette.key());
            java.nio.file.Files.createDirectories(world);
            java.nio.file.Files.writeString(world.resolve("polis-gazette.json"), settings.toString());
            System.out.println("[gazette] listening at " + gazette.address());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public Path world() { return world; }

    /** The local player, as the server sees it. */
    public ServerPlayer player() { return local; }

    /** A joined player by name, or null. */
    public ServerPlayer player(String name) { return server.getPlayerList().getPlayerByName(name); }

    /** Plays one console line as the local player; answers what was printed while it ran. */
    public String run(String line) {
        return capture(() -> play(local, line.trim()));
    }

    /** Plays every line in order; answers all that was printed. */
    public String runAll(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(run(line));
        return out.toString();
    }

    private static String capture(Runnable body) {
        PrintStream was = System.out;
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        PrintStream both = new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                kept.write(b);
                was.write(b);
            }

            @Override public void write(byte[] b, int off, int len) {
                kept.write(b, off, len);
                was.write(b, off, len);
            }
        }, true, StandardCharsets.UTF_8);
        System.setOut(both);
        try {
            body.run();
        } finally {
            both.flush();
            System.setOut(was);
        }
        return kept.toString(StandardCharsets.UTF_8);
    }

    private void play(ServerPlayer me, String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        if (stopped) throw new IllegalStateException("The game has stopped");
        String[] words = line.split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(me.createCommandSourceStack(), line);
            return;
        }
        switch (words[0]) {
            case "say" -> say(me, rest);
            case "join" -> join(words[1], false);
            case "leave" -> leave(named(words[1]));
            case "as" -> play(named(words[1]), rest.substring(rest.indexOf(' ') + 1).trim());
            case "op" -> {
                server.op(named(words[1]).getGameProfile(), 4);
                System.out.println("[game] " + words[1] + " is an operator");
            }
            case "give" -> give(me, words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1);
            case "tp" -> me.teleportTo(words.length > 4 ? levelOf(words[4]) : me.serverLevel(),
                    Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]), me.getYRot(), me.getXRot());
            case "break" -> breakBlock(me, at(words));
            case "place" -> place(me, at(words), words[4]);
            case "use" -> use(me, at(words));
            case "useitem" -> useItem(me);
            case "attack" -> attack(me, words.length > 3 ? standingAt(me.serverLevel(), at(words))
                    : player(words[1]) != null ? named(words[1]) : nearest(me, words[1]));
            case "sneak" -> sneak(me, words.length < 2 || !words[1].equals("off"));
            case "spin" -> spin(me.serverLevel(), at(words), Float.parseFloat(words[4]));
            case "button" -> button(me, Integer.parseInt(words[1]));
            case "spawn" -> spawnNaturally(me.serverLevel(), ResourceLocation.parse(words[1]), new BlockPos(Integer.parseInt(words[2]),
                    Integer.parseInt(words[3]), Integer.parseInt(words[4])));
            case "randomtick" -> randomTick(me.serverLevel(), at(words));
            case "breed" -> breed(me.serverLevel(), at(words));
            case "interact" -> interact(me, words.length > 3 ? standingAt(me.serverLevel(), at(words)) : nearest(me, words[1]));
            case "ride" -> {
                Entity mount = nearest(me, words[1]);
                System.out.println("[game] " + me.getScoreboardName() + (me.startRiding(mount) ? " rides " : " cannot ride ") + mount.getName().getString());
            }
            case "dismount" -> {
                me.stopRiding();
                System.out.println("[game] " + me.getScoreboardName() + (me.getVehicle() == null ? " is on foot" : " stays mounted"));
            }
            case "leash" -> {
                Entity tied = nearest(me, words[1]);
                if (tied instanceof net.minecraft.world.entity.Mob mob) mob.setLeashedTo(me);
                System.out.println("[game] " + me.getScoreboardName() + " leads " + tied.getName().getString() + " on a lead");
            }
            case "dig" -> System.out.println("[game] " + me.getScoreboardName() + " digs at " + at(words).toShortString() + " at speed "
                    + me.getDigSpeed(me.serverLevel().getBlockState(at(words)), at(words)));
            case "gateway" -> gateway(me.serverLevel(), Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    ResourceLocation.parse(words[4]));
            case "slot" -> clickSlot(me, Integer.parseInt(words[1]), words.length > 2 && words[2].equals("right"));
            case "craft" -> craft(me, slots(words, 1, words.length));
            case "anvil" -> anvil(me, slots(words, 1, 3)[0], slots(words, 1, 3)[1], words.length > 3 ? rest.split("\\s+", 3)[2] : null);
            case "grindstone" -> grindstone(me, slots(words, 1, 3)[0], slots(words, 1, 3)[1]);
            case "summon" -> summon(me.serverLevel(), ResourceLocation.parse(words[1]),
                    Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            case "pump" -> pump(me.serverLevel(), at(words), ResourceLocation.parse(words[4]), Integer.parseInt(words[5]));
            case "hold" -> {
                me.getInventory().selected = Integer.parseInt(words[1]);
                System.out.println("[game] " + me.getScoreboardName() + " holds " + (me.getMainHandItem().isEmpty() ? "nothing"
                        : me.getMainHandItem().getCount() + " " + BuiltInRegistries.ITEM.getKey(me.getMainHandItem().getItem())));
            }
            case "inventory" -> inventory(me);
            case "scroll" -> scroll(me, at(words), Integer.parseInt(words[4]));
            case "pickup" -> pickUpNear(me);
            case "toss" -> toss(me);
            case "explode" -> {
                Vec3 at = new Vec3(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                explode(me.serverLevel(), me.serverLevel().getEntitiesOfClass(Entity.class, new net.minecraft.world.phys.AABB(BlockPos.containing(at)),
                        entity -> !(entity instanceof Player)).stream().findFirst().orElse(null), at, Float.parseFloat(words[4]));
            }
            case "piston" -> piston(me.serverLevel(), at(words), Direction.valueOf(words[4].toUpperCase(java.util.Locale.ROOT)));
            case "flow" -> {
                ResourceLocation id = ResourceLocation.parse(words[4]);
                if (!BuiltInRegistries.BLOCK.containsKey(id)) System.out.println("[game] no block " + id);
                else flow(me.serverLevel(), at(words), BuiltInRegistries.BLOCK.get(id).defaultBlockState());
            }
            case "trample" -> trample(me, at(words));
            case "till", "strip" -> {
                BlockState into = tooled(me.serverLevel().getBlockState(at(words)), words[0].equals("till"));
                if (into == null) System.out.println("[game] nothing to " + words[0] + " at " + at(words).toShortString());
                else modify(me, at(words), into);
            }
            case "grief" -> grief((LivingEntity) nearest(me, words[1]), new BlockPos(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4])));
            case "pearl" -> pearl(me, Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
            case "fish" -> fish(me, at(words));
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "key" -> Minecraft.getInstance().holdKey(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1);
            case "click" -> {
                if (words.length == 3 && words[1].matches("-?[0-9.]+") && words[2].matches("-?[0-9.]+")) {
                    Minecraft.getInstance().click(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                } else {
                    int[] at = Minecraft.getInstance().clickOn(rest);
                    System.out.println("[game] clicked \"" + rest + "\" at " + at[0] + " " + at[1]);
                }
            }
            case "point" -> Minecraft.getInstance().point(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            case "wheel" -> Minecraft.getInstance().scroll(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
            case "type" -> Minecraft.getInstance().type(rest);
            case "press" -> Minecraft.getInstance().press(words[1]);
            case "shot" -> {
                Minecraft.getInstance().shot(Path.of(words[1]));
                System.out.println("[game] saved " + words[1]);
            }
            case "gazette" -> {
                if (gazette == null) System.out.println("[gazette] not started (start the game with --gazette)");
                else System.out.println("[gazette] code for " + words[2] + ": " + gazette.codeFor(words[2]));
            }
            case "stop" -> stop();
            default -> System.out.println("[game] unknown line: " + line);
        }
    }

    private ServerPlayer named(String name) {
        ServerPlayer player = player(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name);
        return player;
    }

    /** Inventory slot numbers from words, `-` for none (-1). */
    private static int[] slots(String[] words, int from, int to) {
        int[] slots = new int[to - from];
        for (int i = from; i < to; i++) slots[i - from] = words[i].equals("-") ? -1 : Integer.parseInt(words[i]);
        return slots;
    }

    private static BlockPos at(String[] words) {
        return new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }

    private ServerLevel levelOf(String dimension) {
        ResourceLocation id = ResourceLocation.parse(dimension);
        for (ServerLevel level : server.getAllLevels()) if (level.dimension().location().equals(id)) return level;
        throw new IllegalArgumentException("No dimension " + dimension);
    }

    /**
     * Runs the server and the client on by some ticks. A server tick: ServerTickEvent.Pre, the tick counted, each level
     * ticked, then each player, the autosave every 6000 ticks, ServerTickEvent.Post; then the client's tick.
     */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            server.runPendingTasks();
            server.countTick();
            for (ServerLevel level : server.getAllLevels()) tickLevel(level);
            for (ServerPlayer player : new ArrayList<>(server.getPlayerList().getPlayers())) tickPlayer(player);
            if (server.getTickCount() % AUTOSAVE_TICKS == 0) save();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            server.runPendingTasks();
            Minecraft.getInstance().tick();
        }
    }

    /**
     * One level's tick: its clock and time of day, each entity in it (its tick count, EntityTickEvent.Pre, which may skip
     * it, a living non-player's effects and item in use, a lying stack's burning, EntityTickEvent.Post), then its block entities' tickers.
     */
    private static void tickLevel(ServerLevel level) {
        wakeSleepers(level);
        level.advanceTime();
        level.setDayTime(level.getDayTime() + 1);
        List<Entity> entities = new ArrayList<>();
        level.getAllEntities().forEach(entities::add);
        for (Entity entity : entities) {
            if (entity.isRemoved()) continue;
            entity.tickCount++;
            if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) continue;
            // The game runs each entity's whole tick (movement, AI, physics). Here a living
            // non-player only updates its equipment, its effects and its item in use, and only
            // item entities get their own tick.
            if (entity instanceof LivingEntity living && !(entity instanceof Player)) {
                living.detectEquipmentUpdates();
                living.tickEffects();
                living.tickUsingItem();
            }
            if (entity instanceof net.minecraft.world.entity.item.ItemEntity item) item.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        level.tickBlockEntities();
        randomTicks(level);
    }

    /** A player's own tick (after the levels', as the game runs it from the connection): PlayerTickEvent.Pre, equipment changes, effects, the item in use, cooldowns, PlayerTickEvent.Post. */
    private static void tickPlayer(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
        player.detectEquipmentUpdates();
        sleep(player);
        player.tickEffects();
        player.tickUsingItem();
        var inventory = player.getInventory();
        for (int slot = 0; slot < inventory.items.size(); slot++) {
            if (!inventory.items.get(slot).isEmpty()) inventory.items.get(slot).getItem().inventoryTick(inventory.items.get(slot), player.level(), player, slot, slot == inventory.selected);
        }
        player.getCooldowns().tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
    }

    // ---- polis_atmos oil and records: the player's aim, a use in the air, what a death drops, a line's pump ----

    /** Turns a player's eyes to a point, as aiming at it does. */
    public static void lookAt(ServerPlayer player, Vec3 at) {
        Vec3 eye = player.getEyePosition();
        double dx = at.x - eye.x, dy = at.y - eye.y, dz = at.z - eye.z;
        player.setYRot((float) -Math.toDegrees(Math.atan2(dx, dz)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    /**
     * What a dying entity drops: its loot table's roll (entities/KIND), LivingDropsEvent with the drops the mods add (the
     * stand-in keeps a player's inventory through death, as with keepInventory), then, unless cancelled, they lie where it died.
     */
    private void dropLoot(LivingEntity victim, DamageSource source) {
        if (!(victim.level() instanceof ServerLevel level)) return;
        ResourceLocation table = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).withPrefix("entities/");
        var context = new net.minecraft.world.level.storage.loot.LootContext(level, table, level.getRandom(), java.util.Map.of(
                net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, victim,
                net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, victim.position(),
                net.minecraft.world.level.storage.loot.parameters.LootContextParams.DAMAGE_SOURCE, source));
        List<net.minecraft.world.entity.item.ItemEntity> drops = new ArrayList<>();
        if (!(victim instanceof Player)) {
            for (ItemStack stack : server.reloadableRegistries().getLootTable(ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, table)).getRandomItems(context)) {
                drops.add(new net.minecraft.world.entity.item.ItemEntity(level, victim.getX(), victim.getY(), victim.getZ(), stack));
            }
        }
        var event = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDropsEvent(victim, source, drops, source.getEntity() instanceof Player));
        if (event.isCanceled()) return;
        for (var drop : event.getDrops()) {
            level.addFreshEntity(drop);
            System.out.println("[game] " + victim.getName().getString() + " dropped " + drop.getItem().getCount() + " "
                    + BuiltInRegistries.ITEM.getKey(drop.getItem().getItem()) + " at " + drop.blockPosition().toShortString());
        }
    }

    /** A line's pump pushes fluid into the block at a position through its bottom face (its fluid capability); answers what went in. */
    public int pump(ServerLevel level, BlockPos pos, ResourceLocation fluid, int millibuckets) {
        var handler = level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.BLOCK, pos, Direction.DOWN);
        var kind = BuiltInRegistries.FLUID.getOptional(fluid);
        int filled = handler == null || kind.isEmpty() ? 0 : handler.fill(new net.neoforged.neoforge.fluids.FluidStack(kind.get(), millibuckets),
                net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
        System.out.println("[game] pumped " + filled + " mB of " + fluid + " into " + pos.toShortString());
        return filled;
    }

    // ---- for polis_atmos (outposts, the Heart, life, cargo): respawn, the acts they need, gateways, natural spawns, random ticks, breeding ----

    /**
     * An item used on a block, as NeoForge's ItemStack.useOn plays it: a block item's placement is posted as
     * EntityPlaceEvent, and undone (the item given back) when that is cancelled.
     */
    private InteractionResult useOn(ServerPlayer player, net.minecraft.world.item.context.UseOnContext context) {
        ItemStack held = context.getItemInHand();
        if (!(held.getItem() instanceof net.minecraft.world.item.BlockItem)) return held.getItem().useOn(context);
        ServerLevel level = player.serverLevel();
        BlockPos target = new net.minecraft.world.item.context.BlockPlaceContext(context).getClickedPos();
        BlockSnapshot before = BlockSnapshot.create(level, target);
        ItemStack kept = held.copy();
        InteractionResult result = held.getItem().useOn(context);
        BlockState now = level.getBlockState(target);
        if (!result.consumesAction() || now == before.getState()) return result;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(before, now, player)).isCanceled()) {
            level.setBlock(target, before.getState(), Block.UPDATE_ALL);
            player.setItemInHand(InteractionHand.MAIN_HAND, kept);
            System.out.println("[game] the block at " + target.toShortString() + " was taken back");
            return InteractionResult.FAIL;
        }
        System.out.println("[game] " + player.getScoreboardName() + " placed " + BuiltInRegistries.BLOCK.getKey(now.getBlock()) + " at " + target.toShortString());
        return result;
    }

    /**
     * A dead player respawns as the game's PlayerList.respawn plays it: where to (the bed set, when it still stands, else
     * the world spawn), which PlayerRespawnPositionEvent may change; a fresh body takes over (PlayerEvent.Clone: the old
     * data stays on the original, the new body starts with full health and none of it); then PlayerRespawnEvent.
     */
    public void respawn(ServerPlayer dead) {
        ServerLevel from = dead.serverLevel();
        var to = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent(
                dead, respawnPoint(dead), from, false)).getDimensionTransition();
        ServerPlayer original = new ServerPlayer(server, from, dead.getGameProfile());
        original.setPos(dead.getX(), dead.getY(), dead.getZ());
        dead.moveAttachmentsTo(original);
        dead.setHealth(dead.getMaxHealth());
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(dead, original, true));
        dead.teleportTo(to.newLevel(), to.pos().x, to.pos().y, to.pos().z, to.yRot(), to.xRot());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(dead, false));
        System.out.println("[game] " + dead.getScoreboardName() + " respawned at " + BlockPos.containing(to.pos()).toShortString()
                + " in " + to.newLevel().dimension().location());
    }

    /** The player starts or stops sneaking. */
    public void sneak(ServerPlayer player, boolean sneaking) {
        player.setShiftKeyDown(sneaking);
        System.out.println("[game] " + player.getScoreboardName() + (sneaking ? " sneaks" : " stands up"));
    }

    /** A button of the player's open menu, as a client's screen sends its press. */
    public void button(ServerPlayer player, int id) {
        var menu = player.containerMenu;
        boolean took = menu.stillValid(player) && menu.clickMenuButton(player, id);
        System.out.println("[game] " + player.getScoreboardName() + " pressed button " + id + (took ? "" : ", which did nothing"));
    }

    /**
     * A Gateways gateway of a gate opens there, as a gate pearl opens one; the stand-in's gates hold no waves, so it is
     * won at once and gives its rewards (a command reward runs as the gateway).
     */
    public void gateway(ServerLevel level, double x, double y, double z, ResourceLocation gate) {
        var gateway = dev.shadowsoffire.gateways.entity.GatewayEntity.open(level, x, y, z, gate);
        System.out.println("[game] a gateway of " + gate + " opened at " + BlockPos.containing(x, y, z).toShortString() + " and was won");
        gateway.win();
    }

    /** The entity of a kind (by id) nearest the player, for `attack`; an error when there is none. */
    private static Entity nearest(ServerPlayer player, String kind) {
        Entity nearest = null;
        for (Entity entity : player.serverLevel().getAllEntities()) {
            if (entity.isRemoved() || !String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())).equals(kind)) continue;
            if (nearest == null || entity.distanceToSqr(player) < nearest.distanceToSqr(player)) nearest = entity;
        }
        if (nearest == null) throw new IllegalArgumentException("No player or " + kind + " here");
        return nearest;
    }

    /** A random tick lands on the block there, as the game's random ticks fall on blocks that take them. */
    public void randomTick(ServerLevel level, BlockPos at) {
        BlockState state = level.getBlockState(at);
        if (state.isRandomlyTicking()) state.randomTick(level, at, level.getRandom());
        System.out.println("[game] a random tick on " + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + " at " + at.toShortString()
                + ": " + level.getBlockState(at).valuesText());
    }

    /** The two animals nearest a place (within 8 blocks) breed, as two fed animals in love do; answers the child, or null. */
    public net.minecraft.world.entity.animal.Animal breed(ServerLevel level, BlockPos at) {
        List<net.minecraft.world.entity.animal.Animal> near = new ArrayList<>(level.getEntitiesOfClass(net.minecraft.world.entity.animal.Animal.class,
                new net.minecraft.world.phys.AABB(at).inflate(8)));
        near.removeIf(Entity::isRemoved);
        near.sort(java.util.Comparator.comparingDouble(animal -> animal.distanceToSqr(at.getX() + 0.5, at.getY(), at.getZ() + 0.5)));
        var child = near.size() < 2 ? null : near.get(0).spawnChildFromBreeding(level, near.get(1));
        System.out.println("[game] " + (child == null ? "no young is born" : "a young " + BuiltInRegistries.ENTITY_TYPE.getKey(child.getType()) + " is born")
                + " at " + at.toShortString());
        return child;
    }

    /** A kinetic block turns at this speed, as a shaft from a motor would drive it. */
    public void spin(ServerLevel level, BlockPos at, float rpm) {
        if (!(level.getBlockEntity(at) instanceof com.simibubi.create.content.kinetics.base.KineticBlockEntity kinetic)) {
            System.out.println("[game] nothing turns at " + at.toShortString());
            return;
        }
        kinetic.setSpeed(rpm);
        System.out.println("[game] " + at.toShortString() + " turns at " + rpm + " rpm");
    }

    /**
     * The console's `useitem`, as the game's use of the item in hand: nothing while the item cools down; else
     * RightClickItem, which may take the use; else the item is used (a shield is raised), by the local player's client
     * first as the game's client does, then on the server, whose hand holds what the use gives back.
     */
    public void useItem(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        if (!held.isEmpty() && player.getCooldowns().isOnCooldown(held.getItem())) {
            System.out.println("[game] " + BuiltInRegistries.ITEM.getKey(held.getItem()) + " is cooling down");
            return;
        }
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)).isCanceled() || held.isEmpty()) return;
        var client = Minecraft.getInstance();
        if (player == local && client.player != null) held.getItem().use(client.level, client.player, InteractionHand.MAIN_HAND);
        var used = held.getItem().use(player.serverLevel(), player, InteractionHand.MAIN_HAND);
        if (used.getObject() != held) player.setItemInHand(InteractionHand.MAIN_HAND, used.getObject());
        if (player.isUsingItem()) System.out.println("[game] " + player.getScoreboardName() + " uses " + BuiltInRegistries.ITEM.getKey(held.getItem()));
        else if (!used.getResult().consumesAction()) System.out.println("[game] nothing happens");
    }

    /**
     * The console's `inventory`: the player's health, food, attack damage, armour, speed, the item in use and the
     * slowness on it, then each stack it has by inventory slot (36-39 armour, 40 the off hand), cooling down or not.
     */
    public void inventory(ServerPlayer player) {
        player.detectEquipmentUpdates();
        var food = player.getFoodData();
        System.out.println("[game] " + player.getScoreboardName() + ": health " + player.getHealth() + "/" + player.getMaxHealth()
                + ", food " + food.getFoodLevel() + " (saturation " + food.getSaturationLevel() + ")"
                + ", attack damage " + (float) player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE)
                + ", armour " + player.getArmorValue()
                + ", speed " + (float) player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED)
                + (player.isUsingItem() ? ", using " + BuiltInRegistries.ITEM.getKey(player.getUseItem().getItem()) : "")
                + (player.hasEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN) ? ", slowed" : ""));
        var inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) continue;
            System.out.println("[game] slot " + i + ": " + describe(stack) + (player.getCooldowns().isOnCooldown(stack.getItem()) ? " (cooling down)" : ""));
        }
    }

    /** A stack as the console shows it: count and item, the durability left, and the data set on it (what an advanced tooltip tells). */
    static String describe(ItemStack stack) {
        StringBuilder text = new StringBuilder(stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
        if (stack.isDamageableItem()) text.append(" durability ").append(stack.getMaxDamage() - stack.getDamageValue()).append('/').append(stack.getMaxDamage());
        stack.getComponentsPatch().forEach((type, value) -> {
            var id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            text.append(' ').append(id != null ? id : type).append('=').append(value);
        });
        return text.toString();
    }

    /** The bed the player set, beside it, while a bed still stands there; else the world spawn. */
    private net.minecraft.world.level.portal.DimensionTransition respawnPoint(ServerPlayer player) {
        BlockPos bed = player.getRespawnPosition();
        ServerLevel level = server.getLevel(player.getRespawnDimension());
        var none = net.minecraft.world.level.portal.DimensionTransition.DO_NOTHING;
        if (bed != null && level != null && level.getBlockState(bed).getBlock() instanceof net.minecraft.world.level.block.BedBlock) {
            return new net.minecraft.world.level.portal.DimensionTransition(level, Vec3.atBottomCenterOf(bed.above()), Vec3.ZERO, 0f, 0f, none);
        }
        ServerLevel overworld = server.overworld();
        Vec3 spawn = Vec3.atBottomCenterOf(player.adjustSpawnLocation(overworld, overworld.getSharedSpawnPos()));
        return new net.minecraft.world.level.portal.DimensionTransition(overworld, spawn, Vec3.ZERO, 0f, 0f, bed != null, none);
    }

    /** Ticks each player has slept, while asleep. */
    private static final java.util.Map<ServerPlayer, Integer> SLEPT = new java.util.WeakHashMap<>();
    /** Ticks of sleep after which a sleeper has slept long enough. */
    private static final int SLEPT_ENOUGH = 100;

    /** A sleeper sleeps on while CanContinueSleepingEvent allows (by day it does not, unless a listener says so). */
    private static void sleep(ServerPlayer player) {
        if (!player.isSleeping()) {
            SLEPT.remove(player);
            return;
        }
        var problem = player.level().isDay() ? Player.BedSleepingProblem.NOT_POSSIBLE_NOW : null;
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent(player, problem)).mayContinueSleeping()) {
            SLEPT.merge(player, 1, Integer::sum);
            return;
        }
        player.stopSleeping();
        SLEPT.remove(player);
        System.out.println("[game] " + player.getScoreboardName() + " woke up");
    }

    /** Once every player of a level has slept long enough: the night ends (SleepFinishedTimeEvent may say when) and all wake. */
    private static void wakeSleepers(ServerLevel level) {
        List<ServerPlayer> here = level.players();
        if (here.isEmpty()) return;
        for (ServerPlayer player : here) if (!player.isSleeping() || SLEPT.getOrDefault(player, 0) < SLEPT_ENOUGH) return;
        long morning = level.getDayTime() + 24000L - (level.getDayTime() + 24000L) % 24000L;
        level.setDayTime(NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.SleepFinishedTimeEvent(level, morning)).getNewTime());
        for (ServerPlayer player : here) {
            player.stopSleeping();
            SLEPT.remove(player);
        }
        System.out.println("[game] everyone in " + level.dimension().location() + " slept; the time of day is " + Math.floorMod(level.getDayTime(), 24000L));
    }

    /**
     * The game's natural spawning tries a kind at a place: its spawn rules (SpawnPlacementCheck), the mob made and stood
     * there (PositionCheck may refuse it), fitted out and added to the level; answers it, or null.
     */
    public Entity spawnNaturally(ServerLevel level, ResourceLocation kind, BlockPos at) {
        var type = BuiltInRegistries.ENTITY_TYPE.getOptional(kind).orElse(null);
        var reason = net.minecraft.world.entity.MobSpawnType.NATURAL;
        Entity made = type == null || !net.minecraft.world.entity.SpawnPlacements.checkSpawnRules(type, level, reason, at, level.getRandom())
                ? null : type.create(level);
        if (made != null) made.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        if (made instanceof net.minecraft.world.entity.Mob mob) {
            var check = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.MobSpawnEvent.PositionCheck(mob, level, reason));
            if (check.getResult() == net.neoforged.neoforge.event.entity.living.MobSpawnEvent.PositionCheck.Result.FAIL) made = null;
            else mob.finalizeSpawn(level, reason);
        }
        if (made == null || !level.addFreshEntity(made)) {
            System.out.println("[game] no " + kind + " spawns at " + at.toShortString());
            return null;
        }
        System.out.println("[game] a " + kind + " spawned at " + at.toShortString());
        return made;
    }

    /** The player walks over the items lying within two blocks and picks them up. */
    public void pickUpNear(ServerPlayer player) {
        // The game picks up items within the player's box grown by 1 across and 0.5 up and down.
        // Here the box grows by 2 every way.
        var box = player.getBoundingBox().inflate(2);
        for (var item : player.serverLevel().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, box)) {
            ItemStack stack = item.getItem().copy();
            pickUp(player, item);
            System.out.println("[game] " + player.getScoreboardName() + " picked up " + stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
        }
    }

    /** An ender pearl the player threw lands at a point: EntityTeleportEvent.EnderPearl may stop it; else the player is there and takes its 5 damage. */
    public void pearl(ServerPlayer player, double x, double y, double z) {
        var landed = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityTeleportEvent.EnderPearl(player, x, y, z));
        if (landed.isCanceled()) {
            System.out.println("[game] the pearl came to nothing");
            return;
        }
        player.teleportTo(player.serverLevel(), landed.getTargetX(), landed.getTargetY(), landed.getTargetZ(), player.getYRot(), player.getXRot());
        hurt(player, new DamageSource("fall", null, null), 5f);
    }

    /**
     * The player's cast lands in the water at a block and reels in a catch: the fishing loot table's roll, which
     * ItemFishedEvent may change or refuse; the catch comes to the player.
     */
    public void fish(ServerPlayer player, BlockPos water) {
        ServerLevel level = player.serverLevel();
        var hook = new net.minecraft.world.entity.projectile.FishingHook(player);
        hook.setPos(water.getX() + 0.5, water.getY(), water.getZ() + 0.5);
        ResourceLocation table = ResourceLocation.withDefaultNamespace("gameplay/fishing");
        var context = new net.minecraft.world.level.storage.loot.LootContext(level, table, level.getRandom(), java.util.Map.of(
                net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, hook.position(),
                net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, hook));
        List<ItemStack> caught = new ArrayList<>(server.reloadableRegistries().getLootTable(
                ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, table)).getRandomItems(context));
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.ItemFishedEvent(caught, 1, hook)).isCanceled()) {
            System.out.println("[game] the catch got away");
            return;
        }
        for (ItemStack stack : caught) {
            System.out.println("[game] " + player.getScoreboardName() + " caught " + stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
            if (!player.getInventory().add(stack)) player.drop(stack, false);
        }
    }

    /** The entity (not a player) standing in a block, or null. */
    public Entity standingAt(ServerLevel level, BlockPos pos) {
        for (Entity entity : level.getAllEntities()) {
            if (!(entity instanceof Player) && !entity.isRemoved() && entity.blockPosition().equals(pos)) return entity;
        }
        System.out.println("[game] nobody stands at " + pos.toShortString());
        return null;
    }

    /** The random ticks of every loaded chunk, at the game's default speed (3 in 4096 per block a tick). */
    private static void randomTicks(ServerLevel level) {
        List<net.minecraft.world.level.chunk.LevelChunk> chunks = new ArrayList<>();
        level.getChunkSource().loaded().forEach(chunks::add);
        for (var chunk : chunks) chunk.randomTick(level, 3);
    }

    /** Scrolling a block's value box (Create's): a creative motor's speed, in RPM. */
    public void scroll(ServerPlayer player, BlockPos pos, int value) {
        if (!(player.serverLevel().getBlockEntity(pos) instanceof com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity motor)) {
            System.out.println("[game] no value box at " + pos.toShortString());
            return;
        }
        motor.setGeneratedSpeed(value);
        System.out.println("[game] the creative motor at " + pos.toShortString() + " turns at " + motor.getGeneratedSpeed() + " RPM");
    }

    /** Saves the players' data and every level (its saved data, chunks and entities): the game's autosave and the save on stopping. */
    public void save() {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) server.getPlayerList().save(player);
        for (ServerLevel level : server.getAllLevels()) level.save();
    }

    /** A player joins: profile, its saved data (else the world spawn), configuration tasks (the mods' handshakes), then the world. */
    public ServerPlayer join(String name, boolean isLocal) {
        if (player(name) != null) throw new IllegalArgumentException(name + " is already here");
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerLevel overworld = server.overworld();
        ServerPlayer player = new ServerPlayer(server, overworld, profile);
        BlockPos spawn = overworld.getSharedSpawnPos();
        if (server.getPlayerList().load(player) == null) player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        if (!configure(player)) return null;
        server.getPlayerList().getPlayers().add(player);
        player.serverLevel().addFreshEntity(player);
        if (isLocal) {
            Minecraft.getInstance().joinWorld(player);
            player.getAdvancements().client((holder, progress) -> Minecraft.getInstance().getConnection().getAdvancements().update(holder, progress));
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        server.broadcast(Component.literal(name + " joined the game"));
        return player;
    }

    /** Runs the configuration tasks the mods register; false when one disconnected the player. */
    private boolean configure(ServerPlayer player) {
        ServerConfigurationPacketListener listener = new ServerConfigurationPacketListener() {
            @Override public boolean hasChannel(CustomPacketPayload.Type<?> type) { return PayloadRegistrar.registered(type.id()) != null; }

            @Override public void disconnect(Component reason) { player.connection.disconnect(reason); }
        };
        RegisterConfigurationTasksEvent tasks = ModLoader.postEach(new RegisterConfigurationTasksEvent(listener));
        for (ConfigurationTask task : tasks.tasks()) {
            if (task instanceof ICustomConfigurationTask custom) custom.run(payload -> toClientInConfiguration(player, payload));
            if (player.connection.disconnectedFor() != null) return false;
        }
        return true;
    }

    /** A configuration payload to a joining client, answered by the client's handler, whose reply goes back to the server's. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void toClientInConfiguration(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration registration = PayloadRegistrar.registered(payload.type().id());
        ((IPayloadHandler) registration.handler()).handle(payload, new IPayloadContext() {
            @Override public Player player() { return player; }

            @Override public java.util.concurrent.CompletableFuture<Void> enqueueWork(Runnable work) {
                work.run();
                return java.util.concurrent.CompletableFuture.completedFuture(null);
            }

            @Override public void reply(CustomPacketPayload answer) {
                PayloadRegistrar.Registration back = PayloadRegistrar.registered(answer.type().id());
                ((IPayloadHandler) back.handler()).handle(answer, new IPayloadContext() {
                    @Override public Player player() { return player; }

                    @Override public java.util.concurrent.CompletableFuture<Void> enqueueWork(Runnable work) {
                        work.run();
                        return java.util.concurrent.CompletableFuture.completedFuture(null);
                    }

                    @Override public void reply(CustomPacketPayload again) { toClientInConfiguration(player, again); }

                    @Override public void disconnect(Component reason) { player.connection.disconnect(reason); }

                    @Override public void finishCurrentTask(ConfigurationTask.Type type) {}
                });
            }

            @Override public void disconnect(Component reason) { player.connection.disconnect(reason); }

            @Override public void finishCurrentTask(ConfigurationTask.Type type) {}
        });
    }

    /** A player leaves: PlayerLoggedOutEvent, then its data is saved and it leaves the world. */
    public void leave(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().save(player);
        server.getPlayerList().getPlayers().remove(player);
        player.serverLevel().removeEntity(player);
        server.broadcast(Component.literal(player.getScoreboardName() + " left the game"));
    }

    /** Moves a player, posting the dimension change and the section crossing as the game does. */
    private void travel(ServerPlayer player, ServerLevel to, double x, double y, double z) {
        long was = SectionPos.asLong(player.getBlockX() >> 4, player.getBlockY() >> 4, player.getBlockZ() >> 4);
        ServerLevel from = player.serverLevel();
        if (from != to) {
            from.removeEntity(player);
            player.setLevel(to);
            player.setPos(x, y, z);
            to.addFreshEntity(player);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, from.dimension(), to.dimension()));
            return;
        }
        player.setPos(x, y, z);
        long now = SectionPos.asLong(player.getBlockX() >> 4, player.getBlockY() >> 4, player.getBlockZ() >> 4);
        if (now != was) NeoForge.EVENT_BUS.post(new EntityEvent.EnteringSection(player, was, now));
    }

    private void say(ServerPlayer player, String text) {
        Component plain = Component.literal("<" + player.getScoreboardName() + "> " + text);
        ServerChatEvent chat = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text, plain));
        if (!chat.isCanceled()) server.getPlayerList().broadcastSystemMessage(chat.getMessage(), false);
    }

    private void give(ServerPlayer player, String item, int count) {
        ResourceLocation id = ResourceLocation.parse(item);
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            System.out.println("[game] no item " + id);
            return;
        }
        player.getInventory().add(new ItemStack(BuiltInRegistries.ITEM.get(id), count));
        System.out.println("[game] gave " + count + " " + id + " to " + player.getScoreboardName());
    }

    /** Breaking a block: one the player's digging cannot move stays, the break event may keep it; else the block is told, and it is gone. */
    private void breakBlock(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            System.out.println("[game] nothing to break at " + pos.toShortString());
            return;
        }
        // The game's creative mode breaks any block, bedrock too. This check refuses an
        // unbreakable block in every game mode.
        if (state.getDestroyProgress(player, level, pos) <= 0f) {
            System.out.println("[game] " + player.getScoreboardName() + " cannot break the block at " + pos.toShortString());
            return;
        }
        BlockEvent.BreakEvent event = NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player));
        if (event.isCanceled()) {
            System.out.println("[game] the block at " + pos.toShortString() + " stays");
            return;
        }
        state.getBlock().playerWillDestroy(level, pos, state, player);
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.gameEvent(player, net.minecraft.world.level.gameevent.GameEvent.BLOCK_DESTROY, pos);
        System.out.println("[game] " + player.getScoreboardName() + " broke " + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + " at " + pos.toShortString());
        // The game drops the loot only when the held tool can harvest the block, and it wears that
        // tool. Here the loot drops whatever is held, and the tool takes no wear.
        if (!player.getAbilities().instabuild) dropBlockLoot(level, pos, state, player);
    }

    /**
     * What a broken block drops: its loot table (blocks/NAME in its namespace) rolled with its state and the breaker; a
     * block the data packs hold no table for drops itself (the stand-in lacks vanilla's tables), one without a table nothing.
     */
    private void dropBlockLoot(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player) {
        if (!state.getBlock().hasLootTable()) return;
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).withPrefix("blocks/");
        var table = server.reloadableRegistries().getLootTable(ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, id));
        List<ItemStack> drops = table != net.minecraft.world.level.storage.loot.LootTable.EMPTY ? table.getRandomItems(
                new net.minecraft.world.level.storage.loot.LootContext(level, id, level.getRandom(), java.util.Map.of(
                        net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, Vec3.atCenterOf(pos),
                        net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_STATE, state,
                        net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, player)))
                : List.of(new ItemStack(state.getBlock()));
        for (ItemStack drop : drops) {
            if (drop.isEmpty()) continue;
            System.out.println("[game] " + describe(drop) + " dropped at " + pos.toShortString());
            Block.popResource(level, pos, drop);
        }
    }

    /** Placing a block: set it, then the place event may take it back. */
    private void place(ServerPlayer player, BlockPos pos, String blockId) {
        ServerLevel level = player.serverLevel();
        ResourceLocation id = ResourceLocation.parse(blockId);
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            System.out.println("[game] no block " + id);
            return;
        }
        BlockState state = BuiltInRegistries.BLOCK.get(id).defaultBlockState();
        BlockSnapshot before = BlockSnapshot.create(level, pos);
        level.setBlock(pos, state, Block.UPDATE_ALL);
        ItemStack held = player.getMainHandItem();
        ItemStack from = held.getItem() instanceof net.minecraft.world.item.BlockItem item && item.getBlock() == state.getBlock() ? held : new ItemStack(state.getBlock());
        state.getBlock().setPlacedBy(level, pos, state, player, from);
        BlockEvent.EntityPlaceEvent event = NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(before, state, player));
        if (event.isCanceled()) {
            level.setBlock(pos, before.getState(), Block.UPDATE_ALL);
            System.out.println("[game] the block at " + pos.toShortString() + " was taken back");
            return;
        }
        if (from == held && !player.getAbilities().instabuild) held.shrink(1);
        level.gameEvent(player, net.minecraft.world.level.gameevent.GameEvent.BLOCK_PLACE, pos);
        System.out.println("[game] " + player.getScoreboardName() + " placed " + id + " at " + pos.toShortString());
    }

    /**
     * A right click on a block with the main hand, as the game plays it: the event may take it; the item's first use; then,
     * unless sneaking with something in hand, the block used with the item (which may pass to the empty-hand use); else
     * the item used on the block (a block item places its block on the top face).
     */
    private void use(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        lookAt(player, Vec3.atCenterOf(pos));
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, Direction.UP));
        if (event.isCanceled()) return;
        BlockState state = level.getBlockState(pos);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        ItemStack held = player.getMainHandItem();
        var context = new net.minecraft.world.item.context.UseOnContext(player, InteractionHand.MAIN_HAND, hit);
        if (!held.isEmpty() && held.getItem().onItemUseFirst(held, context) != InteractionResult.PASS) return;
        if (!player.isSecondaryUseActive() || held.isEmpty()) {
            var withItem = state.useItemOn(held, level, player, InteractionHand.MAIN_HAND, hit);
            if (withItem.consumesAction()) return;
            if (withItem == net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                    && state.useWithoutItem(level, player, hit).consumesAction()) return;
        }
        if (!held.isEmpty() && useOn(player, context).consumesAction()) return;
        System.out.println("[game] nothing happens at " + pos.toShortString());
    }

    /**
     * A hit on another player or any entity, of the attacker's attack damage (its weapon's modifiers on it; both bodies'
     * gear as it stands now); a landed hit wears the weapon as the item says; a killing blow is a death unless a mod refuses it.
     */
    public void attack(ServerPlayer attacker, net.minecraft.world.entity.Entity target) {
        if (target == null) return;
        AttackEntityEvent swing = NeoForge.EVENT_BUS.post(new AttackEntityEvent(attacker, target));
        if (swing.isCanceled() || !(target instanceof LivingEntity living)) return;
        attacker.detectEquipmentUpdates();
        living.detectEquipmentUpdates();
        ItemStack weapon = attacker.getMainHandItem();
        // The game scales this by the attack cooldown and adds critical, enchantment and sweep
        // damage and knockback. Here the attribute value is dealt as it is.
        float damage = (float) attacker.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
        if (hurt(living, new DamageSource("player", attacker, attacker), damage) && !weapon.isEmpty()) weapon.postHurtEnemy(living, attacker);
    }

    /**
     * Damage (LivingIncomingDamageEvent may change or refuse it, then armour takes its share), and death with its
     * respawn, as the events need them; false when no damage was dealt.
     */
    public boolean hurt(LivingEntity victim, DamageSource source, float amount) {
        var incoming = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent(victim, source, amount));
        if (incoming.isCanceled() || incoming.getAmount() <= 0) {
            System.out.println("[game] " + victim.getName().getString() + " took no damage");
            return false;
        }
        // The game also applies invulnerability ticks after a hit, the resistance effect,
        // protection enchantments and absorption. Here only armour lessens the blow.
        amount = victim.getDamageAfterArmorAbsorb(source, incoming.getAmount());
        victim.setHealth(victim.getHealth() - amount);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(victim, source, amount));
        System.out.println("[game] " + victim.getName().getString() + " took " + amount + " (" + victim.getHealth() + " left)");
        if (victim.getHealth() <= 0) die(victim, source);
        return true;
    }

    /** A death (from any blow, LivingEntity.hurt's too): unless LivingDeathEvent refuses it, the body drops its loot and is removed, or respawns. */
    private void die(LivingEntity victim, DamageSource source) {
        LivingDeathEvent death = NeoForge.EVENT_BUS.post(new LivingDeathEvent(victim, source));
        if (death.isCanceled()) {
            if (victim.getHealth() <= 0) victim.setHealth(1f);
            System.out.println("[game] " + victim.getName().getString() + " is down but not dead");
            return;
        }
        String by = source.getEntity() != null ? " by " + source.getEntity().getName().getString() : "";
        server.broadcast(Component.literal(victim.getName().getString() + " was slain" + by));
        dropLoot(victim, source);
        if (victim instanceof ServerPlayer dead) {
            respawn(dead);
        } else {
            victim.remove(Entity.RemovalReason.KILLED);
            if (victim.level() instanceof ServerLevel level) level.removeEntity(victim);
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent(victim, victim.level()));
        }
    }

    // ---- the player's work at a crafting grid, an anvil and a grindstone, and clicks in a menu ----

    /**
     * A click on a slot of the player's open menu (the inventory when none is open): left picks up or puts down, right
     * picks up half or puts down one; a carried item may take the click on the slot instead (a kit onto gear).
     */
    public void clickSlot(ServerPlayer player, int slot, boolean right) {
        var menu = player.containerMenu;
        menu.clicked(slot, right ? 1 : 0, net.minecraft.world.inventory.ClickType.PICKUP, player);
        ItemStack carried = menu.getCarried();
        System.out.println("[game] " + player.getScoreboardName() + (carried.isEmpty() ? " carries nothing"
                : " carries " + carried.getCount() + " " + BuiltInRegistries.ITEM.getKey(carried.getItem())));
    }

    /**
     * Crafting in a grid (4 slots: the inventory's 2x2, 9: a crafting table's 3x3), each cell one item from an inventory
     * slot (-1 for an empty cell): the recipe manager finds the crafting recipe, the result is made, ItemCraftedEvent is
     * posted as it is taken, one of each cell is used up and what the recipe leaves goes back; answers the result.
     */
    public ItemStack craft(ServerPlayer player, int... cells) {
        int side = cells.length == 4 ? 2 : cells.length == 9 ? 3 : 0;
        if (side == 0) throw new IllegalArgumentException("A crafting grid has 4 or 9 cells, not " + cells.length);
        var inventory = player.getInventory();
        List<ItemStack> grid = new ArrayList<>();
        for (int cell : cells) {
            ItemStack stack = cell < 0 ? ItemStack.EMPTY : inventory.getItem(cell);
            long uses = java.util.Arrays.stream(cells).filter(c -> c == cell).count();
            if (cell >= 0 && stack.getCount() < uses) {
                System.out.println("[game] not enough in slot " + cell);
                return ItemStack.EMPTY;
            }
            grid.add(stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
        }
        var input = net.minecraft.world.item.crafting.CraftingInput.of(side, side, grid);
        ServerLevel level = player.serverLevel();
        var recipe = server.getRecipeManager().getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, input, level);
        ItemStack result = recipe.map(r -> r.value().assemble(input, level.registryAccess())).orElse(ItemStack.EMPTY);
        if (result.isEmpty()) {
            System.out.println("[game] nothing is crafted from that");
            return ItemStack.EMPTY;
        }
        var matrix = new net.minecraft.world.SimpleContainer(grid.size());
        for (int i = 0; i < grid.size(); i++) matrix.setItem(i, grid.get(i));
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, result, matrix));
        var left = recipe.get().value().getRemainingItems(input);
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] >= 0) inventory.removeItem(cells[i], 1);
        }
        for (int i = 0; i < cells.length; i++) {
            if (left.get(i).isEmpty()) continue;
            if (cells[i] >= 0 && inventory.getItem(cells[i]).isEmpty()) inventory.setItem(cells[i], left.get(i));
            else if (!inventory.add(left.get(i))) player.drop(left.get(i), false);
        }
        System.out.println("[game] " + player.getScoreboardName() + " crafted " + result.getCount() + " " + BuiltInRegistries.ITEM.getKey(result.getItem()));
        if (!inventory.add(result.copy())) player.drop(result.copy(), false);
        return result;
    }

    /**
     * An anvil with the stacks of two inventory slots (right -1: none) and a new name (null: none): AnvilUpdateEvent may
     * refuse it; else a new name renames, two of the same worn item make one with both wears and 12% more; the result
     * is taken into the left slot and the right is used up (levels are not charged). Answers the result, empty for none.
     */
    public ItemStack anvil(ServerPlayer player, int left, int right, String name) {
        var inventory = player.getInventory();
        ItemStack first = inventory.getItem(left), second = right < 0 ? ItemStack.EMPTY : inventory.getItem(right);
        ItemStack result = ItemStack.EMPTY;
        if (!first.isEmpty() && !NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.AnvilUpdateEvent(first, second)).isCanceled()) {
            if (second.isEmpty()) result = name == null ? ItemStack.EMPTY : first.copy();
            else if (first.isDamageableItem() && second.is(first.getItem())) result = merged(first, second, 12);
            if (!result.isEmpty() && name != null) result.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal(name));
        }
        return take(player, "anvil", left, right, result);
    }

    /**
     * A grindstone with the stacks of two inventory slots: GrindstoneEvent.OnPlaceItem may refuse them; else two of the
     * same worn item make one with both wears and 5% more. Answers the result (taken into the top slot), empty for none.
     */
    public ItemStack grindstone(ServerPlayer player, int top, int bottom) {
        var inventory = player.getInventory();
        ItemStack upper = top < 0 ? ItemStack.EMPTY : inventory.getItem(top), lower = bottom < 0 ? ItemStack.EMPTY : inventory.getItem(bottom);
        ItemStack result = ItemStack.EMPTY;
        if (!NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.GrindstoneEvent.OnPlaceItem(upper, lower)).isCanceled()
                && upper.isDamageableItem() && lower.is(upper.getItem())) {
            // The game's grindstone also removes every non-curse enchantment and gives experience
            // for them. merged copies the upper stack with its data as it is.
            result = merged(upper, lower, 5);
        }
        return take(player, "grindstone", top, bottom, result);
    }

    /** One of the item holding both stacks' durability left, plus a bonus share of its whole. */
    private static ItemStack merged(ItemStack one, ItemStack other, int bonusPercent) {
        ItemStack made = one.copyWithCount(1);
        int max = made.getMaxDamage();
        int kept = (max - one.getDamageValue()) + (other.getMaxDamage() - other.getDamageValue()) + max * bonusPercent / 100;
        made.setDamageValue(Math.max(0, max - kept));
        return made;
    }

    /** The result of a station taken: the inputs used up, the result in the first slot. */
    private static ItemStack take(ServerPlayer player, String station, int first, int second, ItemStack result) {
        if (result.isEmpty()) {
            System.out.println("[game] the " + station + " gives nothing");
            return ItemStack.EMPTY;
        }
        if (second >= 0) player.getInventory().setItem(second, ItemStack.EMPTY);
        player.getInventory().setItem(first, result);
        System.out.println("[game] " + player.getScoreboardName() + " took " + result.getHoverName().getString() + " from the " + station);
        return result;
    }

    /** Summons an entity as the game's summon does: made, placed, a mob fitted out, then added (EntityJoinLevelEvent, not from disk); null when none. */
    public Entity summon(ServerLevel level, ResourceLocation type, double x, double y, double z) {
        var kind = BuiltInRegistries.ENTITY_TYPE.getOptional(type);
        Entity made = kind.isPresent() ? kind.get().create(level) : null;
        if (made == null) {
            System.out.println("[game] cannot summon " + type);
            return null;
        }
        made.setPos(x, y, z);
        if (made instanceof net.minecraft.world.entity.Mob mob) mob.finalizeSpawn(level, net.minecraft.world.entity.MobSpawnType.COMMAND);
        if (!level.addFreshEntity(made)) {
            System.out.println("[game] " + type + " did not spawn");
            return null;
        }
        System.out.println("[game] summoned " + made.getName().getString() + " at " + x + " " + y + " " + z);
        if (made instanceof LivingEntity living) {
            for (var slot : net.minecraft.world.entity.EquipmentSlot.values()) {
                if (!living.getItemBySlot(slot).isEmpty()) System.out.println("[game]   " + slot.getName() + ": " + describe(living.getItemBySlot(slot)));
            }
        }
        return made;
    }

    // ---- what else happens in a world, each posting the event the game posts ----

    /** An explosion: the blocks in reach, the detonation event (which may still change them), then they are gone. */
    public void explode(ServerLevel level, net.minecraft.world.entity.Entity source, Vec3 at, float radius) {
        var blast = new net.minecraft.world.level.Explosion(level, source, at.x, at.y, at.z, radius);
        blast.explode();
        // The game passes the entities in reach to Detonate, hurts them and drops the blown
        // blocks' loot. Here the list is empty, no entity is hurt and the blocks drop nothing.
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ExplosionEvent.Detonate(level, blast, List.of()));
        for (BlockPos pos : blast.getToBlow()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        System.out.println("[game] a blast at " + BlockPos.containing(at).toShortString() + (source == null ? "" : " of " + source.getName().getString())
                + " broke " + blast.getToBlow().size() + " blocks");
    }

    /** A piston pushes the line in front of it one step (extending), unless the move is cancelled or too long. */
    public void piston(ServerLevel level, BlockPos at, Direction facing) {
        var move = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.PistonEvent.Pre(level, at, facing,
                net.neoforged.neoforge.event.level.PistonEvent.PistonMoveType.EXTEND));
        var line = new net.minecraft.world.level.block.piston.PistonStructureResolver(level, at, facing, true);
        if (move.isCanceled() || !line.resolve()) {
            System.out.println("[game] the piston at " + at.toShortString() + " does not move");
            return;
        }
        List<BlockPos> pushed = new ArrayList<>(line.getToPush());
        java.util.Collections.reverse(pushed);
        // The game also places the piston head, breaks the blocks in getToDestroy with their
        // drops, and posts PistonEvent.Post. Here a block in the way of the line's end is
        // overwritten with no drop.
        for (BlockPos pos : pushed) {
            level.setBlock(pos.relative(facing), level.getBlockState(pos), Block.UPDATE_ALL);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        System.out.println("[game] the piston at " + at.toShortString() + " pushed " + pushed.size() + " blocks " + facing.getName());
    }

    /** Flowing fluids turn a block into another (lava meeting water makes stone). */
    public void flow(ServerLevel level, BlockPos at, BlockState into) {
        var formed = NeoForge.EVENT_BUS.post(new BlockEvent.FluidPlaceBlockEvent(level, at, into));
        level.setBlock(at, formed.getNewState(), Block.UPDATE_ALL);
        System.out.println("[game] the flow at " + at.toShortString() + " made " + BuiltInRegistries.BLOCK.getKey(formed.getNewState().getBlock()));
    }

    /** An entity lands on farmland and tramples it to dirt, unless cancelled; any other block is left be. */
    public void trample(net.minecraft.world.entity.Entity by, BlockPos at) {
        Level level = by.level();
        if (!level.getBlockState(at).is(Blocks.FARMLAND)) {
            System.out.println("[game] no farmland to trample at " + at.toShortString());
            return;
        }
        var fall = NeoForge.EVENT_BUS.post(new BlockEvent.FarmlandTrampleEvent(level, at, level.getBlockState(at), 1.5f, by));
        if (!fall.isCanceled()) level.setBlock(at, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
        System.out.println("[game] " + by.getName().getString() + (fall.isCanceled() ? " did not trample " : " trampled ") + at.toShortString());
    }

    /** A player's tool changes a block (a hoe tills, an axe strips), unless cancelled. */
    public void modify(ServerPlayer player, BlockPos at, BlockState into) {
        ServerLevel level = player.serverLevel();
        var use = NeoForge.EVENT_BUS.post(new BlockEvent.BlockToolModificationEvent(level, at, level.getBlockState(at), player, into, false));
        boolean changed = !use.isCanceled() && use.getFinalState() != null;
        if (changed) level.setBlock(at, use.getFinalState(), Block.UPDATE_ALL);
        System.out.println("[game] " + player.getScoreboardName() + (changed ? " made " + BuiltInRegistries.BLOCK.getKey(use.getFinalState().getBlock()) + " at "
                : " changed nothing at ") + at.toShortString());
    }

    /** What a hoe tills a block to (dirt or grass to farmland) or an axe strips it to (a log or wood to its stripped kind); null for nothing. */
    private static BlockState tooled(BlockState state, boolean till) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // The game's hoe also tills dirt paths to farmland and coarse or rooted dirt to dirt, and
        // its axe also scrapes or unwaxes copper. Those give null here.
        if (till) return state.is(Blocks.DIRT) || id.getPath().equals("grass_block") ? Blocks.FARMLAND.defaultBlockState() : null;
        boolean wood = !id.getPath().startsWith("stripped_") && (id.getPath().endsWith("_log") || id.getPath().endsWith("_wood"));
        return wood ? BuiltInRegistries.BLOCK.get(id.withPrefix("stripped_")).defaultBlockState() : null;
    }

    /** A player throws the stack in hand; it lands two blocks ahead, at the player's feet, and lies there, unless the toss is cancelled (an empty hand throws nothing). */
    public net.minecraft.world.entity.item.ItemEntity toss(ServerPlayer player) {
        if (player.getMainHandItem().isEmpty()) {
            System.out.println("[game] " + player.getScoreboardName() + " has nothing in hand to toss");
            return null;
        }
        // The game's drop key throws one item, or the whole stack only with Control held. This
        // always takes the whole stack.
        ItemStack stack = player.getInventory().removeItem(player.getInventory().selected, player.getMainHandItem().getCount());
        double yaw = Math.toRadians(-player.getYRot());
        var item = new net.minecraft.world.entity.item.ItemEntity(player.serverLevel(), player.getX() + 2 * Math.sin(yaw), player.getY(),
                player.getZ() + 2 * Math.cos(yaw), stack);
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.item.ItemTossEvent(item, player)).isCanceled()) {
            player.getInventory().add(stack);
            System.out.println("[game] " + player.getScoreboardName() + " keeps " + describe(stack));
            return null;
        }
        player.serverLevel().addFreshEntity(item);
        System.out.println("[game] " + player.getScoreboardName() + " tossed " + describe(stack) + " to " + item.blockPosition().toShortString());
        return item;
    }

    /** A player walks over an item: what fits goes into the inventory, and the pickup is posted. */
    public void pickUp(ServerPlayer player, net.minecraft.world.entity.item.ItemEntity item) {
        ItemStack original = item.getItem().copy();
        // NeoForge's ItemEntityPickupEvent.Pre, which can refuse or force a pickup, is not posted
        // here, and the item's pickup delay is not checked.
        player.getInventory().add(item.getItem());
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent.Post(player, item, original));
        if (item.getItem().isEmpty()) item.discard();
    }

    /** A right click on an entity: first at the point hit, then on the entity, each cancellable. */
    public void interact(ServerPlayer player, net.minecraft.world.entity.Entity target) {
        if (target == null) return;
        // Only the events are posted. The entity's own interact and interactAt are never called,
        // so the entity itself does not react unless a listener makes it.
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, InteractionHand.MAIN_HAND, target, Vec3.ZERO)).isCanceled()) return;
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target));
    }

    /** A mob breaks a block (an enderman takes it, a zombie breaks a door), unless cancelled. */
    public void grief(LivingEntity mob, BlockPos at) {
        Level level = mob.level();
        var grief = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent(mob, at, level.getBlockState(at)));
        if (!grief.isCanceled()) level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        System.out.println("[game] " + mob.getName().getString() + (grief.isCanceled() ? " left " : " broke ") + at.toShortString());
    }

    /** Stops the server: the mods save, the players leave, the levels' data is saved and the levels unload, then ServerStoppedEvent. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer player : new ArrayList<>(server.getPlayerList().getPlayers())) leave(player);
        save();
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        if (ModList.get().isLoaded("bluemap")) de.bluecolored.bluemap.api.BlueMapAPI.disable();
        if (gazette != null) gazette.stop();
        Minecraft.getInstance().leaveWorld();
        PacketDistributor.local(null);
        System.out.println("[game] stopped");
    }
}
