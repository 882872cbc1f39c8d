/*
 * Tracks the deepest outpost reached in each week, keyed by week start. offer puts in an eligible
 * candidate when it beats the week's current holder by layer, then depth, then name. due removes
 * and returns every week before a closed week, sorted oldest first.
 */
package net.lordedex.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lordedex.api.Records;

public final class DeepOutpost {

    String name = "";
    UUID party;
    /**
     * -1 marks no layer. A week with layer -1 is never eligible.
     */
    int layer = -1;
    int depth;

    public DeepOutpost() {
    }

    DeepOutpost(String name, UUID party, int layer, int depth) {
        this.name = name == null ? "" : name;
        this.party = party;
        this.layer = layer;
        this.depth = depth;
    }

    public String name() {
        return name;
    }

    public UUID party() {
        return party;
    }

    public int layer() {
        return layer;
    }

    public int depth() {
        return depth;
    }

    static boolean eligible(Records.OutpostWeek week) {
        return week != null && week.open() && week.served() && week.layer() > -1;
    }

    static boolean offer(Map<Long, DeepOutpost> weeks, long namedBefore, long weekStart,
                         UUID party, String name, Records.OutpostWeek week) {
        // Weeks starting before namedBefore, a null party, or a week that is not open, not served
        // or has no layer are all rejected.
        if (party == null || weekStart < namedBefore || !eligible(week)) return false;
        DeepOutpost candidate = new DeepOutpost(name, party, week.layer(), week.depth());
        DeepOutpost held = weeks.get(weekStart);
        // Ties that deeper does not break keep the current holder.
        if (held != null && !deeper(candidate, held)) return false;
        weeks.put(weekStart, candidate);
        return true;
    }

    private static boolean deeper(DeepOutpost one, DeepOutpost other) {
        if (one.layer != other.layer) return one.layer > other.layer;
        if (one.depth != other.depth) return one.depth > other.depth;
        // At equal layer and depth, the name that sorts first wins. Equal names leave the holder
        // in place.
        return one.name.compareTo(other.name) < 0;
    }

    static List<Map.Entry<Long, DeepOutpost>> due(
            Map<Long, DeepOutpost> weeks, long closedWeekStart) {
        List<Map.Entry<Long, DeepOutpost>> due = new ArrayList<>();
        Iterator<Map.Entry<Long, DeepOutpost>> it = weeks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, DeepOutpost> entry = it.next();
            // Weeks at or after closedWeekStart stay in the map.
            if (entry.getKey() >= closedWeekStart) continue;
            // Copies each entry before it is removed from the map through the iterator.
            due.add(Map.entry(entry.getKey(), entry.getValue()));
            it.remove();
        }
        // Sorted by week start ascending, whatever order the map gives.
        due.sort(Map.Entry.comparingByKey());
        return due;
    }
}
