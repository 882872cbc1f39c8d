package net.lordedex.atmos.life;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The lit grow lamps per dimension, registered as they light and go out, so a growth check need not scan
 * the blocks around a plant. Held in memory only.
 */
public final class GrowLamps {

    /** What the scan answers when nothing lit stands in reach. */
    public static final int NONE = Integer.MAX_VALUE;

    /**
     * Lamp positions are packed with BlockPos.asLong and kept per dimension. Every access holds
     * the lock on this map.
     */
    private static final Map<ResourceKey<Level>, LongOpenHashSet> LIT = new HashMap<>();

    private GrowLamps() {
    }

    /** Register a lamp as it lights and withdraw it as it goes out. */
    public static void set(Level level, BlockPos pos, boolean lit) {
        // Nothing is registered client-side, so nearest finds nothing there.
        if (level.isClientSide()) {
            return;
        }
        synchronized (LIT) {
            if (lit) {
                // Lighting a lamp that is already registered changes nothing.
                LIT.computeIfAbsent(level.dimension(), d -> new LongOpenHashSet()).add(pos.asLong());
            } else {
                LongOpenHashSet lamps = LIT.get(level.dimension());
                // A lamp going out in a dimension with no register is ignored.
                if (lamps != null) {
                    lamps.remove(pos.asLong());
                }
            }
        }
    }

    /** The Manhattan distance to the nearest lit lamp within {@code reach}, or {@link #NONE}. */
    public static int nearest(Level level, BlockPos pos, int reach) {
        synchronized (LIT) {
            LongOpenHashSet lamps = LIT.get(level.dimension());
            if (lamps == null || lamps.isEmpty()) {
                return NONE;
            }
            int best = NONE;
            // A linear scan over every lit lamp in the dimension, so the cost grows with the lamp
            // count, not with reach.
            for (LongIterator it = lamps.iterator(); it.hasNext(); ) {
                long lamp = it.nextLong();
                int distance = Math.abs(BlockPos.getX(lamp) - pos.getX())
                        + Math.abs(BlockPos.getY(lamp) - pos.getY())
                        + Math.abs(BlockPos.getZ(lamp) - pos.getZ());
                // Lamps beyond reach are ignored. If none are in reach, the answer stays NONE.
                if (distance <= reach && distance < best) {
                    best = distance;
                }
            }
            return best;
        }
    }

    /** Drop a level's register as it unloads. */
    public static void forget(Level level) {
        synchronized (LIT) {
            // Lit lamps in the unloaded level are no longer counted.
            LIT.remove(level.dimension());
        }
    }
}
