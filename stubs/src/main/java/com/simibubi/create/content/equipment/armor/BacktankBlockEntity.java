// Stand-in for Create's BacktankBlockEntity: a placed backtank and the air it holds.
package com.simibubi.create.content.equipment.armor;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BacktankBlockEntity extends KineticBlockEntity {
    protected int airLevel;

    public BacktankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public int getAirLevel() { return airLevel; }
}
