package net.lordedex.server;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.PolisMod;

/**
 * The single seam through which Polis touches BlueMap. BlueMap is optional, so
 * {@link BlueMapMarkers}, which uses its API, is only ever reached after
 * {@link #available()} has found the API classes; without BlueMap Polis runs
 * whole, merely without a map.
 */
public final class BlueMapBridge {

    private BlueMapBridge() {}

    private static Boolean present;
    private static boolean installed;
    private static long published = Long.MIN_VALUE;
    private static int listedDrawn = -1;
    private static int outpostsDrawn;
    /** Decides which parts of the world the map draws. */
    private static net.lordedex.land.Veil veil = net.lordedex.land.Veil.open();
    private static net.lordedex.land.Commons commons = net.lordedex.land.Commons.none();
    private static net.lordedex.land.Wonders wonders = net.lordedex.land.Wonders.none();
    /** Where each player's own map currently stands, so nothing is redrawn unchanged. */
    private static final java.util.Map<UUID, Boolean> shown = new java.util.HashMap<>();

    /** Is BlueMap's API loadable from here? Asked once. */
    private static boolean available() {
        if (present == null) {
            try {
                Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
                present = true;
            } catch (Throwable missing) {
                // Not installed or not loadable: Polis carries on without a map.
                present = false;
            }
        }
        return present;
    }

    /**
     * Prepare to publish territories, if BlueMap is present. The veil, commons and
     * wonders are taken on every call; the markers are installed only once.
     */
    public static void install(MinecraftServer server, PolisState state, GroupService groups, net.lordedex.land.Veil charted, net.lordedex.land.Commons common, net.lordedex.land.Wonders standing) {
        veil = charted == null ? net.lordedex.land.Veil.open() : charted;
        commons = common == null ? net.lordedex.land.Commons.none() : common;
        wonders = standing == null ? net.lordedex.land.Wonders.none() : standing;
        warnIfSpawnIsVeiled(server);
        published = Long.MIN_VALUE; // force a fresh publish with the new veil
        listedDrawn = -1;
        shown.clear(); // everybody starts again, with the map as it now stands
        if (!available() || installed) return;
        installed = true;
        try {
            BlueMapMarkers.install(server, state, groups, veil, commons, wonders);
            PolisMod.LOGGER.info("Polis: BlueMap found, territories will be published.");
        } catch (Throwable failure) {
            PolisMod.LOGGER.warn("Polis: BlueMap bridge failed to start", failure);
            present = false;
        }
    }

    /** Republishes the territories when their fingerprint changed since the last publish. */
    public static void refresh(MinecraftServer server, PolisState state, GroupService groups) {
        if (!available() || !installed) return;
        // Remember the seep and outpost lists seen here, for follow to compare against.
        listedDrawn = net.lordedex.api.PolisApi.seeps().listed().size();
        outpostsDrawn = net.lordedex.api.PolisApi.publicOutposts().hashCode();
        long fingerprint = fingerprint(state);
        if (fingerprint == published) return;
        published = fingerprint;
        try {
            BlueMapMarkers.publish(server, state, groups, veil, commons, wonders);
        } catch (Throwable failure) {
            PolisMod.LOGGER.warn("Polis: could not publish territories to BlueMap", failure);
        }
    }

    /**
     * Refreshes only when the count of listed seeps or the public outposts changed
     * since the last refresh.
     */
    public static void follow(MinecraftServer server, PolisState state, GroupService groups) {
        if (!available() || !installed) return;
        if (net.lordedex.api.PolisApi.seeps().listed().size() == listedDrawn
            && net.lordedex.api.PolisApi.publicOutposts().hashCode() == outpostsDrawn) return;
        refresh(server, state, groups);
    }

    /** Forgets what each player's map was last set to, so it is set again. */
    static void restarted() {
        shown.clear();
    }

    /**
     * Shows or hides the markers on one player's map depending on whether they stand
     * where the veil draws; only sent when it actually changes.
     */
    public static void watch(ServerPlayer player) {
        if (!available() || !installed || veil.whole()) return;
        boolean show = veil.draws(LandService.dimensionOf(player.level()), player.getBlockX(), player.getBlockZ());
        UUID who = player.getUUID();
        if (Boolean.valueOf(show).equals(shown.get(who))) return;
        shown.put(who, show);
        try {
            BlueMapMarkers.visibility(who, show);
        } catch (Throwable failure) {
            PolisMod.LOGGER.warn("Polis: could not set map visibility", failure);
        }
    }

    /** Forget them once they have gone. */
    public static void unwatch(UUID player) {
        shown.remove(player);
    }

    /** Warns when the world spawn lies where the veil draws nothing, since every new player arrives there. */
    private static void warnIfSpawnIsVeiled(MinecraftServer server) {
        if (server == null || veil.whole()) return;
        net.minecraft.server.level.ServerLevel overworld = server.overworld();
        if (overworld == null) return;
        net.minecraft.core.BlockPos spawn = overworld.getSharedSpawnPos();
        if (veil.draws(LandService.dimensionOf(overworld), spawn.getX(), spawn.getZ())) return;
        PolisMod.LOGGER.warn("Polis: the world spawn ({}, {}) is in the veiled half. Every new player arrives where the map draws nothing.", spawn.getX(), spawn.getZ());
    }

    /** Resets the bridge to its uninstalled state. */
    public static void forget() {
        installed = false;
        published = Long.MIN_VALUE;
        listedDrawn = -1;
        veil = net.lordedex.land.Veil.open();
        commons = net.lordedex.land.Commons.none();
        shown.clear();
    }

    /**
     * A cheap stand-in for "did the map content change?": a hash over titles, charted
     * seeps, the listed seeps and the public outposts.
     */
    private static long fingerprint(PolisState state) {
        long hash = 1469598103934665603L;
        for (net.lordedex.land.Title title : state.titles.values()) {
            hash ^= title.key().hashCode(); hash *= 1099511628211L;
            hash ^= (long) (title.ownerName().hashCode() + title.salePrice() * 31L + title.debt()); hash *= 1099511628211L;
        }
        for (ChartedSeep seep : state.seeps.values()) {
            hash ^= seep.id.hashCode() * 31L + seep.shown().hashCode(); hash *= 1099511628211L;
        }
        hash ^= net.lordedex.api.PolisApi.seeps().listed().size() * 7919L; hash *= 1099511628211L;
        hash ^= net.lordedex.api.PolisApi.publicOutposts().hashCode();
        return hash ^ state.titles.size();
    }
}
