// Stand-in for Minecraft's SimpleContainer: a plain list of slots.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    @Override public int getContainerSize() { return items.size(); }

    /** The stack in a slot; empty for a slot the container does not have. */
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }

    /**
     * Unlike Minecraft, neither caps the stack's size nor calls setChanged.
     */
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }

    public NonNullList<ItemStack> getItems() { return items; }
}
