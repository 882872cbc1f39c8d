package net.lordedex.atmos.air;

import java.util.List;

import net.lordedex.atmos.ConfigNumbers;

/**
 * Exposure arithmetic as pure functions; the ticker only feeds it the facts.
 */
public final class Exposure {

    /** Highest possible dose. */
    public static final double MAX = 100;
    /**
     * This also sets the resolution of thirdsSpent.
     */
    public static final int MOST_THRESHOLDS = 3;
    public static final List<Integer> DEFAULT_THRESHOLDS = List.of(40, 70, 90);
    public static final double DEFAULT_RESPAWN = 35;
    /** Cap on the minutes shown. */
    public static final int MINUTES_CAP = 999;

    private Exposure() {}

    /** The dose per minute of a layer: the rate you're standing in, or none. */
    public static double rateAt(double[] rates, int layer) {
        if (layer < 0 || rates.length == 0) return 0.0;           // no layer, no rate
        // For example, rates {1, 2, 4} at layer 5 give 4.
        return rates[Math.min(layer, rates.length - 1)];           // beyond the list: the last rate
    }

    /**
     * Checks a thresholds config value: one to {@link #MOST_THRESHOLDS} whole
     * numbers, strictly rising, none above {@link #MAX}.
     */
    public static boolean validThresholds(Object value) {
        if (!(value instanceof List<?> rawList) || rawList.isEmpty()
                || rawList.size() > MOST_THRESHOLDS) return false;
        // Because previous starts at 0, the first threshold must be at least 1. [40, 70, 90]
        // passes, while [40, 40] and [0] fail.
        int previous = 0;
        for (Object raw : rawList) {
            // Wholeness is checked before the cast to Number.
            if (!ConfigNumbers.whole(raw)) return false;
            int each = ((Number) raw).intValue();
            if (each <= previous || each > MAX) return false;
            previous = each;
        }
        return true;
    }

    /** Whether the respawn dose stays below the first threshold. */
    public static boolean respawnBelowPoison(double respawn, List<? extends Number> thresholds) {
        // An empty list always passes.
        return thresholds.isEmpty() || respawn < thresholds.get(0).doubleValue();
    }

    /** The configured numbers behind the rate. */
    public record Numbers(double[] rates, double fallServed, double fallSafe,
                          double aloftFactor, int[] thresholds) {
        public double limit() {
            // With the defaults this is 90, the last threshold rather than MAX.
            return thresholds.length == 0 ? MAX : thresholds[thresholds.length - 1];
        }
    }

    /** The state of one reading. */
    public record Inputs(int layer, boolean exposed, boolean served, boolean aloft,
                         double multiplier, boolean inSafeZone) {}

    /** The climb per minute; zero when not exposed. */
    public static double ratePerMinute(Numbers n, Inputs in) {
        if (!in.exposed()) return 0.0;
        double mult = in.aloft() ? n.aloftFactor() : 1.0;
        return rateAt(n.rates(), in.layer()) * in.multiplier() * mult;
    }

    /** One reading later, full recovery. */
    public static double next(Numbers n, double dose, Inputs in, double seconds) {
        return next(n, dose, in, seconds, 1.0);
    }

    /**
     * The dose after the given seconds: served air lowers it, scaled by
     * recovery; a safe zone lowers it at its own pace; otherwise it climbs.
     * The result is clamped to 0..{@link #MAX}.
     */
    public static double next(Numbers n, double dose, Inputs in, double seconds, double recovery) {
        // For example, a rate of 6 per minute over 10 seconds adds 1.
        double minutes = seconds / 60;
        double after;
        // Served air takes precedence over a safe zone. A negative recovery is treated as 0, which
        // holds the dose rather than raising it.
        if (in.served()) after = dose - n.fallServed() * Math.max(0.0, recovery) * minutes;
        else if (in.inSafeZone()) after = dose - n.fallSafe() * minutes;
        else after = dose + ratePerMinute(n, in) * minutes;
        return Math.max(0.0, Math.min(MAX, after));
    }

    /** The login grace window has not yet elapsed. */
    public static boolean inGrace(long nowMillis, long graceUntil) {
        return nowMillis < graceUntil;
    }

    /**
     * The login grace rule applied to a freshly computed dose: a reading
     * taken during grace may only lower the dose, never raise it. Outside
     * grace the computed dose stands as-is.
     */
    public static double graced(double current, double computed, boolean inGrace) {
        // Inside grace, 30 then a computed 45 stays at 30, while a computed 20 becomes 20.
        return inGrace ? Math.min(current, computed) : computed;
    }

    /** Whether a reading spends filter time: only when exposed, using a filter, and outside grace. */
    public static boolean burnsFilter(boolean exposed, boolean usesFilter, boolean grace) {
        return exposed && usesFilter && !grace;
    }

    /**
     * How many thresholds this dose has reached: 0 for none, up to
     * {@code thresholds.length} for all.
     */
    public static int tagIndex(Numbers n, double dose) {
        int i = 0;
        for (int t = 0; t < n.thresholds().length; t++) {
            // The thresholds rise, so the last match wins. With [40, 70, 90], a dose of 75 gives
            // 2.
            if (dose >= n.thresholds()[t]) i = t + 1;
        }
        return i;
    }

    /**
     * Whole minutes until the dose reaches the limit: the filtered rate while
     * filter time lasts, then the bare rate; capped at {@link #MINUTES_CAP}.
     */
    public static int minutesLeft(Numbers n, double dose,
                                  double filtered, double bare, double minutesLeft) {
        // An infinite result floors to infinity and then caps at 999.
        return (int) Math.min(MINUTES_CAP, Math.floor(untilLimit(n, dose, filtered, bare, minutesLeft)));
    }

    /** Whole seconds until the limit, capped at {@link #MINUTES_CAP} minutes. */
    public static int secondsLeft(Numbers n, double dose,
                                  double filtered, double bare, double minutesLeft) {
        double seconds = untilLimit(n, dose, filtered, bare, minutesLeft) * 60;
        return (int) Math.min(MINUTES_CAP * 60, Math.floor(seconds));
    }

    /** Minutes until the limit; infinite when nothing climbs. */
    private static double untilLimit(Numbers n, double dose,
                                     double filtered, double bare, double minutesLeft) {
        double gap = n.limit() - dose;
        if (gap <= 0) return 0;
        // This is the dose gained while filter time lasts.
        double inAccount = filtered * minutesLeft;
        // the filter time alone covers the gap
        if (filtered > 0 && gap <= inAccount) return gap / filtered;
        if (bare <= 0) return Double.POSITIVE_INFINITY;
        // all filter time, then the rest at the bare rate
        return minutesLeft + (gap - Math.max(0.0, inAccount)) / bare;
    }

    /**
     * How much of the budget from zero dose is already spent, in thirds
     * (0 to 3); 0 when the budget is empty or at the cap.
     */
    public static int thirdsSpent(Numbers n, double dose, double filtered,
                                  double bare, double minutesLeft) {
        // This is the whole budget measured from zero dose. A budget of 30 with 12 left gives
        // floor(18 × 3 / 30) = 1.
        int budget = minutesLeft(n, 0, filtered, bare, minutesLeft);
        // A capped budget cannot be compared meaningfully, so it reports 0.
        if (budget <= 0 || budget >= MINUTES_CAP) return 0;
        int left = minutesLeft(n, dose, filtered, bare, minutesLeft);
        return Math.max(0, Math.min(MOST_THRESHOLDS,
                (int) Math.floor((budget - left) * MOST_THRESHOLDS / (double) budget)));
    }

    /**
     * Served and leaking air count as clean; an unknown answer counts as
     * clean only during login grace.
     */
    public static boolean breathesClean(CleanAir.Answer answer, long now, long loginGraceUntil) {
        // && binds tighter than ||, so only UNKNOWN depends on grace.
        return answer == CleanAir.Answer.SERVED
                || answer == CleanAir.Answer.LEAKING
                || answer == CleanAir.Answer.UNKNOWN && inGrace(now, loginGraceUntil);
    }

    /** The dose plus an amount, clamped to 0..{@link #MAX}, unless exempt. */
    public static double added(double current, double amount, boolean exempt) {
        return exempt ? current : Math.max(0.0, Math.min(MAX, current + amount));
    }

    /** Raises the dose to at least the floor (capped at {@link #MAX}), unless exempt. */
    public static double atLeast(double current, double floor, boolean exempt) {
        return exempt ? current : Math.max(current, Math.min(MAX, floor));
    }
}
