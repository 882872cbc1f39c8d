/*
 * Defines a facing block whose block entity ticks only on the server; the client gets no ticker. A
 * bare-handed use on the server passes the reading player to the entity's read method. The entity
 * comes from the OilTerminalBlockEntity.make factory, and the ticker is bound to the type
 * registered as LineRegistry.OIL_TERMINAL_BE. Both must name the same type, or the entity will not
 * tick. Placement, rotation and mirroring go through the shared Facing helper.
 */
package net.lordedex.atmos.line;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.phys.BlockHitResult;
import net.lordedex.atmos.block.Facing;

/** The oil terminal: states the line's week to whoever uses it, and keeps its goggle readout warm. */
public final class OilTerminalBlock extends BaseEntityBlock {
    /**
     * BaseEntityBlock requires a codec, and this one rebuilds the block from its properties
     * through the properties-only constructor.
     */
    public static final MapCodec<OilTerminalBlock> CODEC = simpleCodec(OilTerminalBlock::new);

    public OilTerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(Facing.FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders as INVISIBLE by default, so MODEL is needed for the block's
        // model to be drawn at all.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return OilTerminalBlockEntity.make(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper returns null when the entity's type is not OIL_TERMINAL_BE, so a
        // mismatched entity at this position simply does not tick.
        return level.isClientSide ? null
                : createTickerHelper(type, LineRegistry.OIL_TERMINAL_BE.get(), (lvl, pos, st, terminal) -> terminal.tick());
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
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success so the hand swings, and the server does the actual
        // reading.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // A non-server player, or a missing or foreign block entity, skips the reading but still
        // consumes the use.
        if (player instanceof ServerPlayer reader && level.getBlockEntity(pos) instanceof OilTerminalBlockEntity terminal) {
            terminal.read(reader);
        }
        // CONSUME ends the interaction without a further hand animation on the server side.
        return InteractionResult.CONSUME;
    }
}
