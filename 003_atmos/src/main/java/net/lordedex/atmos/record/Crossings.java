/*
 * Every 20 server ticks, samples each player's layer from ExposureTicker and compares it with the
 * last sample stored per UUID. It fires registered listener lists on the change. Leave listeners
 * fire on -1 to another layer, and away listeners fire on every sample not at -1. Return listeners
 * fire on another layer back to -1. Trip-end listeners fire on a return only if at least a minute
 * has passed since that player's last trip end. Logout clears both maps. Respawn clears only the
 * last layer, so the first sample after it fires no transition while the trip cooldown survives.
 */
package net.lordedex.atmos.record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.air.ExposureTicker;

public final class Crossings {

    /**
     * At 20 ticks per second this samples once a second.
     */
    private static final int EVERY_TICKS = 20;

    /**
     * 60,000 ms, one minute of wall-clock time.
     */
    static final long TRIP_GAP_MILLIS = 60_000L;

    /**
     * Previous sampled layer per player. A missing entry means the next sample only records and
     * fires no leave or return.
     */
    private static final Map<UUID, Integer> LAST = new HashMap<>();

    /**
     * Wall-clock millis of each player's last trip end.
     */
    private static final Map<UUID, Long> TRIP_ENDED = new HashMap<>();

    /**
     * Listeners are added by the static on* methods and called in registration order. Nothing
     * removes them.
     */
    private static final List<Consumer<ServerPlayer>> ON_RETURN = new ArrayList<>();
    private static final List<Consumer<ServerPlayer>> ON_LEAVE = new ArrayList<>();
    private static final List<Consumer<ServerPlayer>> ON_AWAY = new ArrayList<>();
    private static final List<Consumer<ServerPlayer>> ON_TRIP_END = new ArrayList<>();

    private Crossings() { }

    public static void onReturn(Consumer<ServerPlayer> listener) {
        ON_RETURN.add(listener);
    }

    public static void onLeave(Consumer<ServerPlayer> listener) {
        ON_LEAVE.add(listener);
    }

    public static void onAway(Consumer<ServerPlayer> listener) {
        ON_AWAY.add(listener);
    }

    public static void onTripEnd(Consumer<ServerPlayer> listener) {
        ON_TRIP_END.add(listener);
    }

    /**
     * Example: lastEnded 1,000 and now 50,000 gives 49,000 < 60,000, so false. With no earlier end
     * it is always true.
     */
    static boolean endsTrip(Long lastEnded, long now) {
        return lastEnded == null || now - lastEnded >= TRIP_GAP_MILLIS;
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server.getTickCount() % EVERY_TICKS != 0) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Skipped players keep their old LAST value, so on coming back they are compared with
            // the sample taken before the skip.
            if (PolisApi.server().elsewhere(player.level().dimension().location().toString())) {
                continue;
            }
            int layer = ExposureTicker.layerOf(player);
            // put stores the new layer and returns the old one in one step. The first sample for a
            // player returns null.
            Integer was = LAST.put(player.getUUID(), layer);
            if (was != null && was == -1 && layer != -1) {
                for (Consumer<ServerPlayer> listener : ON_LEAVE) {
                    listener.accept(player);
                }
            }
            // Also fires on the same sample as a leave, after the leave listeners.
            if (layer != -1) {
                for (Consumer<ServerPlayer> listener : ON_AWAY) {
                    listener.accept(player);
                }
            }
            if (was != null && was != -1 && layer == -1) {
                for (Consumer<ServerPlayer> listener : ON_RETURN) {
                    listener.accept(player);
                }
                // Wall-clock time rather than ticks, so the gap is measured in real milliseconds.
                long now = System.currentTimeMillis();
                if (endsTrip(TRIP_ENDED.get(player.getUUID()), now)) {
                    TRIP_ENDED.put(player.getUUID(), now);
                    for (Consumer<ServerPlayer> listener : ON_TRIP_END) {
                        listener.accept(player);
                    }
                }
            }
        }
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST.remove(event.getEntity().getUUID());
        TRIP_ENDED.remove(event.getEntity().getUUID());
    }

    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        LAST.remove(event.getEntity().getUUID());
    }
}
