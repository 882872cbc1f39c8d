// Stand-in for Minecraft's ItemCooldowns: items a player cannot use again until a tick count has passed.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Long> until = new HashMap<>();
    private long tick;

    public void addCooldown(Item item, int ticks) { until.put(item, tick + ticks); }

    public boolean isOnCooldown(Item item) { return until.getOrDefault(item, Long.MIN_VALUE) > tick; }

    /** One tick passes (the stand-in's player tick calls this). */
    public void tick() { tick++; }
}
