package net.lordedex.api;

/**
 * An account's play as a host counts it: the total, the recent share, and
 * when it was first seen (0 when unknown).
 */
public record PlayTime(long totalSeconds, long recentSeconds, long firstSeen) {
    /** Nobody's play: the answer for a player with no count. */
    public static final PlayTime NONE = new PlayTime(0L, 0L, 0L);

    /**
     * True once the account has played at least `freshSeconds` in total and was
     * first seen at least `freshMillis` before `now`; an account with no first
     * sighting passes the second test.
     */
    public boolean seasoned(long now, long freshSeconds, long freshMillis) {
        // A firstSeen of 0 or less skips the age test. With now 10000, firstSeen 4000 and
        // freshMillis 6000, the age test passes, since 6000 >= 6000.
        return totalSeconds >= freshSeconds && (firstSeen <= 0L || now - firstSeen >= freshMillis);
    }
}
