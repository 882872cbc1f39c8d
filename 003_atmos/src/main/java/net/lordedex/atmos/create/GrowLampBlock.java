package net.lordedex.atmos.create;

import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The grow lamp: spun on a vertical shaft to light a room.
 *
 * <p>{@link #LIT} tracks whether the lamp is actually turning, so the light fades the moment the
 * kinetic network does.
 */
public final class GrowLampBlock extends KineticBlock implements IBE<GrowLampBlockEntity> {

    /**
     * The lamp uses the vanilla LIT property rather than a new one.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public GrowLampBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A lamp is placed unlit; the entity's tick lights it once the net turns it.
        registerDefaultState(defaultBlockState().setValue(LIT, false));
    }

    /** the light a lamp at this state gives, read from the block state alone;
     *  {@link GrowLampBlockEntity#tick} keeps {@code LIT} true to the network it spins with. */
    public static int light(BlockState state) {
        // Light is all or nothing: 15 while lit, 0 otherwise, with no level between.
        return state.getValue(LIT) ? 15 : 0;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Super runs first so the kinetic block's own properties stay in the state.
        builder.add(LIT);
    }

    /** vertical always: nothing drives the lamp sideways. */
    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return Direction.Axis.Y;
    }

    /** only the vertical faces take a shaft. */
    @Override
    public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) {
        // Both the top and bottom faces take a shaft, matching the Y rotation axis.
        return face.getAxis() == Direction.Axis.Y;
    }

    @Override
    public Class<GrowLampBlockEntity> getBlockEntityClass() {
        return GrowLampBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends GrowLampBlockEntity> getBlockEntityType() {
        return CreateCompat.GROW_LAMP_BE.get();
    }

    /** the lamp must let light out, so it occludes nothing. */
    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty occlusion shape keeps the lamp from blocking light or hiding its neighbours'
        // faces.
        return Shapes.empty();
    }
}
