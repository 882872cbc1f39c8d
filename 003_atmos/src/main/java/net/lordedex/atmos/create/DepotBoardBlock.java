/*
 * Defines the depot board block, which keeps a horizontal facing in its state. That facing drives
 * placement, rotation and mirroring, and also picks the block's outline from a per-facing shape
 * table. Placement, rotation and mirroring all delegate to the shared Facing helper. The block
 * entity class and type are supplied through Create's IBE interface.
 */
package net.lordedex.atmos.create;

import com.simibubi.create.foundation.block.IBE;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.lordedex.atmos.block.Facing;

/**
 * The depot board: a thin horizontally facing panel with a block entity. It occludes nothing.
 */
public final class DepotBoardBlock extends Block implements IBE<DepotBoardBlockEntity> {

    // A thin panel across the block, rotated per facing.
    private static final Map<Direction, VoxelShape> SHAPES = Facing.shapes(
        new double[][] {{0, 0, 4.25, 16, 16, 11.5}});

    public DepotBoardBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Facing must be declared in createBlockStateDefinition or this setValue would fail; north
        // is the default until placement picks a facing.
        this.registerDefaultState(defaultBlockState().setValue(Facing.FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Facing is the only property of this block's state.
        builder.add(Facing.FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The placed facing comes from the Facing helper using the placement context.
        return Facing.placed(defaultBlockState(), ctx);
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
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Outline and collision share this per-facing shape, since the collision shape defaults to
        // it.
        return SHAPES.get(state.getValue(Facing.FACING));
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty occlusion shape keeps neighbouring faces rendered, since the thin panel never
        // covers a whole face.
        return Shapes.empty();
    }

    @Override
    public Class<DepotBoardBlockEntity> getBlockEntityClass() {
        return DepotBoardBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends DepotBoardBlockEntity> getBlockEntityType() {
        // Create's IBE uses this registered type to create and look up the board's block entity.
        return CreateCompat.DEPOT_BOARD_BE.get();
    }
}
