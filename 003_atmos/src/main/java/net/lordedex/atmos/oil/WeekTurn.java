package net.lordedex.atmos.oil;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import net.lordedex.api.Records;
import net.lordedex.api.Seep;
import net.lordedex.api.SeepWeek;

/** Records closed seep weeks and reports each closed week start once when done. */
final class WeekTurn {
    private final Records records;
    /**
     * A sorted set makes done report the oldest week first, and each week only once however many
     * seeps closed it.
     */
    private final SortedSet<Long> closed = new TreeSet<>();

    WeekTurn(Records records) {
        this.records = records;
    }

    /** Records a closed week with no draws. */
    void closed(Seep seep, SeepWeek week) {
        closed(seep, week, Map.of());
    }

    /** Records the players' draws from the seep, if any, then the week itself. */
    void closed(Seep seep, SeepWeek week, Map<UUID, Long> drawn) {
        if (!drawn.isEmpty()) {
            // A seep's draws are recorded before its week.
            records.seepDraws(seep.id(), week.weekStart(), drawn);
        }
        records.seepWeek(seep, week);
        closed.add(week.weekStart());
    }

    /** Reports every closed week start, oldest first, and forgets them. */
    void done() {
        for (long weekStart : closed) {
            records.seepWeeksClosed(weekStart);
        }
        // Clearing means a second done reports nothing until more weeks close.
        closed.clear();
    }
}
