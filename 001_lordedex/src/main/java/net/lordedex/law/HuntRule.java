package net.lordedex.law;

/**
 * The pure arithmetic of the hunt.
 */
public final class HuntRule {

    /** How long after the last catch a fleeing runner may be caught again: six hours. */
    public static final long FLIGHT_CATCH_MILLIS = 6 * 60 * 60_000L;

    private HuntRule() {}

    /**
     * Whether the open hunt ends at this reading: the reader is a seat
     * that is not kin, or the creditor, and the reading is later than the
     * mark.
     */
    public static boolean ends(boolean seat, boolean kin, boolean creditor,
                               long readingAt, long markAt) {
        // && binds before ||, so this reads as (seat and not kin) or creditor. A creditor ends the
        // hunt even when kin. A reading at the mark's exact moment does not end it.
        return (seat && !kin || creditor) && readingAt > markAt;
    }

    /**
     * Whether the pool goes to this side: never to kin, otherwise to a
     * seat or the creditor.
     */
    public static boolean poolTo(boolean seat, boolean kin, boolean creditor) {
        // Unlike ends, kin here shuts out the creditor too.
        return !kin && (seat || creditor);
    }

    /**
     * Whether a hunt is lawful: the mark is hot, the offender is fleeing,
     * or they owe and the hunter is a seat that is not kin, or the creditor.
     */
    public static boolean lawful(boolean hot, boolean fleeing, boolean owes,
                                 boolean seat, boolean kin, boolean creditor) {
        // A hot mark or a fleeing offender makes the hunt lawful whoever the hunter is. Only a
        // debt depends on the hunter.
        return hot || fleeing || owes && (seat && !kin || creditor);
    }

    /**
     * Whether the pool is brought home: nobody here, and away at least
     * {@code returnMillis}.
     */
    public static boolean poolGoesHome(boolean here, long awayMillis, long returnMillis) {
        // Being away exactly returnMillis is enough.
        return !here && awayMillis >= returnMillis;
    }

    /**
     * Whether a body past the wall is fleeing: they owe, they have been
     * noticed, and they have owed at least the grace.
     */
    public static boolean fleeing(boolean pastTheWall, boolean owes,
                                  long owingSeconds, long graceSeconds, boolean noticed) {
        return pastTheWall && owes && noticed && owingSeconds >= graceSeconds;
    }

    /**
     * Whether a runner may be caught again: never caught before, or the
     * last catch was at least {@link #FLIGHT_CATCH_MILLIS} ago.
     */
    public static boolean flightCatchDue(long lastCaught, long now) {
        // A lastCaught of zero or less reads as never caught.
        return lastCaught <= 0L || now - lastCaught >= FLIGHT_CATCH_MILLIS;
    }

    /** Whether a trail last seen at {@code at} may still be kept: thirty days. */
    public static boolean kept(long at, long now) {
        // Exactly thirty days is still kept, as is an at later than now.
        return now - at <= 30L * 24 * 60 * 60_000L;
    }
}
