package net.lordedex.atmos.contamination;

/**
 * The arithmetic of contamination carried on a person, as pure functions.
 *
 * <p>Loads are not stored — they are measured off what the player is carrying and
 * added to their body as a dose.
 */
public final class CarryRule {

    /** At or below this many stacks the bag reads as small. */
    public static final int SMALL_BAG = 3;

    /**
     * These are the readings returned by bagSize, ordered from empty to over the cap.
     */
    public static final int NO_BAG = 0;
    public static final int BAG_SMALL = 1;
    public static final int BAG_FULL = 2;
    public static final int BAG_OVER = 3;

    /** Converts the configured minutes into seconds. */
    private static final double SECONDS_PER_MINUTE = 60;
    /** A stack has rotted once its food clock reads this. */
    public static final double SPOILED = 1;

    private CarryRule() {}

    /**
     * The active-holding rate for one stack at this layer; layers past the end of the
     * table use its last entry.
     */
    public static double activeRate(int layer, double[] active) {
        // An empty table or an out-of-range layer adds nothing.
        if (active.length == 0 || ContaminationRule.valid(layer) == ContaminationRule.NONE) {
            return 0;
        }
        // With a three-entry table, layer 5 reads active[2].
        return active[Math.min(layer, active.length - 1)];
    }

    /**
     * The combined per-minute dose of everything on a player. Pocket stacks up to the
     * cap use the pocket rate, the rest the over-cap rate.
     */
    public static double perMinute(double activeRate, int pocketStacks, double pocket, int cap, double overCap) {
        int stacks = Math.max(0, pocketStacks);
        // A negative count or cap counts as 0. With 5 pocket stacks and a cap of 3, 3 stacks take
        // the pocket rate and 2 take the over-cap rate.
        int under = Math.min(stacks, Math.max(0, cap));
        int over = stacks - under;
        return Math.max(0, activeRate) + pocket * under + overCap * over;
    }

    /** How much an inventory counts as a bag. Over the cap is its own reading. */
    public static int bagSize(int stacks, int cap) {
        if (stacks <= 0) {
            return NO_BAG;
        }
        // A cap of 0 or below makes any carried stack read as over.
        if (stacks > Math.max(0, cap)) {
            return BAG_OVER;
        }
        return stacks <= SMALL_BAG ? BAG_SMALL : BAG_FULL;
    }

    /**
     * Advances food spoilage by {@code seconds}. The clock reaches {@link #SPOILED}
     * after {@code minutes} of exposure.
     */
    public static double spoilAfter(double spoil, double seconds, double minutes) {
        // A non-positive duration never advances the clock.
        if (minutes <= 0 || seconds <= 0) {
            return spoil;
        }
        // With 5 minutes and 1 second, each call adds 1/300.
        return spoil + seconds / (minutes * SECONDS_PER_MINUTE);
    }

    /** Whether a food clock has run far enough to mark the stack. */
    public static boolean spoils(double spoil) {
        return spoil >= SPOILED;
    }
}
