package net.lordedex.server;

import java.util.Arrays;
import java.util.UUID;

/**
 * Open-addressed, linear-probe table of timestamps keyed by {@code (box, who)}.
 * Entries older than {@code keep} are dropped whenever the table is rebuilt.
 */
public final class DriftTable {

    /** Sentinel for an empty slot; also what {@link #get} returns for one. */
    public static final long NONE = Long.MIN_VALUE;

    /**
     * Initial and minimum slot count. It must be a power of two because probing masks with length
     * - 1.
     */
    private static final int FIRST = 1024;

    private long[] boxHigh, boxLow, whoHigh, whoLow;
    private long[] at;
    private int size;
    private final long keep;

    public DriftTable(long keep) {
        this.keep = keep;
        allocate(FIRST);
    }

    /** Number of entries currently held. */
    public int size() {
        return size;
    }

    /** Number of slots in the table. */
    public int capacity() {
        return at.length;
    }

    /** The stamp recorded for this pair, or {@link #NONE}. */
    public long get(UUID box, UUID who) {
        return get(high(box), low(box), high(who), low(who));
    }

    long get(long bh, long bl, long wh, long wl) {
        // This mask works only because the length is always a power of two: FIRST, doubled or
        // halved.
        int mask = at.length - 1;
        int i = hash(bh, bl, wh, wl) & mask;
        while (true) {
            long t = at[i];
            // An empty slot ends the probe. Entries are only removed by a rebuild, so no
            // tombstones are needed.
            if (t == NONE) return NONE;
            if (boxHigh[i] == bh && boxLow[i] == bl && whoHigh[i] == wh && whoLow[i] == wl) return t;
            i = (i + 1) & mask;
        }
    }

    public void put(UUID box, UUID who, long when, long now) {
        put(high(box), low(box), high(who), low(who), when, now);
    }

    void put(long bh, long bl, long wh, long wl, long when, long now) {
        // NONE marks empty slots, so it cannot be stored as a stamp. Such a put is ignored.
        if (when == NONE) return;
        // Keeps the table at most half full, so every probe meets an empty slot and terminates.
        // This is also where stale entries are dropped.
        if ((size + 1) * 2 > at.length) rebuild(now);
        insert(bh, bl, wh, wl, when);
    }

    /** Drop every entry older than {@code keep}, reclaiming table slots. */
    public void prune(long now) {
        rebuild(now);
    }

    private void insert(long bh, long bl, long wh, long wl, long when) {
        int mask = at.length - 1;
        int i = hash(bh, bl, wh, wl) & mask;
        while (true) {
            if (at[i] == NONE) {
                boxHigh[i] = bh; boxLow[i] = bl; whoHigh[i] = wh; whoLow[i] = wl;
                at[i] = when; size++;
                return;
            }
            if (boxHigh[i] == bh && boxLow[i] == bl && whoHigh[i] == wh && whoLow[i] == wl) {
                // A repeated key keeps the later stamp, so a put never moves a stamp backwards.
                at[i] = Math.max(at[i], when);
                return;
            }
            i = (i + 1) & mask;
        }
    }

    public void forEach(RowSink sink) {
        for (int i = 0; i < at.length; i++) {
            if (at[i] != NONE) sink.row(boxHigh[i], boxLow[i], whoHigh[i], whoLow[i], at[i]);
        }
    }

    /**
     * Sizes the new table by the number of live entries, growing or shrinking
     * (never below the initial size), and reinserts only the live ones.
     */
    private void rebuild(long now) {
        // The old arrays are held here because allocate replaces the fields. The live entries are
        // copied from these.
        long[] bh = boxHigh, bl = boxLow, wh = whoHigh, wl = whoLow, t = at;
        int live = 0;
        for (long tt : t) if (tt != NONE && now - tt <= keep) live++;
        // Grow until live + 1 is at most 40% of the slots, then shrink while below 1/8, never
        // under FIRST. For example, 600 live in 1024 slots gives 2048, and 10 live in 4096 slots
        // gives 1024.
        int slots = t.length;
        while ((live + 1) * 5 > slots * 2) slots <<= 1;
        while (slots > FIRST && (live + 1) * 8 < slots) slots >>= 1;
        allocate(slots);
        for (int i = 0; i < t.length; i++) {
            long when = t[i];
            // An entry exactly keep old survives; only older ones are dropped.
            if (when == NONE || now - when > keep) continue;
            insert(bh[i], bl[i], wh[i], wl[i], when);
        }
    }

    private void allocate(int slots) {
        boxHigh = new long[slots];
        boxLow = new long[slots];
        whoHigh = new long[slots];
        whoLow = new long[slots];
        at = new long[slots];
        Arrays.fill(at, NONE);
        size = 0;
    }

    private static int hash(long bh, long bl, long wh, long wl) {
        long h = bh * -7046029254386353131L ^ bl;
        h = (h ^ wh) * -4417276706812531889L ^ wl;
        h ^= h >>> 29;
        h *= -4658895280553007687L;
        return (int) (h ^ (h >>> 32));
    }

    private static long high(UUID u) {
        return u.getMostSignificantBits();
    }

    private static long low(UUID u) {
        return u.getLeastSignificantBits();
    }

    @FunctionalInterface
    public interface RowSink {
        void row(long boxHigh, long boxLow, long whoHigh, long whoLow, long when);
    }
}
