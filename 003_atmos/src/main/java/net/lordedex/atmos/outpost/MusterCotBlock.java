/*
 * Provides a stall that keeps muster kits. Using it with a kit moves as many as fit from the held
 * stack into the cot's storage. An empty-hand use opens the stall menu when sneaking and otherwise
 * binds the player to this cot through Musters. Both uses go ahead only when claimedBy returns a
 * block entity. standAt finds where a player can stand next to a cot.
 */
package net.lordedex.atmos.outpost;

import com.mojang.serialization.MapCodec;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The muster cot: a {@link StallBlock} that is stocked with kits, binds the
 * player who uses it, and opens its stall menu when used while sneaking.
 */
public final class MusterCotBlock extends StallBlock {

    /**
     * Built from properties alone; the slab shape is fixed in the constructor.
     */
    public static final MapCodec<MusterCotBlock> CODEC = simpleCodec(MusterCotBlock::new);

    public MusterCotBlock(BlockBehaviour.Properties properties) {
        // A single low slab.
        super(properties, new double[][] {{0, 0, 1, 16, 8, 15}});
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MusterCotBlockEntity(pos, state);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        // Only kits are stocked; anything else falls through to the plain use.
        if (!MusterCotBlockEntity.isKit(held)) {
            // Other items fall through to useWithoutItem, so sneaking with any non-kit item still
            // opens the menu.
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (player instanceof ServerPlayer ally) {
            // Stocking needs the claimed entity to be a cot; otherwise nothing moves, yet the use
            // is still consumed.
            if (claimedBy(level, pos, ally) instanceof MusterCotBlockEntity cot) {
                // stock shrinks the held stack in place, so the kits leave the player's hand; 0
                // means every slot was full, and the message also shows the cot's new kit total.
                int stocked = cot.stock(held);
                say(ally, Component.translatable(stocked > 0
                        ? "polis_atmos.muster.stocked" : "polis_atmos.muster.full",
                    stocked, cot.kits()), ChatFormatting.GRAY);
            }
            return ItemInteractionResult.CONSUME;
        }
        // The client reports SUCCESS while the server does the stocking.
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!(player instanceof ServerPlayer ally)) return InteractionResult.SUCCESS;
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        StallBlockEntity stall = claimedBy(level, pos, ally);
        // Without a claimed stall the use is consumed and nothing happens.
        if (stall == null) return InteractionResult.CONSUME;
        if (ally.isShiftKeyDown()) {
            ally.openMenu(stall);
            return InteractionResult.CONSUME;
        }
        // bind's result only chooses the message; the details line goes to chat either way.
        boolean bound = Musters.get(server.getServer()).bind(ally, server, pos);
        say(ally, Component.translatable(bound
                ? "polis_atmos.muster.bound" : "polis_atmos.muster.bound_nowhere"), ChatFormatting.AQUA);
        ally.displayClientMessage(Component.translatable("polis_atmos.muster.bound_details")
            .withStyle(ChatFormatting.GRAY), false);
        return InteractionResult.CONSUME;
    }

    /**
     * A safe place for a player to stand: on top of the cot first, then beside
     * it; null if there is none.
     */
    static Vec3 standAt(Level level, BlockPos cot) {
        // Tries standing on top of the cot first.
        Vec3 spot = DismountHelper.findSafeDismountLocation(EntityType.PLAYER, level, cot.above(), true);
        if (spot != null) return spot;
        // Then tries the four neighbours in north, east, south, west order and returns the first
        // safe spot.
        for (Direction around : Direction.Plane.HORIZONTAL) {
            spot = DismountHelper.findSafeDismountLocation(EntityType.PLAYER, level, cot.relative(around), true);
            if (spot != null) return spot;
        }
        // Null when neither the top nor any side is safe.
        return null;
    }
}
