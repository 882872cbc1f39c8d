/*
 * Defines a small ticking block that faces the way it is placed and gives a comparator signal from
 * the sealed room it stands in. Its facing, rotation, mirroring and outline shape all come from
 * the Facing helpers, with the shapes drawn for north and turned to each side. The block entity
 * ticks on the server only. The comparator level is worked out each time it is asked for, by
 * passing the reserve that Volumes reports at the gauge's position through GaugeSignal.
 */
package net.lordedex.atmos.block;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.lordedex.atmos.registry.AtmosBlocks;
import net.lordedex.atmos.seal.Volumes;

/**
 * The air gauge: a small copper dial that reads the reserve of the sealed room it stands in onto
 * its comparator output, 0 for no room up to 15 for a full reserve.
 */
public final class AirGaugeBlock extends BaseEntityBlock {
    /**
     * Built from the constructor, as the codec() override below requires.
     */
    public static final MapCodec<AirGaugeBlock> CODEC = simpleCodec(AirGaugeBlock::new);

    // The base and the dial, drawn facing north.
    private static final Map<Direction, VoxelShape> SHAPES = Facing.shapes(
            new double[]{4, 0, 4, 12, 2, 12},
            new double[]{5, 2, 7, 11, 10, 9});

    public AirGaugeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Without a default facing the state would have no value for the property added in
        // createBlockStateDefinition.
        registerDefaultState(defaultBlockState().setValue(Facing.FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AirGaugeBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, so the block entity runs only on the server.
        // createTickerHelper gives a ticker only when the type matches the registered gauge type.
        return level.isClientSide ? null : createTickerHelper(type, AtmosBlocks.AIR_GAUGE_BE.get(), AirGaugeBlockEntity::serverTick);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(Facing.FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing.placed sets the facing from the placement context.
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
        // The outline follows the facing: the base and dial are drawn for north and looked up for
        // the state's own direction.
        return SHAPES.get(state.getValue(Facing.FACING));
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty occlusion shape keeps this small model from hiding the faces of neighbouring
        // blocks.
        return Shapes.empty();
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    /** Read afresh: the reserve of the room at the gauge, as the block entity last saw it move. */
    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Only a server level has rooms to read, so a client asking gets 0.
        return level instanceof ServerLevel server ? GaugeSignal.of(Volumes.reserveAt(server, pos)) : 0;
    }
}
