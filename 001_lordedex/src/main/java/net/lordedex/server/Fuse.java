package net.lordedex.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Remembers who recently lit a block, so that a blast shortly after can be traced back to the
 *  player who lit it. */
public final class Fuse {

    /** How many ticks a spark is remembered. */
    private static final long MEMORY_TICKS = 10L;

    /** How far from the lit block's centre a blast may be and still name its lighter, in blocks. */
    private static final double REACH = 3.0D;

    /** A remembered spark: the world it struck in, where, and the tick it landed. */
    private record Spark(String dimension, Vec3 at, long tick) {}

    /** The latest spark of each player, in insertion order.
     *  Not synchronised. */
    private final Map<UUID, Spark> sparks = new LinkedHashMap<>();

    /** A block was lit by {@code player}; remember it. */
    public void lit(UUID player, Level level, BlockPos at, long tick) {
        // Old sparks are pruned on every call, so the map holds only sparks from the last
        // MEMORY_TICKS ticks.
        forget(tick);
        // Each player keeps only their latest spark. A re-put key keeps its original insertion
        // position.
        sparks.put(player, new Spark(LandService.dimensionOf(level), at.getCenter(), tick));
    }

    /** Who most recently lit a block within {@link #REACH} of {@code centre} in {@code dimension},
     *  or {@code null} when no remembered spark is there. */
    public UUID lighterOf(String dimension, Vec3 centre, long tick) {
        forget(tick);
        UUID found = null;
        long latest = Long.MIN_VALUE;
        for (var entry : sparks.entrySet()) {
            Spark spark = entry.getValue();
            if (spark.dimension().equals(dimension)
                    && spark.tick() >= latest
                    && spark.at().distanceToSqr(centre) <= REACH * REACH) {
                found = entry.getKey();
                latest = spark.tick();
            }
        }
        return found;
    }

    /** Drops sparks older than {@link #MEMORY_TICKS}, so the memory cannot grow without bound. */
    private void forget(long tick) {
        // A spark is kept while its age is at most 10 ticks. One lit at tick 100 is still found at
        // 110 and dropped at 111.
        sparks.values().removeIf(spark -> tick - spark.tick() > MEMORY_TICKS);
    }
}
