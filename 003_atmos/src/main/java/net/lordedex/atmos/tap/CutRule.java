package net.lordedex.atmos.tap;

/**
 * The cut-timer's arithmetic in one place. Everything here is a pure function
 * of numbers.
 */
public final class CutRule {

    /** Strokes this recent keep a hand on the line. */
    public static final long HELD_MILLIS = 30_000L;

    /** How long after the last work the cut still counts as burning. */
    public static final long BURNING_MILLIS = 2_000L;

    public static final int TICKS_PER_MINUTE = 1_200;

    /** Gas is charged once per this many ticks. */
    public static final int CHARGE_TICKS = 20;

    private static final int PERCENT = 100;

    private CutRule() {
    }

    public static boolean lapsed(long startedAt, long now, long windowMillis) {
        // A negative startedAt means not started, and that never lapses.
        return startedAt >= 0 && now - startedAt > windowMillis;
    }

    public static boolean held(long lastWorkAt, long now) {
        return now - lastWorkAt <= HELD_MILLIS;
    }

    public static boolean burning(long lastWorkAt, long now) {
        return lastWorkAt >= 0 && now - lastWorkAt <= BURNING_MILLIS;
    }

    /** Farther away than the reach. */
    public static boolean strayed(double distanceSquared, int reach) {
        return distanceSquared > (double) reach * reach;
    }

    /** This game tick has not been counted yet. */
    public static boolean counts(long lastCountedTick, long gameTime) {
        return gameTime != lastCountedTick;
    }

    public static boolean done(int workTicks, int needTicks) {
        return workTicks >= needTicks;
    }

    public static long windowLeft(long startedTick, long nowTick, long windowTicks) {
        return Math.max(0, startedTick + windowTicks - nowTick);
    }

    /** Whole minutes, rounded up. */
    public static int minutesUp(long ticks) {
        // 1 tick gives 1 minute, 1200 ticks give 1, and 1201 give 2. Negative input clamps to 0.
        return (int) Math.max(0, (ticks + TICKS_PER_MINUTE - 1) / TICKS_PER_MINUTE);
    }

    /** Progress in percent, capped at 99. */
    public static int percent(int workTicks, int needTicks) {
        // Work equal to need would give 100, so the cap keeps 100 from showing. Math.max guards a
        // zero need.
        return (int) Math.min(99, workTicks * 100L / Math.max(1, needTicks));
    }

    /** Gas burned after {@code worked} ticks, rounded up. */
    public static long gasBurned(long worked, int mbPerMinute) {
        // 20 ticks at 30 mB/min: (600 + 1199) / 1200 = 1 mB.
        return (worked * Math.max(0, mbPerMinute) + TICKS_PER_MINUTE - 1) / TICKS_PER_MINUTE;
    }

    /**
     * The gas due on this tick: on the first tick of each charge period, what
     * that whole period burns; nothing otherwise.
     */
    public static int gasDue(int tick, int mbPerMinute) {
        // Charges fall only on ticks 1, 21, 41, and so on. Tick 0 and the ticks in between are
        // free.
        if (tick < 1 || (tick - 1) % CHARGE_TICKS != 0) {
            return 0;
        }
        // Charging the difference of rounded-up running totals makes the charges add up exactly to
        // gasBurned of the whole time, without rounding each period up. At 30 mB/min tick 1 pays
        // 1, tick 21 pays 0 and tick 41 pays 1.
        return (int) (gasBurned(tick - 1L + CHARGE_TICKS, mbPerMinute) - gasBurned(tick - 1L, mbPerMinute));
    }

    /** Whole minutes the gas lasts; -1 for a non-positive rate. */
    public static int minutesOfGas(int mb, int mbPerMinute) {
        // -1 means no finite figure. The tooltip omits the line for it.
        return mbPerMinute <= 0 ? -1 : Math.max(0, mb) / mbPerMinute;
    }

    /** Space left below the capacity. */
    public static int room(int held, int capacity) {
        return Math.max(0, capacity - Math.max(0, held));
    }
}
