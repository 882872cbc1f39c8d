package net.lordedex.api;

/**
 * One seep's account for one settled week.
 *
 * @param weekStart  the week's opening, in milliseconds
 * @param drawnMb    what the seep gave this week, in millibuckets
 * @param drySeconds seconds the seep sat dry
 * @param fullSeconds seconds the seep sat full
 * @param weeklyCap  the weekly cap for this week, or 0 when not given
 */
public record SeepWeek(long weekStart, long drawnMb, long drySeconds, long fullSeconds, int weeklyCap) {

    public static final long HOUR_SECONDS = 3_600L;

    /** a week without a weekly cap */
    public SeepWeek(long weekStart, long drawnMb, long drySeconds, long fullSeconds) {
        // weeklyCap 0 means no cap was given.
        this(weekStart, drawnMb, drySeconds, fullSeconds, 0);
    }

    public long drawnBuckets() {
        // Integer division drops the rest, so 1999 mb is 1 bucket.
        return drawnMb / 1000L;
    }

    public long dryHours() {
        // Partial hours are dropped, so 7199 seconds is 1 hour.
        return drySeconds / HOUR_SECONDS;
    }

    public long fullHours() {
        return fullSeconds / HOUR_SECONDS;
    }
}
