package net.lordedex.law;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.lordedex.watch.Deed;

/**
 * A judged pair's record of deeds, read off the stored rows. Rows that
 * cannot be read are skipped.
 */
public final class Provocation {

    /** Deeds kept on one record before the oldest scrolls off. */
    public static final int KEPT = 64;

    private Provocation() {
    }

    /** The start of the ten-minute window before a kill, in seconds. */
    public static long fromSeconds(long killedAt) {
        // Ten minutes is 600000 ms, clamped at zero and then truncated to seconds. For example, a
        // kill at 900000 gives 300.
        return Math.max(0L, killedAt - 600000L) / 1000L;
    }

    /** Kills as the record keeps them, in seconds. */
    public static long toSeconds(long killedAt) {
        return Math.max(0L, killedAt) / 1000L;
    }

    /**
     * Only the newest {@link #KEPT} deeds are kept, so the record does
     * not grow without end.
     */
    public static List<String> kept(List<String> rows) {
        int from = Math.max(0, rows.size() - KEPT);
        // This is a copy, so the caller's list is untouched. With 100 rows, rows 36 to 99 are
        // returned.
        return new ArrayList<>(rows.subList(from, rows.size()));
    }

    /**
     * The record as a tally: every readable row adds its count (at least
     * one) to its offence. Rows that do not read fall away.
     */
    public static Map<OffenceKind, Integer> tally(List<String> rows) {
        Map<OffenceKind, Integer> acts = new EnumMap<>(OffenceKind.class);
        for (String row : rows) {
            Deed deed = Deed.read(row);
            if (deed != null) {
                // A zero or negative amount still counts as one.
                acts.merge(deed.kind(), Math.max(1, deed.amount()), Integer::sum);
            }
        }
        return acts;
    }
}
