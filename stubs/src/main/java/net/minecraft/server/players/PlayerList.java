// Stand-in for Minecraft's PlayerList: the players on the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final UserBanList bans = new UserBanList();

    public UserBanList getBans() { return bans; }

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** A line to everyone on the server (and to the console). */
    public void broadcastSystemMessage(net.minecraft.network.chat.Component message, boolean actionBar) {
        System.out.println("[broadcast] " + message.getString());
        for (ServerPlayer p : new ArrayList<>(players)) p.received().add(message);
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public int getPlayerCount() { return players.size(); }
}
