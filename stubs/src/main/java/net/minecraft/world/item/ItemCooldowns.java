// Stand-in for Minecraft's ItemCooldowns: items a player may not use for some ticks; counted on the clock it is given.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

public class ItemCooldowns {
    private final LongSupplier clock;
    private final Map<Item, Long> until = new HashMap<>();
    private long ticks;

    /** The clock is the tick count the cooldowns count down on (the server's, for a player on a server). */
    public ItemCooldowns(LongSupplier clock) {
        this.clock = clock;
    }

    /** Cooldowns counted on their own clock, moved on by tick(). */
    public ItemCooldowns() {
        this.clock = () -> ticks;
    }

    public void addCooldown(Item item, int ticks) { until.put(item, clock.getAsLong() + ticks); }

    public boolean isOnCooldown(Item item) {
        Long end = until.get(item);
        if (end == null) return false;
        if (end > clock.getAsLong()) return true;
        until.remove(item);
        return false;
    }

    /** One tick passes on the own clock (a given clock moves by itself). */
    public void tick() { ticks++; }
}
