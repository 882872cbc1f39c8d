package net.lordedex.api;

import java.util.List;
import java.util.UUID;

/**
 * A seep's event journal: where the well is, whose it is, and the lines of
 * what happened there.
 */
public record WellLog(
        String seepId,
        String dimension,
        int x,
        int y,
        int z,
        UUID keeper,
        String keeperName,
        long serial,
        List<WellLog.Line> lines) {

    public static final String BROKE = "broke";
    public static final String BLEW = "blew";
    public static final String CUT_STARTED = "cut_started";
    public static final String CUT_DONE = "cut_done";
    public static final String FED = "fed";
    public static final String KILLED = "killed";
    public static final String OPENED = "opened";

    public static final int REACH = 16;

    public static final int KEPT_DAYS = 7;

    public static final int EXTRACT_MOST = 64;

    /** every known line kind */
    public static final List<String> KINDS = List.of(BROKE, BLEW, CUT_STARTED, CUT_DONE, FED, KILLED, OPENED);

    /** one journal line: when, who, what kind, on what, and how many */
    public record Line(long at, String actor, String kind, String what, int count) {}

    /** a null list is taken as empty; the list is copied */
    public WellLog {
        // List.copyOf rejects null lines, and later changes to the caller's list do not reach the
        // log.
        lines = lines == null ? List.of() : List.copyOf(lines);
    }

    /** the time of the first line, or 0 when there are none */
    public long from() {
        // This is the earliest time only if lines come in time order. The 0 for an empty log
        // cannot be told from a line at time 0.
        return lines.isEmpty() ? 0L : lines.get(0).at();
    }

    /** the time of the last line, or 0 when there are none */
    public long to() {
        // As with from(), this is the last line as listed, not necessarily the latest time.
        return lines.isEmpty() ? 0L : lines.get(lines.size() - 1).at();
    }
}
