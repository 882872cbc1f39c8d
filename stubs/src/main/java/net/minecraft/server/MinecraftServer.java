// Stand-in for Minecraft's MinecraftServer: the levels, the player list and the advancements of the running world.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private int tickCount;
    private final Map<java.util.UUID, Integer> ops = new java.util.HashMap<>();
    private java.nio.file.Path worldFolder = java.nio.file.Path.of(".");

    /** The folder of a place in the world (LevelResource.ROOT is the world folder itself). */
    public java.nio.file.Path getWorldPath(net.minecraft.world.level.storage.LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public void setWorldFolder(java.nio.file.Path folder) { this.worldFolder = folder; }

    /** The op level of a profile: 0 for a plain player. */
    public int getProfilePermissions(com.mojang.authlib.GameProfile profile) { return ops.getOrDefault(profile.getId(), 0); }

    public void op(com.mojang.authlib.GameProfile profile, int level) { ops.put(profile.getId(), level); }

    /** Takes a player off the server (the stand-in's leave does the rest). */
    public void disconnect(net.minecraft.server.level.ServerPlayer player) { playerList.getPlayers().remove(player); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    /** Adds a level to the world (the stand-in's start opens them). */
    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }

    private final ReloadableServerRegistries.Holder reloadable = new ReloadableServerRegistries.Holder();

    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadable; }

    /**
     * Always empty here, unlike Minecraft, which gives the world's registries.
     */
    public net.minecraft.core.RegistryAccess registryAccess() { return net.minecraft.core.RegistryAccess.EMPTY; }

    private final java.util.Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /** Runs the work on the server thread, at the next chance the server takes. */
    public java.util.concurrent.CompletableFuture<Void> submit(Runnable work) {
        // Always queued for runPendingTasks, even when called on the server thread, where
        // Minecraft runs the work at once.
        var done = new java.util.concurrent.CompletableFuture<Void>();
        tasks.add(() -> {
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

    public void execute(Runnable work) { submit(work); }

    /** Runs the work queued so far (the stand-in's tick calls this). */
    public void runPendingTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public int getPlayerCount() { return playerList.getPlayerCount(); }

    /**
     * Fixed at 20 here; Minecraft reads the limit from the server settings.
     */
    public int getMaxPlayers() { return 20; }

    public PlayerList getPlayerList() { return playerList; }

    public ServerAdvancementManager getAdvancements() { return advancements; }

    public int getTickCount() { return tickCount; }

    public void countTick() { tickCount++; }

    /** A line for everyone: printed once, and kept by each player. */
    public void broadcast(net.minecraft.network.chat.Component line) {
        playerList.broadcastSystemMessage(line, false);
    }

    // Commands (the stand-in's command system).
    private net.minecraft.commands.Commands commands;

    /** The server's commands; built when first asked for, which posts RegisterCommandsEvent. */
    public net.minecraft.commands.Commands getCommands() {
        if (commands == null) commands = new net.minecraft.commands.Commands(new net.minecraft.commands.CommandBuildContext());
        return commands;
    }

    /** The console as a command source: op level 4, in the overworld at 0 0 0, printing "[server] text". */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        // Placed at 0 0 0 here, where Minecraft uses the overworld spawn.
        return new net.minecraft.commands.CommandSourceStack(m -> System.out.println("[server] " + m.getString()),
                net.minecraft.world.phys.Vec3.ZERO, overworld(), 4, "Server", this, null);
    }

    /** The world's saved settings: its name is the world folder's. */
    public net.minecraft.world.level.storage.WorldData getWorldData() {
        return () -> worldFolder.toAbsolutePath().normalize().getFileName() == null ? "world" : worldFolder.toAbsolutePath().normalize().getFileName().toString();
    }

    private final net.minecraft.world.item.crafting.RecipeManager recipes = new net.minecraft.world.item.crafting.RecipeManager();

    /** The data packs' recipes. */
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return recipes; }

    private final net.minecraft.server.players.GameProfileCache profileCache = new net.minecraft.server.players.GameProfileCache();

    /** The profiles seen; players on the server are always in it. */
    public net.minecraft.server.players.GameProfileCache getProfileCache() {
        for (var player : playerList.getPlayers()) profileCache.add(player.getGameProfile());
        return profileCache;
    }
}
