package net.lordedex.atmos.heart;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.registry.AtmosBlocks;

/**
 * A placed demolition charge: the only thing that breaks a valve. A hand on it, or a redstone signal
 * reaching it, sets it off - unless it has lived its life in open air and gone inert. Its blast is
 * known to the valves by identity, through {@link #isCharge}.
 */
public final class HeartChargeBlock extends BaseEntityBlock {
    public static final MapCodec<HeartChargeBlock> CODEC = simpleCodec(HeartChargeBlock::new);

    /** The blast's radius, a creeper's. */
    private static final float RADIUS = 3.0F;
    /** How much of the blast a block's resistance soaks up per step, as the game reckons it. */
    private static final float SOAK = 0.3F;

    private static final VoxelShape SHAPE = Block.box(4, 0, 4, 12, 6, 12);

    /** The blasts of charges still going off. */
    private static final Set<Explosion> CHARGES = Collections.newSetFromMap(new WeakHashMap<>());

    public HeartChargeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Whether the explosion is a heart charge's. */
    public static boolean isCharge(Explosion explosion) {
        synchronized (CHARGES) {
            // Null is never a charge.
            return explosion != null && CHARGES.contains(explosion);
        }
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
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HeartChargeBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide ? null : createTickerHelper(type, AtmosBlocks.HEART_CHARGE_BE.get(), HeartChargeBlockEntity::serverTick);
    }

    /** A hand sets it off. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client answers success; the server fires or reports the charge inert.
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        if (!fire(server, pos)) {
            player.displayClientMessage(Component.translatable("item.polis_atmos.heart_charge.inert")
                    .withStyle(ChatFormatting.RED), true);
        }
        return InteractionResult.CONSUME;
    }

    /** A redstone signal sets it off as well. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbour, BlockPos from, boolean moving) {
        super.neighborChanged(state, level, pos, neighbour, from, moving);
        // Any neighbour change while powered tries to fire; once fired the block is air, so later
        // changes find no charge.
        if (level instanceof ServerLevel server && level.hasNeighborSignal(pos)) {
            fire(server, pos);
        }
    }

    /** Blows the charge at pos; false, and nothing happens, when it is inert. */
    static boolean fire(ServerLevel level, BlockPos pos) {
        // A missing block entity counts like an inert charge: false, and nothing happens.
        if (!(level.getBlockEntity(pos) instanceof HeartChargeBlockEntity charge)
                || ChargeLife.inert(charge.exposure(), AtmosConfig.heartChargeSeconds())) {
            return false;
        }
        // The charge is cleared before the blast, so repeated triggers find nothing to fire.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // Centred in the block, with no source entity.
        Explosion blast = new Explosion(level, null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, RADIUS);
        synchronized (CHARGES) {
            // Registered before explode so valves consulted during the blast recognise it through
            // isCharge.
            CHARGES.add(blast);
        }
        try {
            blast.explode();
            // Listeners may change getToBlow before it is read below; no entities are passed.
            NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, blast, List.of()));
            // Walks a copy, so breaking blocks cannot disturb the list.
            for (BlockPos at : new ArrayList<>(blast.getToBlow())) {
                BlockState hit = level.getBlockState(at);
                // Already-cleared positions are passed over.
                if (hit.isAir()) continue;
                float resistance = hit.getBlock().getExplosionResistance(hit, level, at, blast);
                // Breaks only where resistance is below 9.7: stone at 6 gives 6.3 × 0.3 = 1.89,
                // under 3.
                if ((resistance + SOAK) * SOAK < RADIUS) {
                    hit.getBlock().onBlockExploded(hit, level, at, blast);
                }
            }
        } finally {
            // Removed even when the blast throws.
            synchronized (CHARGES) {
                CHARGES.remove(blast);
            }
        }
        return true;
    }
}
