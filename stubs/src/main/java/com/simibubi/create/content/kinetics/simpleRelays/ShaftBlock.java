// Stand-in for Create's ShaftBlock: a thin rod along an axis that hands rotation on from end to end.
package com.simibubi.create.content.kinetics.simpleRelays;

import com.simibubi.create.content.kinetics.base.KineticBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ShaftBlock extends KineticBlock {
    public ShaftBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Y));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only the axis is defined here; Create's shaft block also has a waterlogged property,
        // which this stub does not.
        builder.add(BlockStateProperties.AXIS);
    }

    /** Along the face clicked. */
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(BlockStateProperties.AXIS, context.getClickedFace().getAxis());
    }

    @Override public Direction.Axis getRotationAxis(BlockState state) { return state.getValue(BlockStateProperties.AXIS); }

    @Override public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) {
        return face.getAxis() == getRotationAxis(state);
    }

    /** A rod four pixels across, so air passes beside it. */
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Create's shaft uses a six-pixel pole for its shape, so this stub's rod is narrower than
        // the real one.
        return switch (getRotationAxis(state)) {
            case X -> box(0, 6, 6, 16, 10, 10);
            case Y -> box(6, 0, 6, 10, 16, 10);
            case Z -> box(6, 6, 0, 10, 10, 16);
        };
    }
}
