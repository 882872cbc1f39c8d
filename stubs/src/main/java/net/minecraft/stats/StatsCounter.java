// Stand-in for Minecraft's StatsCounter: a player's counted statistics.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class StatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public int getValue(Stat<?> stat) { return values.getOrDefault(stat, 0); }

    public void setValue(Stat<?> stat, int value) { values.put(stat, value); }

    /**
     * Sums can wrap past Integer.MAX_VALUE here, whereas the game caps them at that value.
     */
    public void increment(Stat<?> stat, int by) { values.merge(stat, by, Integer::sum); }
}
