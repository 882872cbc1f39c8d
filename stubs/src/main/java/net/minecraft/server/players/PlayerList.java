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

    /** A player's file in the world: playerdata/UUID.dat. */
    private java.nio.file.Path file(ServerPlayer player) {
        return server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("playerdata").resolve(player.getStringUUID() + ".dat");
    }

    /** Writes the player's data to its file, as the game saves a player (at leaving, saving and stopping). */
    public void save(ServerPlayer player) {
        try {
            net.minecraft.nbt.NbtIo.write(player.saveWithoutId(new net.minecraft.nbt.CompoundTag()), file(player));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Reads a joining player's file into it, in the level it was saved in; null for a player new to this world. */
    public net.minecraft.nbt.CompoundTag load(ServerPlayer player) {
        net.minecraft.nbt.CompoundTag saved;
        try {
            saved = net.minecraft.nbt.NbtIo.read(file(player));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        if (saved == null) return null;
        player.load(saved);
        var dimension = net.minecraft.resources.ResourceKey.create(net.minecraft.world.level.Level.DIMENSION_KEY,
                net.minecraft.resources.ResourceLocation.parse(saved.getString("Dimension")));
        if (server.getLevel(dimension) != null) player.setLevel(server.getLevel(dimension));
        return saved;
    }
}
