// Stand-in for Minecraft's ServerPlayer: a player on the server, with its advancements.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer server;
    private final PlayerAdvancements advancements;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.advancements = new PlayerAdvancements(this);
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }

    public ServerLevel serverLevel() { return level(); }

    public PlayerAdvancements getAdvancements() { return advancements; }
}
