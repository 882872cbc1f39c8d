package net.lordedex.atmos.create;

/**
 * How a lung pump speeds a sleeper's recovery: only while the sleeper is asleep, the pump
 * turns, it was worked recently, and it was worked by someone other than the sleeper.
 */
public final class PumpRule {
    /** How many times faster a sleeper recovers beside a pump that counts. */
    public static final double FACTOR = 4.0;

    /** How many ticks after its last work a pump still counts as worked. */
    public static final long HOLD_TICKS = 10L;

    /** Stress units a pump draws per RPM. */
    public static final float STRESS_PER_RPM = 4.0F;

    private PumpRule() {}

    /**
     * Is a pump last worked at {@code freshAt} still worked at {@code now}? Not when that was
     * longer ago than {@link #HOLD_TICKS}, nor when it lies in the future. A pump nobody has
     * worked (the -1 default) never is.
     */
    public static boolean held(long now, long freshAt) {
        // Example with HOLD_TICKS 10: work at tick 100 holds for now 100 to 110 and fails at 111.
        // At now 99 the work lies in the future and does not hold.
        return freshAt >= 0 && now >= freshAt && now - freshAt <= HOLD_TICKS;
    }

    /**
     * How much quicker a sleeper recovers next to a pump: {@link #FACTOR} when the patient is
     * {@code asleep}, the pump is {@code turning} and {@code held}, and the worker is not the
     * patient; otherwise 1.
     */
    public static double factor(boolean asleep, boolean turning, boolean held, boolean workerIsPatient) {
        // All four conditions must hold; any single one failing gives exactly 1, never a value
        // between.
        return asleep && turning && held && !workerIsPatient ? FACTOR : 1.0;
    }
}
