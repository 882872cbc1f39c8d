package net.lordedex.server;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lordedex.api.WellLog;

/**
 * The mechanical rules of the wells: how a log is counted, how many names it may show, how a time
 * is written, and which deliveries are new.
 */
public final class WellLogRule {

    /** How many names a log may show before the overflow is counted instead. */
    public static final int NAMES_MOST = 8;

    /** How many recent serials {@link #fresh} remembers. */
    static final int SERIALS_KEPT = 256;

    /**
     * Locale.ROOT and UTC make the stamp the same on any server.
     */
    private static final DateTimeFormatter STAMP
            = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT).withZone(ZoneOffset.UTC);

    private WellLogRule() {}

    /**
     * A log's lines counted per kind, in {@link WellLog#KINDS} order.
     *
     * @param log the log to inventory.
     * @return one count per kind, indexed by its place in {@link WellLog#KINDS}.
     */
    public static int[] counts(WellLog log) {
        // Lines of an unknown kind are not counted; each line counts at least once.
        int[] counts = new int[WellLog.KINDS.size()];
        for (WellLog.Line line : log.lines()) {
            int kind = WellLog.KINDS.indexOf(line.kind());
            // A line with a count of zero or less still counts as 1.
            if (kind >= 0) counts[kind] += Math.max(1, line.count());
        }
        return counts;
    }

    /**
     * The names on a log: every actor, and what was killed on kill lines.
     *
     * @param log the log to read.
     * @return every name the log's lines carry, in order and without repetition.
     */
    public static List<String> names(WellLog log) {
        Set<String> names = new LinkedHashSet<>();
        for (WellLog.Line line : log.lines()) {
            // A LinkedHashSet keeps first-seen order and drops repeated names; blank names are
            // skipped.
            if (!line.actor().isBlank()) names.add(line.actor());
            if ("killed".equals(line.kind()) && !line.what().isBlank()) names.add(line.what());
        }
        return new ArrayList<>(names);
    }

    /**
     * The names a receipt shows, capped at {@link #NAMES_MOST}.
     *
     * @param names the log's names, as returned by {@link #names}.
     * @return those names joined, cut to {@link #NAMES_MOST} with a count of the remainder.
     */
    public static String named(List<String> names) {
        if (names.size() <= NAMES_MOST) return String.join(", ", names);
        // With 10 names, the first 8 are shown followed by " +2".
        return String.join(", ", names.subList(0, NAMES_MOST)) + " +" + (names.size() - NAMES_MOST);
    }

    /**
     * A timestamp, minute precision, in UTC.
     *
     * @param at a time in epoch milliseconds.
     * @return that time written as {@code yyyy-MM-dd HH:mm UTC}.
     */
    public static String stamp(long at) {
        // For example, stamp(0) gives "1970-01-01 00:00 UTC".
        return STAMP.format(java.time.Instant.ofEpochMilli(at)) + " UTC";
    }

    /**
     * Whether a delivery is new, recording its serial when it is. New serials are remembered,
     * dropping the oldest beyond {@link #SERIALS_KEPT}.
     *
     * @param seen the recent serials, oldest first, kept across deliveries.
     * @param serial the delivered serial, or zero.
     * @return true when the serial is zero or has not been seen.
     */
    public static boolean fresh(List<Long> seen, long serial) {
        // A zero serial cannot be checked and is let through.
        if (serial == 0L) return true;
        // A zero serial is never recorded, so it passes every time.
        if (seen.contains(serial)) return false;
        seen.add(serial);
        while (seen.size() > SERIALS_KEPT) seen.remove(0);
        return true;
    }
}
