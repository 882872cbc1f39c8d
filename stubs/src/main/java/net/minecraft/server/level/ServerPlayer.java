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

    // Messages and op level (the stand-in's command system).
    private final java.util.List<net.minecraft.network.chat.Component> received = new java.util.ArrayList<>();

    /** A chat line to this player: kept, and printed to the console. */
    public void sendSystemMessage(net.minecraft.network.chat.Component message) {
        received.add(message);
        System.out.println("[to " + getScoreboardName() + "] " + message.getString());
    }

    /** Everything this player was sent as text, oldest first. */
    public java.util.List<net.minecraft.network.chat.Component> received() { return received; }

    public boolean hasPermissions(int level) { return server.getProfilePermissions(getGameProfile()) >= level; }

    /** This player as a command source, at its op level; replies come as chat lines. */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(this::sendSystemMessage, position(), serverLevel(),
                server.getProfilePermissions(getGameProfile()), getScoreboardName(), server, this);
    }
}
