package net.lordedex.server;

import java.util.function.BooleanSupplier;

/** Decides when a drift container may be rolled or renewed. */
public final class DriftRule {

    public static final long WEEK_MILLIS = 7L * 24 * 60 * 60 * 1000;

    private DriftRule() {
    }

    public enum Verdict {
        WAIT, FIRST, RENEW
    }

    /** First meetings are recorded; renewal requires a due container. */
    public static Verdict verdict(Long rolledAt, BooleanSupplier holdsCopy,
            BooleanSupplier seasoned, boolean renewable, long bookSince,
            long now, long periodMillis, long spentUntil, int weeklyCap) {
        // Inside the period it waits before either supplier is asked.
        if (rolledAt != null && now - rolledAt < periodMillis) {
            return Verdict.WAIT;
        }
        // No copy to renew means this is a first meeting.
        if (!holdsCopy.getAsBoolean()) {
            return Verdict.FIRST;
        }
        // seasoned is asked only for a due, renewable container.
        if (renewable && due(rolledAt, true, bookSince, now, periodMillis)
                && seasoned.getAsBoolean() && mayRenew(spentUntil, now, weeklyCap)) {
            return Verdict.RENEW;
        }
        return Verdict.WAIT;
    }

    /** A missing roll counts from when this book began. */
    public static boolean due(Long rolledAt, boolean holdsCopy, long bookSince,
            long now, long period) {
        if (!holdsCopy) {
            return false;
        }
        if (rolledAt != null) {
            return now - rolledAt >= period;
        }
        return now - bookSince >= period;
    }

    /** Checks the allowance over the week before now. */
    public static boolean mayRenew(long spentUntil, long now, int weeklyCap) {
        // With a cap of 7 one renewal costs a day. After a week without renewals all seven are
        // allowed in a row, since each pushes the mark a day towards now.
        return now - floor(spentUntil, now) >= cost(weeklyCap);
    }

    public static long spend(long spentUntil, long now, int weeklyCap) {
        return floor(spentUntil, now) + cost(weeklyCap);
    }

    /** One renewal costs a week divided by the weekly cap. */
    static long cost(int weeklyCap) {
        // A cap of zero or below counts as one, so a renewal costs a week.
        return WEEK_MILLIS / Math.max(1, weeklyCap);
    }

    private static long floor(long spentUntil, long now) {
        return Math.max(spentUntil, now - WEEK_MILLIS);
    }
}
