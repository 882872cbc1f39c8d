package net.lordedex.atmos.oil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.lordedex.api.SeepSeason;

/**
 * Splits each layer's combined flow and cap among its wells, by the season's shares, in a seeded
 * order.
 */
public final class Throats {
    /**
     * A well's flow for a week, in millibuckets per hour, and its weekly cap in buckets.
     */
    public record Flow(int flowMbPerHour, int weeklyCap) {
        /**
         * Converts to buckets per hour.
         */
        public double flowPerHour() { return flowMbPerHour / 1000.0; }
        public long capMb() { return weeklyCap * 1000L; }
    }

    private final long seed;
    /** Wells grouped by layer, each group sorted by id. */
    private final Map<Integer, List<Well>> layers = new TreeMap<>();
    /** Each well's index within its sorted layer. */
    private final Map<String, Integer> places = new HashMap<>();

    public Throats(WellList wells, long seed) {
        this.seed = seed;
        for (Well well : wells.wells()) {
            layers.computeIfAbsent(well.layer(), k -> new ArrayList<>()).add(well);
        }
        for (List<Well> stand : layers.values()) {
            // Sorting by id makes each well's place independent of the order of the well list.
            stand.sort(Comparator.comparing(Well::id));
            for (int i = 0; i < stand.size(); i++) {
                places.put(stand.get(i).id(), i);
            }
        }
    }

    /** A Throats with no wells, which gives every well its own flow and cap. */
    public static Throats none() {
        return new Throats(WellList.empty(), 0L);
    }

    /**
     * The layer's total flow and cap split among its wells by the season's shares and order. A well not known here
     * keeps its own flow and cap.
     */
    public Flow flow(Well well, long weekStart) {
        List<Well> stand = layers.get(well.layer());
        Integer place = places.get(well.id());
        if (stand == null || place == null) {
            // An unknown well keeps its own figures, with its flow turned into millibuckets.
            return new Flow((int) (well.flowPerHour() * 1000), well.weeklyCap());
        }
        // Sum the flow in millibuckets before splitting.
        long flowSum = 0, capSum = 0;
        for (Well w : stand) {
            // Wells flowing 2 and 3 buckets per hour give a flowSum of 5000 mb per hour.
            flowSum += w.flowPerHour() * 1000L;
            capSum += w.weeklyCap();
        }
        int[] shares = SeepSeason.shares(stand.size());
        int[] order = SeepSeason.order(seed, well.layer(), SeepSeason.season(weekStart), stand.size());
        long[] flows = SeepSeason.split(flowSum, shares);
        long[] caps = SeepSeason.split(capSum, shares);
        // order[k] is the place of the well that receives share k.
        for (int k = 0; k < order.length; k++) {
            if (order[k] == place) {
                return new Flow((int) flows[k], (int) caps[k]);
            }
        }
        // A place missing from the order also falls back to the well's own figures.
        return new Flow((int) (well.flowPerHour() * 1000), well.weeklyCap());
    }

    /**
     * Next week's flow, when this is the last week of the season; otherwise null.
     */
    public Flow next(Well well, long weekStart) {
        // 604800000 ms is one week. Next week's flow is asked only when it falls in a new season,
        // where the split can differ.
        return SeepSeason.lastWeek(weekStart) ? flow(well, weekStart + 604800000L) : null;
    }

    public double breath(Well well, long weekStart, long now) {
        return SeepSeason.breath(seed, well.layer(), well.id(), weekStart, now);
    }

    public long breathDay(Well well, long weekStart) {
        return SeepSeason.breathDay(seed, well.layer(), weekStart);
    }
}
