package net.lordedex.land;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tells apart entities flying over land from those standing on or near it.
 */
public final class Airspace {

    /** How many blocks below the feet must be open for an entity to count as overflying. */
    public static final int FREEBOARD = 8;


    /** Blocks per second at or above which movement counts as passing. */
    public static final double PASSING_SPEED = 8.0;

    public static final long PASSING_WINDOW_MILLIS = 3_000;

    /** Whether the movement counts as passing over the land.
     * A window under 1.5 seconds always counts as passing; a longer one needs PASSING_SPEED.*/

    public static boolean passing(double blocks, long millis) {
        // Under 1.5 seconds speed is not checked. Over longer windows, 20 blocks in 2 seconds (10
        // per second) is passing, and 10 blocks in 2 seconds (5 per second) is not.
        if (millis < 1_500) return true;
        return blocks / (millis / 1_000.0) >= PASSING_SPEED;
    }

    private Airspace() {}

    /**
     * Whether the entity's root vehicle is off the ground with no motion-blocking
     * block or fluid within FREEBOARD blocks below its feet. An unloaded chunk or
     * a climbable block counts as ground; the chunk is never loaded here.
     */
    public static boolean overflying(Entity entity) {
        if (entity == null) return false;
        // a rider is judged by what it rides
        Entity carrier = entity.getRootVehicle();
        // Anything standing on the ground is never overflying.
        if (carrier.onGround()) return false;
        Level level = carrier.level();
        BlockPos feet = BlockPos.containing(carrier.getX(), carrier.getY(), carrier.getZ());
        // getChunkNow does not load the chunk, and a null result counts as ground. The shift by 4
        // turns block coordinates into chunk coordinates.
        if (level.getChunkSource().getChunkNow(feet.getX() >> 4, feet.getZ() >> 4) == null) {
            return false;
        }
        if (carrier instanceof LivingEntity living && living.onClimbable()) return false;

        int bottom = level.getMinBuildHeight();
        // This checks the feet block and FREEBOARD blocks beneath it, nine in all. Running below
        // the minimum build height means open air all the way down.
        for (int below = 0; below <= FREEBOARD; below++) {
            int y = feet.getY() - below;
            if (y < bottom) return true;
            BlockPos check = new BlockPos(feet.getX(), y, feet.getZ());
            BlockState state = level.getBlockState(check);
            if (state.blocksMotion() || !state.getFluidState().isEmpty()) return false;
        }
        return true;
    }
}
