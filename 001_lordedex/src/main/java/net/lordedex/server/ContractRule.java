/*
 * Pure time rules for contracts. They pick when a contract's clock starts and when an announcement
 * counts as heard, check silence and freshness windows, and decide whether counts are being kept.
 * Every time is in milliseconds, and zero or less means unset.
 */
package net.lordedex.server;

public final class ContractRule {

    public static final long RAN_A_WHILE_MILLIS = 24L * 60 * 60 * 1000;

    private ContractRule() {}

    public static long clockStart(long reachedAt, long lastSeenAt, long now) {
        // A reached time in the future is clamped to now.
        if (reachedAt > 0) return Math.min(reachedAt, now);
        // A last-seen time in the future is ignored and yields 0.
        if (lastSeenAt > 0 && now >= lastSeenAt) return lastSeenAt;
        return 0L;
    }

    public static long heard(long announcedAt, long firstSeenAt, long windowMax, long now) {
        if (announcedAt <= 0) return 0L;
        if (firstSeenAt >= announcedAt) return firstSeenAt;
        // With announcedAt 1000 and windowMax 500, now 1400 gives 0 (still waiting), and now 1600
        // gives 1500.
        return now - announcedAt < windowMax ? 0L : announcedAt + windowMax;
    }

    public static boolean silentLongEnough(long permittedAt, long windowMin, long now) {
        return permittedAt > 0 && now - permittedAt >= windowMin;
    }

    public static boolean fresh(long observedAt, long maxAgeMin, long now) {
        return observedAt > 0 && now - observedAt < maxAgeMin;
    }

    public static boolean keepingCounts(boolean armsLength, boolean moved, long ranMillis) {
        // Counts are kept only at arm's length, and then only after a move or after one day of
        // running.
        return armsLength && (moved || ranMillis >= RAN_A_WHILE_MILLIS);
    }
}
