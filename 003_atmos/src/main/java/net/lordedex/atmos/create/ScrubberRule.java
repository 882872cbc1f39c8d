package net.lordedex.atmos.create;

/** Scrubber rules — the arithmetic, free of Minecraft and Create. */
public final class ScrubberRule {
    /** Chance of a filter being regenerated. */
    public static final double REGENERATE_CHANCE = 0.25;

    private static final double EPSILON = 1e-9;
    private static final double SECONDS_PER_HOUR = 3600.0;
    /** Hours shown by the comparator signal; beyond this it reads full. */
    public static final int SIGNAL_HOURS = 15;

    /** Whole filters to take, and the credit left after the burn. */
    public record Burn(int whole, double credit) {}

    /** Fuel to drain, and what is still owed. */
    public record FuelBurn(int drain, double owed) {}

    /** Whole units to fill, and the fraction carried to the next step. */
    public record Drip(int fill, double carried) {}

    private ScrubberRule() {}

    /** How long {@code stock} lasts at {@code perSecond}; 0 when either is spent. Never negative. */
    public static double runwaySeconds(double stock, double perSecond) {
        // Stock at or below EPSILON counts as empty, so rounding dust gives no runway.
        if (stock <= EPSILON || perSecond <= 0.0) return 0.0;
        return stock / perSecond;
    }

    /** The runway plus a reserve; only the reserve when not {@code steady}. */
    public static double runwaySeconds(double stock, double perSecond, double reserveSeconds,
                                       boolean steady) {
        double reserve = Math.max(0.0, reserveSeconds);
        // A negative reserve is clamped to 0.
        return steady ? runwaySeconds(stock, perSecond) + reserve : reserve;
    }

    /** Whole hours of runway, capped at {@link #SIGNAL_HOURS}. */
    public static int runwaySignal(double seconds) {
        if (seconds <= 0.0) return 0;
        // Example: 7200 s gives 2. 100000 s gives floor(27.7) = 27, capped to 15.
        return (int) Math.min(SIGNAL_HOURS, Math.floor(seconds / SECONDS_PER_HOUR));
    }

    /** Whether a scrubber at {@code layer} burns fuel: at or below {@code fromLayer}. */
    public static boolean burnsFuel(int layer, int fromLayer) {
        // A negative layer never burns fuel.
        return layer >= 0 && layer >= fromLayer;
    }

    /** How many filters the fuel covers; unlimited when no fuel is burned. */
    public static double fuelFilters(double millibuckets, double perFilter, boolean burns) {
        // A per-filter cost of zero or less also counts as unlimited.
        if (!burns || perFilter <= 0.0) return Double.POSITIVE_INFINITY;
        return Math.max(0.0, millibuckets) / perFilter;
    }

    /** Adds the fuel for {@code filters} to what is owed and drains the whole part, up to {@code available}. */
    public static FuelBurn fuelBurn(double owed, double filters, double perFilter, int available) {
        double after = Math.max(0.0, owed) + Math.max(0.0, filters) * Math.max(0.0, perFilter);
        // EPSILON lets 2.9999999999 drain 3. Example: owed 0.4 plus 2 filters at 1.3 is 3.0, so 3
        // drains with owed 0. With only 2 available, 2 drain and 1.0 stays owed.
        int drain = (int) Math.min(Math.max(0, available), Math.floor(after + EPSILON));
        return new FuelBurn(drain, Math.max(0.0, after - drain));
    }

    /** Fuelled when no fuel is burned, or the tank holds more than is owed. */
    public static boolean fuelled(boolean burns, int millibuckets, double owed) {
        // The tank must hold strictly more than is owed; an equal amount is not fuelled.
        return !burns || millibuckets > owed + EPSILON;
    }

    /** RPM -> capacity, at {@code blocksPerRpm} per RPM. 0 when overstressed; when frozen,
     *  only {@code share} of it. */
    public static int capacity(int blocksPerRpm, float speed, boolean overstressed,
                               boolean frozen, double share) {
        if (overstressed) return 0;
        double frostShare = frozen ? Math.max(0.0, Math.min(1.0, share)) : 1.0;
        // Speed direction does not matter. Example: 4 per RPM at -32 RPM, frozen with share 0.5,
        // gives 64. Share is clamped to 0..1.
        return (int) Math.round(blocksPerRpm * Math.abs(speed) * frostShare);
    }

    public static int capacity(int blocksPerRpm, float speed, boolean overstressed) {
        return capacity(blocksPerRpm, speed, overstressed, false, 1.0);
    }

    /** Frozen at or below {@code fromLayer} unless heated. */
    public static boolean frozen(int layer, int fromLayer, boolean heated) {
        return layer >= 0 && layer >= fromLayer && !heated;
    }

    /** A blaze heat of "kindled" or "seething" warms; anything else does not. */
    public static boolean blazeWarms(String heat) {
        return "kindled".equals(heat) || "seething".equals(heat);
    }

    /**
     * One second's output at {@code perHour}, accumulated with what was carried: the whole
     * units to fill (at most {@code space}) and the fraction carried over. Nothing drips
     * when not running.
     */
    public static Drip drip(double carried, int perHour, int space, boolean running) {
        if (!running || perHour <= 0) return new Drip(0, Math.max(0.0, carried));
        // Example: 90 per hour adds 0.025 a second, so one unit fills after 40 seconds.
        double after = Math.max(0.0, carried) + perHour / SECONDS_PER_HOUR;
        int whole = (int) Math.floor(after + EPSILON);
        // Only the fraction below one is carried; whole units beyond space are not kept for later.
        return new Drip(Math.min(Math.max(0, space), whole), Math.max(0.0, after - whole));
    }

    /** Runs with capacity and either credit left or a good filter to burn. */
    public static boolean running(int capacity, double credit, boolean goodFilter) {
        return capacity > 0 && (credit > EPSILON || goodFilter);
    }

    public static boolean running(int capacity, double credit, boolean goodFilter, boolean fuelled) {
        return running(capacity, credit, goodFilter) && fuelled;
    }

    /** The slot with the lowest tier at least {@code need}; -1 when none fits. */
    public static int filterSlot(int[] tiers, int need) {
        int best = -1;
        int bestTier = Integer.MAX_VALUE;
        for (int slot = 0; slot < tiers.length; slot++) {
            int tier = tiers[slot];
            // Strict < keeps the first of equal tiers. Example: tiers {3,1,2} with need 2 picks
            // slot 2.
            if (tier >= need && tier < bestTier) {
                best = slot;
                bestTier = tier;
            }
        }
        return best;
    }

    /** Spends {@code amount} from {@code credit}, covering a shortfall with up to {@code available} whole filters. */
    public static Burn burn(double credit, double amount, int available) {
        double after = credit - amount;
        // Example: credit 0.3, amount 1.0 leaves -0.7, so 1 filter is owed and credit becomes 0.3.
        // With no filter available the credit stays at -0.7.
        int owed = after < 0.0 ? (int) Math.ceil(-after - EPSILON) : 0;
        int whole = Math.min(owed, Math.max(0, available));
        return new Burn(whole, after + whole);
    }
}
