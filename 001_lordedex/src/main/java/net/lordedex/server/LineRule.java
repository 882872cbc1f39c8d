package net.lordedex.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Pure arithmetic for the oil line: per-week ledgers of oil carried out, settlement
 * of oil brought home against them, and conversion into whole buckets.
 */
public final class LineRule {

    private LineRule() {}

    /** One bucket in millibuckets. */
    public static final long BUCKET_MB = 1_000L;
    /** Number of weeks a ledger keeps; index 0 is the current week. */
    public static final int HANDED_WEEKS = 4;

    /** An empty ledger. */
    public static long[] none() {
        return new long[HANDED_WEEKS];
    }

    /** A copy of a saved ledger normalised to {@link #HANDED_WEEKS} entries. */
    public static long[] weeks(long[] saved) {
        long[] book = none();
        // Longer saved arrays are truncated and shorter ones zero-padded. Null gives an empty
        // ledger. The result is always a fresh array.
        if (saved != null) System.arraycopy(saved, 0, book, 0, Math.min(saved.length, HANDED_WEEKS));
        return book;
    }

    /** Adds oil carried out to the current week. */
    public static long[] carriedOut(long[] saved, long mb) {
        long[] book = weeks(saved);
        if (mb > 0L) book[0] += mb;
        return book;
    }

    /** Total millibuckets still owed across all weeks. */
    public static long owed(long[] book) {
        long sum = 0L;
        // Negative weeks count as nothing owed.
        if (book != null) for (long w : book) sum += Math.max(0L, w);
        return sum;
    }

    /**
     * Pays {@code mb} off the ledgers in order, oldest week first within each ledger.
     * Returns what is left over.
     */
    public static long spend(List<long[]> books, long mb) {
        long need = Math.max(0L, mb);
        for (long[] book : books) {
            // Walks from the last index, which is the oldest week, to 0. For example,
            // {500,0,0,300} paying 600 becomes {200,0,0,0}.
            for (int week = book.length - 1; week >= 0 && need > 0L; week--) {
                // Negative entries are skipped and left unchanged.
                long take = Math.min(Math.max(0L, book[week]), need);
                book[week] -= take;
                need -= take;
            }
            // The next ledger is touched only once this one is exhausted.
            if (need <= 0L) break;
        }
        return need;
    }

    /**
     * Returned oil pays off the ledgers first and any excess is dropped; gained oil
     * pays off what remains. Returns the gained oil left after settlement.
     */
    public static long settle(List<long[]> books, long arrivedMb, long baggedMb) {
        // Whatever arrived oil is left over is discarded.
        spend(books, arrivedMb);
        return spend(books, baggedMb);
    }

    /** The owner first, followed by the other distinct non-null party members. */
    public static List<UUID> order(UUID owner, List<UUID> party) {
        List<UUID> out = new ArrayList<>();
        if (owner != null) out.add(owner);
        // Repeats of the owner and duplicate members are skipped, so no ledger is paid twice.
        if (party != null) for (UUID m : party) if (m != null && !out.contains(m)) out.add(m);
        return out;
    }

    /**
     * Splits spare plus settled millibuckets into whole buckets and the new spare.
     * Output: {@code {buckets, newSpare}}.
     */
    public static long[] buckets(long spare, long settled) {
        long whole = Math.max(0L, spare) + Math.max(0L, settled);
        return new long[]{whole / BUCKET_MB, whole % BUCKET_MB};
    }

    /** Ages the ledger by one week; the oldest week drops off. */
    public static long[] turn(long[] saved) {
        long[] book = weeks(saved);
        // Overlapping copy behaves as if through a temporary array: weeks 0–2 move to 1–3 and week
        // 3 is lost.
        System.arraycopy(book, 0, book, 1, book.length - 1);
        book[0] = 0L;
        return book;
    }
}
