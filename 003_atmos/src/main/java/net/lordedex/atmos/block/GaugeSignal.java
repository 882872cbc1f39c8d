package net.lordedex.atmos.block;

/** The comparator signal for a reserve, kept apart from the block. */
public final class GaugeSignal {
    private static final int STEPS = 15;

    private GaugeSignal() {
    }

    /** The reserve clamped to 0..1 and rounded onto the 0-15 signal range. */
    public static int of(double reserve) {
        // For example, 0.5 gives round(7.5) = 8; negative reserves give 0, and anything above 1
        // gives 15.
        return (int) Math.round(Math.max(0, Math.min(1, reserve)) * STEPS);
    }
}
