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

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    /** Adds a level to the world (the stand-in's start opens them). */
    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }

    public PlayerList getPlayerList() { return playerList; }

    public ServerAdvancementManager getAdvancements() { return advancements; }

    public int getTickCount() { return tickCount; }

    protected void countTick() { tickCount++; }

    // Op levels and commands (the stand-in's command system).
    private final Map<java.util.UUID, Integer> ops = new java.util.HashMap<>();
    private net.minecraft.commands.Commands commands;

    /** The op level of a profile: 0 for a plain player. */
    public int getProfilePermissions(com.mojang.authlib.GameProfile profile) { return ops.getOrDefault(profile.getId(), 0); }

    public void op(com.mojang.authlib.GameProfile profile, int level) { ops.put(profile.getId(), level); }

    /** The server's commands; built when first asked for, which posts RegisterCommandsEvent. */
    public net.minecraft.commands.Commands getCommands() {
        if (commands == null) commands = new net.minecraft.commands.Commands(new net.minecraft.commands.CommandBuildContext());
        return commands;
    }

    /** The console as a command source: op level 4, in the overworld at 0 0 0, printing "[server] text". */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(m -> System.out.println("[server] " + m.getString()),
                net.minecraft.world.phys.Vec3.ZERO, overworld(), 4, "Server", this, null);
    }
}
