// Stand-in for Create's CreativeMotorBlock: an endless source of rotation out of its facing side.
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class CreativeMotorBlock extends KineticBlock implements IBE<CreativeMotorBlockEntity> {
    public CreativeMotorBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.FACING);
    }

    /** The shaft points out of the face clicked. */
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Always the clicked face here; Create first turns to face a neighbour that has a shaft
        // toward it.
        return defaultBlockState().setValue(BlockStateProperties.FACING, context.getClickedFace());
    }

    @Override public Direction.Axis getRotationAxis(BlockState state) { return state.getValue(BlockStateProperties.FACING).getAxis(); }

    @Override public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) {
        return face == state.getValue(BlockStateProperties.FACING);
    }

    @Override public Class<CreativeMotorBlockEntity> getBlockEntityClass() { return CreativeMotorBlockEntity.class; }

    @Override public BlockEntityType<? extends CreativeMotorBlockEntity> getBlockEntityType() { return AllBlocks.CREATIVE_MOTOR_BE; }
}
