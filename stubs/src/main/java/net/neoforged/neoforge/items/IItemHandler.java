// Stand-in for NeoForge's IItemHandler: numbered slots that stacks can be put into and taken from.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Puts a stack in; answers what is left over. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Takes up to an amount out; answers what was taken. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
