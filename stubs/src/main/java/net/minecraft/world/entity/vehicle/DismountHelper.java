// Stand-in for Minecraft's DismountHelper: where an entity may stand after getting up.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.Vec3;

public final class DismountHelper {
    private DismountHelper() {}

    /** The bottom middle of the space when its floor bears weight and two blocks of it are free; else null. */
    public static Vec3 findSafeDismountLocation(EntityType<?> type, CollisionGetter level, BlockPos pos, boolean ignoreInvalidSpace) {
        boolean floor = !level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty();
        boolean free = level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty();
        return floor && free ? Vec3.atBottomCenterOf(pos) : null;
    }
}
