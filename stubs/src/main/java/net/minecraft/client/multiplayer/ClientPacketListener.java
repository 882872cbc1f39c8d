// Stand-in for Minecraft's ClientPacketListener: the client's side of its connection: the advancements it was told of and the tab list (the server's players).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final ClientAdvancements advancements = new ClientAdvancements();
    private final ServerPlayer server;
    private final Map<UUID, PlayerInfo> infos = new HashMap<>();

    /** The connection of the local player, whose server-side player is given (stand-in). */
    public ClientPacketListener(ServerPlayer server) {
        this.server = server;
    }

    public ClientAdvancements getAdvancements() { return advancements; }

    /** The tab list: every player on the server. */
    public Collection<PlayerInfo> getOnlinePlayers() {
        List<PlayerInfo> online = new ArrayList<>();
        if (server == null) return online;
        for (ServerPlayer p : server.server.getPlayerList().getPlayers()) online.add(info(p));
        return online;
    }

    /** The tab-list entry of a player on the server, or null. */
    public PlayerInfo getPlayerInfo(UUID id) {
        if (server == null) return null;
        ServerPlayer p = server.server.getPlayerList().getPlayer(id);
        return p == null ? null : info(p);
    }

    private PlayerInfo info(ServerPlayer p) {
        return infos.computeIfAbsent(p.getUUID(), id -> new PlayerInfo(p.getGameProfile()));
    }

    /** Whether the server takes this payload; the stand-in's server takes every registered payload. */
    public boolean hasChannel(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) { return true; }
}
