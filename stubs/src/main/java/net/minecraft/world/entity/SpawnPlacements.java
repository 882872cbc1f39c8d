// Stand-in for Minecraft's SpawnPlacements: where each mob kind may spawn; the stand-in's kinds spawn on solid ground.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;

public final class SpawnPlacements {
    private SpawnPlacements() {}

    /**
     * Always on the ground here, unlike the game, which answers each kind's registered placement.
     */
    public static SpawnPlacementType getPlacementType(EntityType<?> type) { return SpawnPlacementTypes.ON_GROUND; }

    /**
     * The kind's spawn rules at a place, then MobSpawnEvent.SpawnPlacementCheck (NeoForge posts it here), whose listeners
     * may overrule them. A kind may spawn over a block that is not air; a monster also needs the dark (no block light,
     * and the sky at most half lit for the time of day: the stand-in's plain reading of the game's chances), except from
     * a trial spawner.
     */
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        boolean rules = !level.getBlockState(pos.below()).isAir();
        if (type.getCategory() == MobCategory.MONSTER && reason != MobSpawnType.TRIAL_SPAWNER) {
            var world = level.getLevel();
            rules &= world.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, pos) == 0 && world.getMaxLocalRawBrightness(pos) <= 7;
        }
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.MobSpawnEvent
                .SpawnPlacementCheck(type, level, reason, pos, random, rules)).getPlacementCheckResult();
    }
}
