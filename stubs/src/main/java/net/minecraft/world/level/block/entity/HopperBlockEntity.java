// Stand-in for Minecraft's HopperBlockEntity: a hopper's five slots.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's hopper, this stub has no tick, so it moves no items.
 */
public class HopperBlockEntity extends RandomizableContainerBlockEntity implements Hopper {
    public HopperBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 5);
    }

    @Override public double getLevelX() { return worldPosition.getX() + 0.5; }

    @Override public double getLevelY() { return worldPosition.getY() + 0.5; }

    @Override public double getLevelZ() { return worldPosition.getZ() + 0.5; }
}
