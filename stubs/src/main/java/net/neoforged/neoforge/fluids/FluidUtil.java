// Stand-in for NeoForge's FluidUtil: moving fluid between item containers and fluid handlers.
package net.neoforged.neoforge.fluids;

import java.util.Optional;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public final class FluidUtil {
    private FluidUtil() {}

    /** The fluid an item holds in its first tank, when it has a fluid handler and holds any. */
    public static Optional<FluidStack> getFluidContained(ItemStack stack) {
        if (stack.isEmpty()) return Optional.empty();
        IFluidHandlerItem handler = stack.copyWithCount(1).getCapability(Capabilities.FluidHandler.ITEM);
        if (handler == null) return Optional.empty();
        FluidStack drained = handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
        return drained.isEmpty() ? Optional.empty() : Optional.of(drained);
    }

    /** Fills an item's tank from a handler, up to an amount; the container after filling, or FAILURE. */
    public static FluidActionResult tryFillContainer(ItemStack container, IFluidHandler source, int most, Player player, boolean doFill) {
        // The player is ignored in this stub; NeoForge plays the fill sound to a non-null player
        // when filling for real.
        ItemStack one = container.copyWithCount(1);
        IFluidHandlerItem target = one.getCapability(Capabilities.FluidHandler.ITEM);
        if (target == null) return FluidActionResult.FAILURE;
        FluidStack offered = source.drain(most, IFluidHandler.FluidAction.SIMULATE);
        int fits = target.fill(offered, IFluidHandler.FluidAction.SIMULATE);
        if (fits <= 0) return FluidActionResult.FAILURE;
        if (!doFill) return new FluidActionResult(target.getContainer());
        FluidStack moved = source.drain(fits, IFluidHandler.FluidAction.EXECUTE);
        target.fill(moved, IFluidHandler.FluidAction.EXECUTE);
        return new FluidActionResult(target.getContainer());
    }

    /** Empties an item's tank into a handler, up to an amount; the container after, or FAILURE. */
    public static FluidActionResult tryEmptyContainer(ItemStack container, IFluidHandler target, int most, Player player, boolean doDrain) {
        // The player is ignored here too; NeoForge plays the empty sound to a non-null player when
        // draining for real.
        ItemStack one = container.copyWithCount(1);
        IFluidHandlerItem source = one.getCapability(Capabilities.FluidHandler.ITEM);
        if (source == null) return FluidActionResult.FAILURE;
        FluidStack offered = source.drain(most, IFluidHandler.FluidAction.SIMULATE);
        int fits = target.fill(offered, IFluidHandler.FluidAction.SIMULATE);
        if (fits <= 0) return FluidActionResult.FAILURE;
        if (!doDrain) return new FluidActionResult(source.getContainer());
        target.fill(source.drain(fits, IFluidHandler.FluidAction.EXECUTE), IFluidHandler.FluidAction.EXECUTE);
        return new FluidActionResult(source.getContainer());
    }

    /** A player's held container poured into the handler (or filled from it); true when fluid moved. */
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, IFluidHandler handler) {
        ItemStack held = player.getItemInHand(hand);
        FluidActionResult result = tryEmptyContainer(held, handler, Integer.MAX_VALUE, player, true);
        if (!result.isSuccess()) result = tryFillContainer(held, handler, Integer.MAX_VALUE, player, true);
        if (!result.isSuccess()) return false;
        if (player.getAbilities().instabuild) return true;
        if (held.getCount() == 1) player.setItemInHand(hand, result.getResult());
        else {
            held.shrink(1);
            if (!player.getInventory().add(result.getResult())) player.drop(result.getResult(), false);
        }
        return true;
    }
}
