package net.lordedex.atmos.line;

import java.util.Collection;
import java.util.UUID;

/**
 * Pure rules for tracking fluid carried out past the gate and brought back home, and for turning
 * a completed trip into a figure to record.
 */
public final class HaulRule {

    private HaulRule() {
    }

    /**
     * Where a carrier stands: home, out, or unknown. An unknown reading leaves the trip as it
     * stood.
     */
    public enum Side {
        HOME,
        OUT,
        UNKNOWN
    }

    /** One reading of where a carrier stands: whether it is known, elsewhere, and its layer. */
    public record Spot(boolean known, boolean elsewhere, int layer) {
    }

    /**
     * HOME if every spot is known, not elsewhere and at layer -1; OUT if every spot is known, not
     * elsewhere and at a layer of 0 or more; otherwise, or with no spots at all, UNKNOWN.
     */
    public static Side side(Collection<Spot> spots) {
        // Without this check both flags would stay true and an empty collection would read as
        // HOME.
        if (spots.isEmpty()) {
            return Side.UNKNOWN;
        }

        boolean home = true;
        boolean out = true;
        for (Spot spot : spots) {
            boolean kept = spot.known() && !spot.elsewhere();
            // Every spot must agree: a mix of layer -1 and layer 0 spots reads as UNKNOWN.
            home &= kept && spot.layer() == -1;
            out &= kept && spot.layer() >= 0;
        }

        return home ? Side.HOME : out ? Side.OUT : Side.UNKNOWN;
    }

    /**
     * The shallowest non-negative seep layer, or {@link #NO_GATE} if there is none.
     */
    public static int gate(Collection<Integer> seepLayers) {
        // Starting at Integer.MAX_VALUE makes an empty or all-negative collection return NO_GATE,
        // which holds the same value.
        int gate = Integer.MAX_VALUE;
        for (int layer : seepLayers) {
            if (layer >= 0) {
                gate = Math.min(gate, layer);
            }
        }
        return gate;
    }

    /** The gate when no layer seeps. */
    public static final int NO_GATE = Integer.MAX_VALUE;

    /** What a step of a trip reports. */
    public enum Kind {
        NOTHING, OUT, HOME
    }

    /**
     * The result of one step. On {@code OUT}, the amount carried out; on {@code HOME}, the amount
     * returned, the part of it gained past the gate, and the deepest layer reached.
     */
    public record Step(Kind kind, long outMb, long returnedMb, long gainedMb, int deepest) {

        static final Step NOTHING = new Step(Kind.NOTHING, 0L, 0L, 0L, -1);
    }

    /**
     * Applies one reading to a trip and reports what, if anything, should be recorded. The trip's
     * side is updated to the new side unless the reading is unknown.
     */
    public static Step step(Trip trip, Side now, long contentsMb, int layer, int gate) {
        // Negative contents are taken as zero.
        long held = Math.max(0L, contentsMb);

        if (now == Side.UNKNOWN) {
            // Returns before touching the trip, so an unknown reading keeps the side and amounts
            // as they were.
            return Step.NOTHING;
        }

        Side was = trip.side;
        trip.side = now;

        Step said = Step.NOTHING;

        // Leaving: start a fresh trip, and report the carry if it left from home.
        if (now == Side.OUT && was != Side.OUT) {
            // Any entry into OUT resets the trip, including a first reading where the side is
            // still null. Only a move from HOME reports the carry out.
            trip.startMb = held;
            trip.peakMb = 0L;
            trip.deepest = -1;

            if (was == Side.HOME && held > 0L) {
                said = new Step(Kind.OUT, held, 0L, 0L, -1);
            }
        }

        if (now == Side.OUT) {
            // Peak and depth follow only readings at or past the gate. Under NO_GATE no layer
            // qualifies, so peak stays 0 and nothing counts as gained.
            if (layer >= gate) {
                trip.peakMb = Math.max(trip.peakMb, held);
                trip.deepest = Math.max(trip.deepest, layer);
            }
            return said;
        }

        // Returning: close the trip and split what is held into returned and gained.
        if (was == Side.OUT) {
            // Gained is the peak's rise over the start, capped by what came home. Start 1000, peak
            // 3000, held 2500 gives gained 2000 and returned 500.
            long gained = Math.min(held, Math.max(0L, trip.peakMb - trip.startMb));
            int deepest = trip.deepest;
            trip.startMb = 0L;
            trip.peakMb = 0L;
            trip.deepest = -1;

            // A return with nothing held closes the trip but records nothing.
            if (held > 0L) {
                return new Step(Kind.HOME, 0L, held - gained, gained, deepest);
            }
        }

        return Step.NOTHING;
    }

    /**
     * One carrier's trip in progress: its owner, whether it is a train, its side, and the amounts
     * seen while out.
     */
    public static final class Trip {

        public UUID owner;
        public boolean train;
        /**
         * Null until the first known reading.
         */
        public Side side;
        public long startMb;
        public long peakMb;
        /**
         * -1 means no layer at or past the gate was reached.
         */
        public int deepest = -1;

        public Trip(UUID owner, boolean train) {
            this.owner = owner;
            this.train = train;
        }
    }
}
