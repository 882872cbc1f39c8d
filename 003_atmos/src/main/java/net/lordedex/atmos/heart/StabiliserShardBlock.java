/*
 * Defines a decorative block that has a facing but no block entity, no ticker and no use action,
 * so its state is only that facing. Placement, rotation and mirroring all pass the FACING property
 * to the shared Facing helper. The outline comes from a per-facing shape table built once when the
 * class loads.
 */
package net.lordedex.atmos.heart;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.lordedex.atmos.block.Facing;

/**
 * The Heart's valve as a trophy: a shard of the stilled Heart, handed to the crew that stilled it.
 * It stands where it is put and does nothing else.
 */
public final class StabiliserShardBlock extends Block {
    // A socket and the shard standing out of it, drawn facing north.
    private static final Map<Direction, VoxelShape> SHAPES = Facing.shapes(
            new double[]{3, 0, 3, 13, 3, 13},
            new double[]{5, 3, 6, 11, 14, 10});

    /**
     * Defaults to NORTH, the direction the boxes in SHAPES are drawn in.
     */
    public StabiliserShardBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(Facing.FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING has to be declared here, or the setValue in the constructor would fail, since the
        // state would not have that property.
        builder.add(Facing.FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return Facing.placed(defaultBlockState(), context);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return Facing.rotate(state, rotation);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return Facing.mirror(state, mirror);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Picks the outline built for the current facing. The socket is 10 by 3 by 10 pixels and
        // the shard on top of it is 6 wide, 11 tall and 4 deep. With no collision override,
        // vanilla derives collision from this shape.
        return SHAPES.get(state.getValue(Facing.FACING));
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty occlusion shape keeps neighbouring faces that touch the shard from being
        // culled, because the shard fills only part of the cube.
        return Shapes.empty();
    }
}
