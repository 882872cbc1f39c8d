// Stand-in for NeoForge's ItemHandlerHelper: putting stacks into item handlers and players.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() {}

    /** Puts a stack into the handler, slot by slot; answers what did not fit. */
    public static ItemStack insertItem(IItemHandler handler, ItemStack stack, boolean simulate) {
        if (handler == null || stack.isEmpty()) return stack;
        for (int i = 0; i < handler.getSlots() && !stack.isEmpty(); i++) stack = handler.insertItem(i, stack, simulate);
        return stack;
    }

    /** Puts onto matching stacks first, then into empty slots; answers what did not fit. */
    public static ItemStack insertItemStacked(IItemHandler handler, ItemStack stack, boolean simulate) {
        if (handler == null || stack.isEmpty()) return stack;
        for (int i = 0; i < handler.getSlots() && !stack.isEmpty(); i++) {
            ItemStack here = handler.getStackInSlot(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) stack = handler.insertItem(i, stack, simulate);
        }
        for (int i = 0; i < handler.getSlots() && !stack.isEmpty(); i++) {
            if (handler.getStackInSlot(i).isEmpty()) stack = handler.insertItem(i, stack, simulate);
        }
        return stack;
    }
}
