package net.lordedex.atmos.oil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Who drew what, by week and party. Holds the current week and the one before it.
 */
public final class PartyDraws {
    /** How many weeks are held. */
    static final int WEEKS_KEPT = 2;

    /** Ordered by week start, so the oldest week is dropped first. */
    final TreeMap<Long, Map<UUID, Long>> weeks = new TreeMap<>();

    public void add(long weekStart, UUID party, long drawnMb) {
        // A draw with no party or no positive amount is ignored.
        if (party == null || drawnMb <= 0) {
            return;
        }
        weeks.computeIfAbsent(weekStart, week -> new LinkedHashMap<>()).merge(party, drawnMb, Long::sum);
        // Oldest weeks are dropped first, so adding a week older than both held ones drops it
        // again at once.
        while (weeks.size() > WEEKS_KEPT) {
            weeks.pollFirstEntry();
        }
    }

    /** Removes a week and every earlier one, and returns that week's draws by party. */
    public Map<UUID, Long> take(long weekStart) {
        Map<UUID, Long> week = weeks.remove(weekStart);
        // headMap excludes weekStart itself, which was removed just above.
        weeks.headMap(weekStart).clear();
        // An unknown week gives an empty map, otherwise an unmodifiable copy.
        return week == null ? Map.of() : Map.copyOf(week);
    }

    /** What a party has drawn in a week. */
    public long drawn(long weekStart, UUID party) {
        Map<UUID, Long> week = weeks.get(weekStart);
        return week == null ? 0 : week.getOrDefault(party, 0L);
    }
}
