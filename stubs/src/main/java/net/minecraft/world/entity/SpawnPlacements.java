// Stand-in for Minecraft's SpawnPlacements: where each mob kind may spawn; the stand-in's kinds spawn on solid ground.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;

public final class SpawnPlacements {
    private SpawnPlacements() {}

    public static SpawnPlacementType getPlacementType(EntityType<?> type) { return SpawnPlacementTypes.ON_GROUND; }

    /** A kind with no rules of its own may spawn anywhere its placement allows: over a block that is not air. */
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        return !level.getBlockState(pos.below()).isAir();
    }
}
