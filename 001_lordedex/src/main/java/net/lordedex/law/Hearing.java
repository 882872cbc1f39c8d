package net.lordedex.law;

/**
 * When a hearing closes, and what a heard case has earned.
 */
public final class Hearing {

    /** The length of a hearing: one day. */
    public static final long HEARING_MILLIS = 24 * 60L * 60_000L;

    /** The room a summons is given from filing: six days. See {@link #latestEnd}. */
    public static final long LAPSE_MILLIS = 6 * 24 * 60L * 60_000L;

    private Hearing() {}

    /**
     * The latest moment a hearing may close: the lapse room from filing,
     * less one hearing day.
     */
    public static long latestEnd(long filedAt) {
        // With a six-day lapse and a one-day hearing, the latest close is five days after filing.
        return filedAt + LAPSE_MILLIS - HEARING_MILLIS;
    }

    /**
     * The moment a hearing closes: {@link #HEARING_MILLIS} after the
     * defendant was reached (never counted from before filing), capped at
     * {@link #latestEnd}; the cap alone when {@code reachedAt} is not set.
     */
    public static long endsAt(long filedAt, long reachedAt) {
        long cap = latestEnd(filedAt);
        // A reachedAt of zero or less means the defendant was not reached.
        if (reachedAt <= 0L) return cap;
        // A reach before filing counts from filing. Reached two days after filing, the hearing
        // closes at day three; reached at day five, it is capped at day five.
        return Math.min(cap, Math.max(filedAt, reachedAt) + HEARING_MILLIS);
    }

    /** What a heard case has earned. */
    public enum Finding { WAIT, GUILTY, NOT_GUILTY }

    /** A hearing with no abstentions, outside an assembly. */
    public static Finding ripe(int answered, int eligible, int quorum,
                               int guilty, int notGuilty, long now, long hearingEndsAt) {
        return ripe(answered, eligible, quorum, guilty, notGuilty, now, hearingEndsAt, 0, false);
    }

    /**
     * What a heard case has earned. Abstentions lower the count of voters
     * and the floor, which then stays at two where the count allows. Short
     * of everyone counted answering, the hearing must have closed with a
     * {@link Parliament#quorum quorum} answered. A guilty majority convicts
     * once the hearing has closed; a tie in an assembly waits; anything
     * else acquits.
     */
    public static Finding ripe(int answered, int eligible, int quorum,
                               int guilty, int notGuilty, long now, long hearingEndsAt,
                               int abstained, boolean assembly) {
        int counted = Math.max(0, eligible - Math.max(0, abstained));
        // Quorum 5 with 6 eligible and 3 abstaining gives 3 counted and a floor of min(5, max(2,
        // 3)) = 3. With no abstentions, the quorum stands as given.
        int faultlessQuorum = abstained > 0 ? Math.min(quorum, Math.max(2, counted)) : quorum;
        if (answered < faultlessQuorum) return Finding.WAIT;
        boolean closed = now >= hearingEndsAt;
        boolean exhausted = answered >= counted;
        // Unless every counted voter has answered, wait for both the close and a quorum of the
        // counted.
        if (!exhausted && !(closed && answered >= Parliament.quorum(counted, faultlessQuorum))) {
            return Finding.WAIT;
        }
        // A guilty majority waits for the close even when every vote is in. An acquittal needs no
        // close once the count is exhausted.
        if (guilty > notGuilty) return closed ? Finding.GUILTY : Finding.WAIT;
        // Outside an assembly, a tie acquits.
        if (assembly && guilty == notGuilty) return Finding.WAIT;
        return Finding.NOT_GUILTY;
    }

    /**
     * The floor an assembly stands on: at least two, or {@code assemblyMin}
     * if higher, and otherwise {@code minVoters} capped by the pool.
     */
    public static int assemblyFloor(int minVoters, int pool, int assemblyMin) {
        // minVoters 7, pool 4 and assemblyMin 3 give max(3, min(7, 4)) = 4.
        int hearingMin = Math.max(2, assemblyMin);
        return Math.max(hearingMin, Math.min(minVoters, pool));
    }
}
