package net.lordedex.goods;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A store of goods: item ids with the count held of each, in the order first
 * put down.
 */
public final class Store {

    /** good id -> count */
    private final Map<String, Integer> goods = new LinkedHashMap<>();

    /** Put a good down, merging with the count already there, capped at Integer.MAX_VALUE. */
    public void add(String item, int count) {
        // A count of zero or less is ignored, so the map never holds an empty or negative entry.
        // The merge sums in a long so that two large counts cap at Integer.MAX_VALUE instead of
        // wrapping negative.
        if (count > 0) goods.merge(item, count, (a, b) -> (int) Math.min(Integer.MAX_VALUE, (long) a + b));
    }

    /** Take up to count of a good, returning how much actually moved. */
    public int take(String item, int count) {
        int have = count(item);
        // A negative request moves nothing, and no more than is held can move: asking 10 of 4
        // moves 4.
        int moved = Math.min(Math.max(0, count), have);
        if (moved <= 0) return 0;
        // Taking the whole count drops the key, so kinds() and rows() never list an emptied good.
        if (moved == have) goods.remove(item);
        else goods.put(item, have - moved);
        return moved;
    }

    /** How much of a good is held */
    public int count(String item) {
        Integer c = goods.get(item);
        return c == null ? 0 : Math.max(0, c);
    }

    /** The ids held, in the order first put down */
    public List<String> kinds() {
        // This is a copy, so changing the list does not change the store.
        return new ArrayList<>(goods.keySet());
    }

    /** How much of all of it.
     * Summed in a long and capped at Integer.MAX_VALUE. */
    public int total() {
        long n = 0;
        for (int c : goods.values()) n += Math.max(0, c);
        return (int) Math.min(Integer.MAX_VALUE, n);
    }

    /** Whether nothing is held at all */
    public boolean isEmpty() {
        return total() <= 0;
    }

    /** The row encoding: each held good, "id;count" */
    public List<String> rows() {
        List<String> out = new ArrayList<>();
        for (var e : goods.entrySet()) {
            if (e.getValue() == null || e.getValue() <= 0) continue;
            out.add(e.getKey() + ";" + e.getValue());
        }
        return out;
    }
}
