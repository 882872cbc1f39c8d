// Stand-in for Create's BlazeBurnerBlockEntity: a blaze burner, its fuel kind and the burn time left.
package com.simibubi.create.content.processing.burner;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BlazeBurnerBlockEntity extends SmartBlockEntity {
    public enum FuelType { NONE, NORMAL, SPECIAL }

    protected FuelType activeFuel = FuelType.NONE;
    protected int remainingBurnTime;

    public BlazeBurnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    public FuelType getActiveFuel() { return activeFuel; }

    public int getRemainingBurnTime() { return remainingBurnTime; }

    @Override public void tick() {
        super.tick();
        // When the burn time runs out, this stub only clears the fuel. Create's burner also
        // updates the heat level in its block state.
        if (remainingBurnTime > 0 && --remainingBurnTime == 0) activeFuel = FuelType.NONE;
    }
}
