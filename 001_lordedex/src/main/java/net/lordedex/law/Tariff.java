package net.lordedex.law;

/**
 * Marks into sentencing, on a sliding scale rather than a cliff.
 *
 * <ul>
 *   <li>A fine from the first mark, and it compounds with the record:
 *       a carrier of priors pays {@code (1 + priors)} times more.
 *   <li>A ban from {@link #BAN_THRESHOLD} marks, or from two priors,
 *       and longer the heavier the record, up to {@link #MAX_BAN_MINUTES}.
 *   <li>From {@link #PERMANENT_PRIORS} priors, or {@link #PERMANENT_MARKS}
 *       marks on one case, a ban may be permanent.
 * </ul>
 */
public final class Tariff {

    /** Coppers charged per mark of the case, times the record. */
    public static final int COIN_PER_MARK = 8;

    /** A guilty inhabitant with at least this large a case is banned. */
    public static final int BAN_THRESHOLD = 40;

    /** Banned minutes per mark, times the record. */
    public static final int MINUTES_PER_MARK = 3;

    /** The longest ban the court hands down: a week. */
    public static final int MAX_BAN_MINUTES = 7 * 24 * 60;

    /** Priors at which the ban may be permanent. */
    public static final int PERMANENT_PRIORS = 4;

    /** A case this large may be permanent however clean the record. */
    public static final int PERMANENT_MARKS = 200;

    /** How long a carried mark stays on the record: thirty days. */
    public static final long RECORD_MILLIS = 30L * 24 * 60 * 60 * 1000;

    /** {@link #RECORD_MILLIS} in whole days, for the text that speaks it. */
    public static int recordDays() {
        return (int) (RECORD_MILLIS / (24L * 60 * 60 * 1000));
    }

    private Tariff() {
    }

    /** Marks in a fine of this size. */
    public static int marksForDebt(int owed) {
        // Rounds down. 20 owed is 2 marks, and the spare 4 coppers are dropped.
        return Math.max(0, owed) / COIN_PER_MARK;
    }

    /** The sentence for a guilty verdict. */
    public record Sentence(int marks, int priors, int fine, int banMinutes,
                           boolean permanentEligible) {

        /** Whether the court handed down a ban. */
        public boolean bans() {
            return banMinutes > 0;
        }
    }

    /** The sentence for a case of this size against this record. */
    public static Sentence of(int marks, int priors) {
        int weight = Math.max(0, marks);
        int record = Math.max(0, priors);
        // For example, 10 marks with 2 priors is 10 × 8 × 3 = 240.
        int fine = weight * COIN_PER_MARK * (1 + record);
        int banMinutes = 0;
        // Two priors ban even a one-mark case: 1 × 3 × 3 = 9 minutes. Zero marks still give 0
        // minutes, so bans() stays false.
        if (weight >= BAN_THRESHOLD || record >= 2) {
            // 40 marks on a clean record is 120 minutes. The cap is 10080, one week.
            banMinutes = Math.min(MAX_BAN_MINUTES,
                    weight * MINUTES_PER_MARK * (1 + record));
        }
        // This only flags eligibility. banMinutes stays capped regardless.
        boolean permanent = record >= PERMANENT_PRIORS || weight >= PERMANENT_MARKS;
        return new Sentence(weight, record, fine, banMinutes, permanent);
    }
}
