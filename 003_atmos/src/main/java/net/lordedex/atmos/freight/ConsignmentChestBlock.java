/*
 * Binds a placed chest to a freight contract term and keeps the ledger told where it stands. On
 * server placement the stack's custom name and the placer's UUID are looked up through
 * PolisApi.freight; only a receiver's placement binds, then it is either reported to
 * PolisApi.records straight away or held in Consignments under that player. Breaking runs in two
 * steps that must come in order: playerWillDestroy hands custody to the breaker and marks the
 * block entity in BROKEN, then onRemove reads and clears that mark to decide whether the chest
 * counts as lost before it forgets, reports and spills it.
 */
package net.lordedex.atmos.freight;

import com.mojang.serialization.MapCodec;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import net.lordedex.api.Freight;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.block.Facing;
import net.lordedex.atmos.registry.AtmosBlocks;

/**
 * The consignment chest: placed from a stack named with a contract reference ({@code ABC} or
 * {@code ABC/n}) by a player the contract owes goods to, it is bound to that term. Its placement is
 * told to the ledger at once on witnessed ground, or held until the binder comes home; its loss is
 * told when it goes. Opening it shows its stock like a barrel's.
 */
public final class ConsignmentChestBlock extends BaseEntityBlock {
    /**
     * Rebuilt from block properties alone, since the block keeps no other fields; codec() hands
     * this back.
     */
    public static final MapCodec<ConsignmentChestBlock> CODEC = simpleCodec(ConsignmentChestBlock::new);

    /** Chests a player is breaking, so their removal is not counted as a loss as well. */
    private static final Set<BlockEntity> BROKEN = Collections.newSetFromMap(new WeakHashMap<>());

    public ConsignmentChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Facing north is only the default: getStateForPlacement starts from it and lets
        // Facing.placed set the real facing from the context.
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
        return new ConsignmentChestBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client; on the server the helper yields one only when the asked type is
        // the registered consignment chest type, else null.
        return level.isClientSide ? null
                : createTickerHelper(type, AtmosBlocks.CONSIGNMENT_CHEST_BE.get(), ConsignmentChestBlockEntity::serverTick);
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

    /** Binds the chest to the term its stack is named after, when the placer is owed that term. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Non-player placers, client calls, or a missing or foreign block entity leave the chest
        // placed but unbound, with no message.
        if (!(level instanceof ServerLevel server) || !(placer instanceof ServerPlayer player)
                || !(level.getBlockEntity(pos) instanceof ConsignmentChestBlockEntity chest)) {
            return;
        }
        Component named = stack.get(DataComponents.CUSTOM_NAME);
        // An unnamed stack places a plain unbound chest silently.
        if (named == null) return;
        UUID who = player.getUUID();
        // Keyed by the name's plain text and the placer. Example: a stack named ABC/2 placed by a
        // player on that contract who is not its receiver gets a non-null answer with receiver()
        // false, so the red not_owed line shows and nothing binds.
        Freight.Consignment owed = PolisApi.freight().consignment(named.getString(), who);
        if (owed == null || !owed.receiver()) {
            player.displayClientMessage(Component.translatable("polis_atmos.consignment.not_owed", named.getString())
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Binding comes first so termId() below answers the bound term rather than the raw name.
        chest.bind(owed, who);
        String dimension = server.dimension().location().toString();
        // Witness is judged on the x and z column only; the height plays no part.
        boolean witnessed = PolisApi.server().witnessed(dimension, pos.getX(), pos.getZ());
        if (witnessed) {
            PolisApi.records().consignmentPlaced(who, chest.termId(), dimension, pos.getX(), pos.getY(), pos.getZ(), true);
        } else {
            // Unwitnessed placements wait under the placer's UUID, with an immutable copy of the
            // position since pos may be mutable.
            Consignments.get(server.getServer()).hold(who,
                    new Consignments.Placement(chest.termId(), dimension, pos.immutable(), false));
        }
        player.displayClientMessage(Component.translatable("polis_atmos.consignment.bound", chest.termId())
                .withStyle(ChatFormatting.GREEN), true);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Client answers SUCCESS at once; the server opens the menu only if the block entity is a
        // consignment chest, yet consumes the use either way.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof ConsignmentChestBlockEntity chest) player.openMenu(chest);
        return InteractionResult.CONSUME;
    }

    /** A player breaking it moves the waybill's custody to them. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof ConsignmentChestBlockEntity chest) {
            chest.brokenBy(player);
            // BROKEN is shared static state, hence the lock; its weak keys let a chest that is
            // never removed drop out of the set on its own.
            synchronized (BROKEN) {
                BROKEN.add(chest);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /** Gone for good: lost when no player broke it, forgotten by the book, told to the ledger; its stock falls out. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // Replacing the block with itself, as a facing change does, skips all teardown.
        if (!state.is(next.getBlock()) && level instanceof ServerLevel server
                && level.getBlockEntity(pos) instanceof ConsignmentChestBlockEntity chest) {
            boolean broken;
            synchronized (BROKEN) {
                // Removing the mark both reads and clears it, so one player break is counted once
                // and a later removal of the same entity would count as lost.
                broken = BROKEN.remove(chest);
            }
            // Any removal not preceded by playerWillDestroy reaches here unmarked and is treated
            // as a loss.
            if (!broken) chest.lost();
            String dimension = server.dimension().location().toString();
            // Any held placement for this spot is dropped whether or not the chest was bound.
            Consignments.get(server.getServer()).forget(dimension, pos);
            if (chest.bound()) {
                PolisApi.records().consignmentGone(chest.termId(), dimension, pos.getX(), pos.getY(), pos.getZ());
            }
            // Spills the chest's container slots, then the separate waiting stack as a copy.
            Containers.dropContents(level, pos, chest);
            ItemStack waiting = chest.waiting();
            if (!waiting.isEmpty()) Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), waiting.copy());
        }
        // Super runs last because it takes the block entity away, and everything above still reads
        // it.
        super.onRemove(state, level, pos, next, moved);
    }
}
