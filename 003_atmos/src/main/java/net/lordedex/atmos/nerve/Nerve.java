package net.lordedex.atmos.nerve;

/**
 * Nerve drains in the dark and restores in light, at per-minute rates,
 * once the player's layer is shown.
 */
public final class Nerve {

    public static final double MAX = 100.0;

    /** A raw brightness of this or less counts as dark. */
    public static final int DARK = 4;

    /** Extra drain for each layer beyond the first one shown. */
    private static final double PER_LAYER = 0.25;

    /** The company factor with one moving ally nearby. */
    private static final double ONE_ALLY = 0.5;
    private static final double SECONDS_PER_MINUTE = 60;

    private Nerve() {
    }

    public static boolean dark(int rawBrightness) {
        return rawBrightness <= DARK;
    }

    /** Whether a player at this depth is exposed to the effect at all. */
    public static boolean shown(int worstLayer, Rates rates) {
        return worstLayer >= rates.fromLayer();
    }

    /**
     * Nerve after a stretch of {@code seconds}. In the dark with fewer than
     * two moving allies it drains, faster with depth and slower with one
     * ally; otherwise it restores, at the served rate inside a served volume.
     */
    public static double step(double nerve, Inputs in, Rates rates, double seconds) {
        double perMinute;
        // Order matters: a served volume restores even in the dark, and two or more moving allies
        // in the dark give the light rate.
        if (!shown(in.layer(), rates)) {
            // Below the shown layers nerve recovers at the safe rate.
            perMinute = rates.safeRestore();
        } else if (in.served()) {
            perMinute = rates.restoreServed();
        } else if (in.dark() && in.movingAllies() < 2) {
            // Example: fromLayer 2 and layer 4 give depth 1 + 0.25 * 2 = 1.5.
            double depth = 1 + PER_LAYER * (in.layer() - rates.fromLayer());
            // No allies use the configured alone factor; one ally halves the drain.
            double company = in.movingAllies() <= 0 ? rates.drainAloneFactor() : ONE_ALLY;
            // A drainFactor of 0 stops the drain entirely; it has no effect on restoring.
            perMinute = -rates.drainDark() * depth * company * in.drainFactor();
        } else {
            perMinute = rates.restoreLight();
        }
        // Example: -6 per minute over 1 second lowers nerve by 0.1.
        double next = nerve + perMinute * seconds / SECONDS_PER_MINUTE;
        // The floor, held within [0, MAX], bounds the result whether the step drains or restores.
        double floor = Math.max(0, Math.min(MAX, in.floor()));
        // A nerve already below the floor is lifted to it in a single step.
        return Math.max(floor, Math.min(MAX, next));
    }

    /** What one step needs to know about where the player stands. */
    public record Inputs(int layer, boolean dark, boolean served, int movingAllies,
                         double drainFactor, double floor) {
        /** Without a floor: the floor is zero. */
        public Inputs(int layer, boolean dark, boolean served, int movingAllies, double drainFactor) {
            this(layer, dark, served, movingAllies, drainFactor, 0.0);
        }
    }

    /** The per-minute rates and the first layer at which nerve is shown. */
    public record Rates(double drainDark, double drainAloneFactor, double restoreLight, double restoreServed,
                        double safeRestore, int fromLayer) {
    }
}
