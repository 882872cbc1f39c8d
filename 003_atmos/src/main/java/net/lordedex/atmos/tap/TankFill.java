package net.lordedex.atmos.tap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidActionResult;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Filling an item's tank straight from a fluid-holding block.
 */
final class TankFill {
    private TankFill() {}

    /**
     * Fills {@code stack} from the fluid capability of {@code context}'s block - the clicked face,
     * else the side-less handler. PASS without a player, on a Wellhead, or without a fluid handler;
     * otherwise a sided success, with a message when nothing was filled.
     *
     * @param capacity the tank's size in millibuckets
     * @param held     the millibuckets already in {@code stack}
     * @param fullKey  the message when the tank is full
     * @param noneKey  the message when the block has nothing to give
     */
    static InteractionResult fromBlock(ItemStack stack, UseOnContext context, int capacity,
                                       int held, String fullKey, String noneKey) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos pos = context.getClickedPos();
        // A Wellhead is left to its own block handling, which feeds it from filled containers.
        if (player == null || Wellheads.wellhead(level.getBlockState(pos))) return InteractionResult.PASS;
        // The clicked face is tried first, because a block may expose different handlers per side.
        IFluidHandler source = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, context.getClickedFace());
        // Fall back to the side-less handler.
        if (source == null) source = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, null);
        if (source == null) return InteractionResult.PASS;
        // Only the server fills. The client just reports success.
        if (!level.isClientSide) {
            // The last argument executes the fill, taking at most capacity millibuckets from the
            // source.
            FluidActionResult filled = FluidUtil.tryFillContainer(stack, source, capacity, player, true);
            if (filled.isSuccess()) {
                // The filled stack returned by the fill replaces the one in hand.
                player.setItemInHand(context.getHand(), filled.getResult());
            } else {
                // Either the tank is full or the block had nothing to give.
                player.displayClientMessage(Component.translatable(
                        CutRule.room(held, capacity) <= 0 ? fullKey : noneKey)
                        .withStyle(ChatFormatting.GRAY), true);
            }
        }
        // Success on the client, consume on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
