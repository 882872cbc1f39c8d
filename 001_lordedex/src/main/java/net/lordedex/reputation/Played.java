package net.lordedex.reputation;

import java.util.Iterator;
import java.util.Map;

/**
 * Time played, kept in days.
 *
 * <p>Seconds are credited to the day they were played on, and days older than
 * {@link #KEPT_DAYS} are dropped.</p>
 */
public final class Played {

    /** How many days back are kept. */
    public static final int KEPT_DAYS = 14;

    public static final long DAY_MILLIS = 86_400_000L;

    private Played() {}

    public static long day(long epochMilli) {
        // floorDiv puts times before the epoch on the earlier day. For example, -1 ms is day -1,
        // not day 0.
        return Math.floorDiv(epochMilli, DAY_MILLIS);
    }

    /** Credit a session to the day it happened, and drop what is too old to keep. */
    public static void add(Map<Long, Long> byDay, long now, long seconds) {
        // Zero or negative seconds are ignored, and then nothing is pruned either.
        if (seconds <= 0) return;
        long today = day(now);
        byDay.merge(today, seconds, Long::sum);
        // With today as day 100, day 86 and earlier go, keeping days 87 to 100: fourteen days.
        byDay.entrySet().removeIf(d -> d.getKey() <= today - KEPT_DAYS);
    }

    /**
     * The seconds played in the last {@code days} days, counting today.
     * The span is clamped to between one day and {@link #KEPT_DAYS}.
     */
    public static long within(Map<Long, Long> byDay, long now, int days) {
        long today = day(now);
        // With days=7 and today as day 100, days 94 to 100 are counted. A span of zero or less
        // counts only today, and more than 14 counts 14.
        long earliest = today - Math.max(1, Math.min(days, KEPT_DAYS)) + 1;
        long total = 0;
        for (Map.Entry<Long, Long> day : byDay.entrySet()) {
            if (day.getKey() >= earliest && day.getKey() <= today) total += day.getValue();
        }
        return total;
    }
}
