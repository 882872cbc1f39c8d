package net.lordedex.atmos.line;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.lordedex.api.PolisApi;
import net.lordedex.api.Records;
import net.lordedex.atmos.air.ExposureTicker;
import net.lordedex.atmos.oil.Well;
import net.lordedex.atmos.oil.WellList;
import net.lordedex.atmos.oil.Wells;

/**
 * Watches carriers going out and coming home, and records the oil they carry out and bring back
 * through {@link PolisApi#records()}. A respawn drops the player's trip.
 */
public final class Hauls {

    private Hauls() {
    }

    /**
     * The gate every trip is judged by: the shallowest layer any well seeps at, or
     * {@link HaulRule#NO_GATE} where none does.
     */
    public static int gate() {
        // Walks every well on each call, and look calls this on every reading.
        List<Integer> layers = new ArrayList<>();
        for (Well well : Wells.list().wells()) {
            layers.add(well.layer());
        }
        return HaulRule.gate(layers);
    }

    /**
     * The layer to judge a trip by: the given layer if the wells are in this dimension, otherwise
     * -1.
     */
    public static int gateLayer(String dimension, int layer) {
        WellList list = Wells.list();
        // With no wells, or wells in another dimension, the layer is -1. That is below any gate,
        // so peak and depth are not tracked.
        return list.isEmpty() || !list.dimension().equals(dimension)
                ? -1
                : layer;
    }

    /**
     * One reading of a carrier: its side and what it carries, applied to its trip and recorded
     * for its owner. Nothing happens without a carrier and an owner, or on an unknown side.
     *
     * @param layer where the carry was read; judged against the gate
     */
    public static void look(MinecraftServer server, UUID carrier, UUID owner, String name,
            boolean train, HaulRule.Side side, long contentsMb, int layer) {
        if (carrier == null || owner == null) {
            return;
        }

        if (side == HaulRule.Side.UNKNOWN) {
            return;
        }

        HaulTrips trips = HaulTrips.get(server);
        HaulRule.Trip trip = trips.trip(carrier, owner, train);

        // Taken before step mutates the trip, so the comparison below can tell whether anything
        // moved.
        HaulRule.Side was = trip.side;
        long startMb = trip.startMb;
        long peakMb = trip.peakMb;

        HaulRule.Step step = HaulRule.step(trip, side, contentsMb, layer, gate());

        if (was != trip.side || startMb != trip.startMb || peakMb != trip.peakMb) {
            trips.moved();
        }

        Records records = PolisApi.records();
        switch (step.kind()) {
            // OUT is only ever reported on a move from HOME to OUT.
            case OUT -> records.oilCarriedOut(owner, name, step.outMb(), train);
            case HOME -> records.oilCarriedHome(owner, name, step.returnedMb(), step.gainedMb(), train, step.deepest());
            case NOTHING -> {
            }
        }
    }

    /** A player leaving: read at home first, then out. */
    public static void left(ServerPlayer player) {
        // Reading home first leaves the trip at HOME before the OUT reading. A trip with no side
        // yet then still reports its carry out, and a trip already out closes before a fresh one
        // starts.
        person(player, HaulRule.Side.HOME);
        person(player, HaulRule.Side.OUT);
    }

    /** A player read as out. */
    public static void away(ServerPlayer player) {
        person(player, HaulRule.Side.OUT);
    }

    /** A player read as home. */
    public static void returned(ServerPlayer player) {
        person(player, HaulRule.Side.HOME);
    }

    /** A respawn drops the player's trip. */
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The trip is dropped without recording anything; the next reading starts anew.
            HaulTrips.get(player.server).forget(player.getUUID());
        }
    }

    /** Reads a player as their own carrier and owner; creative and spectator players are skipped. */
    private static void person(ServerPlayer player, HaulRule.Side side) {
        // Readings in creative or spectator never touch the trip, which stays as it was.
        if (player.isCreative() || player.isSpectator()) {
            return;
        }

        String dimension = player.level().dimension().location().toString();
        // The player is both carrier and owner. Train is false, so prune never drops this trip.
        look(player.server, player.getUUID(), player.getUUID(), player.getGameProfile().getName(),
                false, side, HaulOil.carried(player), gateLayer(dimension, ExposureTicker.layerOf(player)));
    }
}
