/*
 * Puts the tap's rules in the world as a block whose logic lives in WellheadBlockEntity, and ticks
 * that entity only on the server. Placement, fluid feeding, empty-hand reading, changes above and
 * removal are each passed to the entity. Mining and explosions read the entity's shown state at
 * that moment, so only a slack Wellhead, or one with no entity, can be broken or blown apart.
 */
package net.lordedex.atmos.tap;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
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
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.lordedex.atmos.block.Facing;
import net.lordedex.atmos.registry.AtmosBlocks;

/**
 * A Wellhead: the block that holds a tap. A filled fluid container feeds it, an empty hand reads
 * its state, and it can only be broken or blown up while slack.
 */
public final class WellheadBlock extends BaseEntityBlock {
    public static final MapCodec<WellheadBlock> CODEC = simpleCodec(WellheadBlock::new);

    /** Explosion resistance while sealed. */
    private static final float UNMOVED = 3_600_000F;
    /** Explosion resistance while slack. */
    private static final float SLACK_RESISTANCE = 3F;

    public WellheadBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default facing only holds where placement does not set one; setValue works here
        // because createBlockStateDefinition adds the same property.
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
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return WellheadBlockEntity.make(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // With no ticker on the client, clients never run serverTick; createTickerHelper gives
        // null for any block entity type other than WELLHEAD_BE.
        return level.isClientSide ? null : createTickerHelper(type, AtmosBlocks.WELLHEAD_BE.get(),
                (lvl, pos, blockState, be) -> WellheadBlockEntity.serverTick(lvl, pos, blockState, be));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a server player counts as a placer; a non-player placer, or a missing entity,
        // leaves placedBy uncalled.
        if (!level.isClientSide && placer instanceof ServerPlayer player
                && level.getBlockEntity(pos) instanceof WellheadBlockEntity wellhead) {
            wellhead.placedBy(player);
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // An empty hand goes on to useWithoutItem, where the Wellhead is read.
        if (stack.isEmpty()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // Leave the cutting torch to its item.
        if (stack.getItem() instanceof CuttingTorchItem) return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        IFluidHandlerItem tank = stack.getCapability(Capabilities.FluidHandler.ITEM);
        // Items with no fluid tank, or only empty tanks, end the use here, so holding an empty
        // bucket neither feeds nor reads the Wellhead.
        if (tank == null || empty(tank)) return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        // The client reports success at once; feeding happens only on the server.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        // The held stack is swapped for the drained container only when feed reports a feeding;
        // CONSUME is returned either way, so nothing else reacts to the click.
        if (player instanceof ServerPlayer server
                && level.getBlockEntity(pos) instanceof WellheadBlockEntity wellhead
                && wellhead.feed(server, tank)) {
            // Hand back the drained container.
            player.setItemInHand(hand, tank.getContainer());
        }
        return ItemInteractionResult.CONSUME;
    }

    /** Whether every tank of the item is empty. */
    private static boolean empty(IFluidHandlerItem tank) {
        // An item with zero tanks counts as empty and so feeds nothing.
        for (int i = 0; i < tank.getTanks(); i++) {
            if (!tank.getFluidInTank(i).isEmpty()) return false;
        }
        return true;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Leave a torch in the off hand to its item.
        if (player.getOffhandItem().getItem() instanceof CuttingTorchItem) return InteractionResult.PASS;
        // The reading is sent only from the server, for a server player.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer server
                && level.getBlockEntity(pos) instanceof WellheadBlockEntity wellhead) {
            wellhead.readBy(server);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Breaks at once while slack, not at all while sealed.
        return slack(level, pos) ? 1F : 0F;
    }

    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        // Resistance follows the shown state at the moment of the blast, so a seal that goes slack
        // turns the Wellhead fragile without any block update.
        return slack(level, pos) ? SLACK_RESISTANCE : UNMOVED;
    }

    @Override
    public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {
        // Skipping super leaves both the block and its entity in place even when an explosion has
        // picked this position.
        if (slack(level, pos)) super.onBlockExploded(state, level, pos, explosion);
    }

    /** Whether the Wellhead shows as slack, or has no block entity. */
    private static boolean slack(BlockGetter level, BlockPos pos) {
        // Treating a missing entity as slack keeps a Wellhead without its entity breakable instead
        // of stuck at zero break progress.
        return !(level.getBlockEntity(pos) instanceof WellheadBlockEntity wh) || wh.shown() == SealRule.State.SLACK;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbour,
                                   BlockPos from, boolean moving) {
        super.neighborChanged(state, level, pos, neighbour, from, moving);
        // Tell the Wellhead when the block above it changes.
        if (from.equals(pos.above()) && level.getBlockEntity(pos) instanceof WellheadBlockEntity wellhead) {
            wellhead.aboveChanged();
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // Tell the Wellhead when the block is really removed, not just changed in state.
        if (!state.is(next.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof WellheadBlockEntity wellhead) {
            wellhead.removed();
        }
        super.onRemove(state, level, pos, next, moved);
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty occlusion shape keeps neighbouring faces drawn, since the model does not fill
        // the whole cube.
        return Shapes.empty();
    }
}
