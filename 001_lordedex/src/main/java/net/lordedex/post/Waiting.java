package net.lordedex.post;

/**
 * What a player's waiting notices add up to, and which message key sums them up. A notice whose
 * deadline is an hour away or less counts as urgent.
 */
public final class Waiting {

    /**
     * A deadline this close or closer, in milliseconds, makes a notice urgent (one hour).
     */
    public static final long URGENT_MILLIS = 60L * 60L * 1000L;

    /** Nothing is waiting. */
    public static final String NOTHING = Link.NONE;

    /** Notices are waiting, none urgent. */
    public static final String KEY_PLAIN = "polis.chat.digest";

    /** At least one urgent notice is waiting. */
    public static final String KEY_URGENT = "polis.chat.digest_urgent";

    /** A deadline in the future is waiting. */
    public static final String KEY_DUE = "polis.chat.digest_due";

    /** {@link #KEY_PLAIN} for an away recipient. */
    public static final String AWAY_PLAIN = "polis.chat.digest_away";

    /** {@link #KEY_URGENT} for an away recipient. */
    public static final String AWAY_URGENT = "polis.chat.digest_urgent_away";

    /** {@link #KEY_DUE} for an away recipient. */
    public static final String AWAY_DUE = "polis.chat.digest_due_away";

    /** The time deadlines are measured against. */
    private final long now;

    /** How many notices were added. */
    private int count;

    /** How many of them are urgent. */
    private int urgent;

    /** The nearest deadline still in the future, zero when there is none. */
    private long nearest;

    /**
     * @param now the current time in milliseconds, deadlines are measured against this
     */
    public Waiting(long now) {
        this.now = now;
    }

    /**
     * Adds one notice, counting it as urgent when asked.
     */
    public void add(boolean urgent) {
        this.count++;
        if (urgent) this.urgent++;
    }

    /**
     * Adds one notice that carries a deadline.
     *
     * @param deadline the deadline carried by the notice, zero or less if there was none
     */
    public void due(long deadline) {
        // Without a deadline the notice is plain: never urgent and never the nearest.
        if (deadline <= 0L) {
            this.add(false);
            return;
        }
        // a deadline an hour or less from now, or already passed, makes the notice urgent
        this.add(deadline - this.now <= URGENT_MILLIS);
        // A deadline already passed counts as urgent but is never kept as nearest, so nearest
        // stays zero or in the future.
        if (deadline > this.now && (this.nearest == 0L || deadline < this.nearest)) this.nearest = deadline;
    }

    /**
     * @return how many notices were added
     */
    public int count() {
        return this.count;
    }

    /**
     * @return how many of them are urgent
     */
    public int urgent() {
        return this.urgent;
    }

    /**
     * @return the nearest future deadline, zero when there is none
     */
    public long nearest() {
        return this.nearest;
    }

    /**
     * @return the minutes between now and the nearest deadline, rounded up and at least one, zero when
     *         there is no deadline
     */
    public long minutesToNearest() {
        if (this.nearest <= 0L) return 0L;
        // Rounded up. 90000 ms gives (90000 + 59999) / 60000 = 2, and 60000 ms gives 1.
        return Math.max(1L, (this.nearest - this.now + 59999L) / 60000L);
    }

    /**
     * @return the message key for an online recipient, {@link #NOTHING} when nothing is waiting
     */
    public String key() {
        if (this.count <= 0) return NOTHING;
        // A future deadline wins over urgency. The urgent count only decides the key when no
        // deadline lies ahead.
        if (this.nearest > 0L) return KEY_DUE;
        return this.urgent > 0 ? KEY_URGENT : KEY_PLAIN;
    }

    /**
     * @return the message key for an away recipient, {@link #NOTHING} when nothing is waiting
     */
    public String awayKey() {
        // Derived from key(), so the away choice always matches the online one. Nothing waiting
        // falls to the default.
        return switch (this.key()) {
            case KEY_DUE -> AWAY_DUE;
            case KEY_URGENT -> AWAY_URGENT;
            case KEY_PLAIN -> AWAY_PLAIN;
            default -> NOTHING;
        };
    }
}
