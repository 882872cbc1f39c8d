package net.lordedex.server;

/**
 * Timing rules for a periodic sweep, free of any game state.
 */
final class CacheSeason {

    private CacheSeason() {
    }

    /**
     * Whether a sweep is due: true when none has run yet, or when a whole season has passed since the last one.
     */
    static boolean ran(Long lastSweepAt, long now, long seasonMillis) {
        // A null means no sweep has run yet. An exact full season already counts as due.
        return lastSweepAt == null || now - lastSweepAt >= seasonMillis;
    }

    /**
     * The season in whole hours, rounded up and never less than one.
     */
    static long hoursOf(long seasonMillis) {
        // Rounds up: 3,600,001 ms gives 2 hours, and zero gives 1.
        return Math.max(1L, (seasonMillis + 3_599_999L) / 3_600_000L);
    }
}
