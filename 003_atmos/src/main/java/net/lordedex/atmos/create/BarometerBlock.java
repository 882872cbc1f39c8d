/*
 * A block with a facing property that hands its placement, rotation, mirroring and per-facing
 * shape to the Facing helpers. Its comparator output is read from its block entity each time it is
 * queried. The block entity type comes from CreateCompat and is exposed through Create's IBE
 * interface.
 */
package net.lordedex.atmos.create;

import com.simibubi.create.foundation.block.IBE;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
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
 * A barometer: a facing block whose comparator output is the
 * {@link BarometerBlockEntity#signal signal} of its block entity.
 */
public final class BarometerBlock extends Block implements IBE<BarometerBlockEntity> {

    /**
     * Three boxes in sixteenths of a block, stacked: a 12x1x6 base from y 0 to 1, an 8x10x3 body
     * from 1 to 11 and a 2x2x2 top from 11 to 13; Facing.shapes returns a map from direction to
     * shape, which getShape looks up.
     */
    private static final Map<Direction, VoxelShape> SHAPES = Facing.shapes(
            new double[]{2.0, 0.0, 5.0, 14.0, 1.0, 11.0},
            new double[]{4.0, 1.0, 6.5, 12.0, 11.0, 9.5},
            new double[]{7.0, 11.0, 7.0, 9.0, 13.0, 9.0});

    public BarometerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING is already part of the state definition here because createBlockStateDefinition
        // runs inside the super constructor; NORTH is the facing before any placement rule
        // applies.
        registerDefaultState(defaultBlockState().setValue(Facing.FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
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
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Looks up the precomputed shape for the current facing, so no shape is built per call.
        return SHAPES.get(state.getValue(Facing.FACING));
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // With an empty occlusion shape, the faces of neighbouring blocks behind the barometer
        // still render.
        return Shapes.empty(); // occludes nothing
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        // Returning true makes comparators ask getAnalogOutputSignal for a level.
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Reads the block entity's signal on every query; if the entity is missing or of another
        // type, the output is 0.
        return level.getBlockEntity(pos) instanceof BarometerBlockEntity baro ? baro.signal() : 0;
    }

    @Override
    public Class<BarometerBlockEntity> getBlockEntityClass() {
        return BarometerBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends BarometerBlockEntity> getBlockEntityType() {
        // The type is resolved from CreateCompat at call time rather than stored in a field.
        return CreateCompat.BAROMETER_BE.get();
    }
}
