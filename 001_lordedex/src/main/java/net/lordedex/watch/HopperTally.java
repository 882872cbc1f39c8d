package net.lordedex.watch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Counts hopper moves between drains, one row per source, target and item rather than one per item moved. */
public final class HopperTally {

    /** One flush row. */
    public record Moved(String dimension, long from, long to, String item, int count) {}

    private record Key(String dimension, long from, long to, String item) {}

    private final Map<Key, int[]> counts = new LinkedHashMap<>();

    public void add(String dimension, long from, long to, String item, int amount) {
        // Zero or negative amounts are ignored, so no drained row has a count below one.
        if (amount <= 0) return;
        // A one-slot array serves as a mutable counter, so repeated adds allocate nothing.
        counts.computeIfAbsent(new Key(dimension, from, to, item), unused -> new int[1])[0] += amount;
    }

    /** What has piled up since the last drain. */
    public List<Moved> drain() {
        // Rows come out in the order their key was first added.
        List<Moved> out = new ArrayList<>(counts.size());
        for (Map.Entry<Key, int[]> entry : counts.entrySet()) {
            Key key = entry.getKey();
            out.add(new Moved(key.dimension(), key.from(), key.to(), key.item(), entry.getValue()[0]));
        }
        counts.clear();
        return out;
    }

    /** Distinct entries pending. */
    public int size() {
        return counts.size();
    }
}
