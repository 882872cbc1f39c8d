// Stand-in for Minecraft's Slot: one slot of a container, as a menu shows it.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;
    public int index;
    /** Where the slot sits on its screen. */
    public int x;
    public int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() { return container.getItem(slot); }

    public void set(ItemStack stack) { container.setItem(slot, stack); }

    public int getContainerSlot() { return slot; }

    /** Whether the player may take from and put into this slot. */
    public boolean allowModification(net.minecraft.world.entity.player.Player player) { return true; }

    public void setChanged() { container.setChanged(); }

    public boolean hasItem() { return !getItem().isEmpty(); }

    public void setByPlayer(ItemStack stack) { set(stack); }

    public boolean mayPlace(ItemStack stack) { return true; }

    public boolean mayPickup(net.minecraft.world.entity.player.Player player) { return true; }

    public int getMaxStackSize() { return container.getMaxStackSize(); }

    public int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }

    /** Takes up to count out of the slot. */
    public ItemStack remove(int count) { return container.removeItem(slot, count); }
}
