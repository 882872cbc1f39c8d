// Stand-in for Minecraft's Slot: one slot of a container, as a menu shows it.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;
    public int index;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
    }

    public ItemStack getItem() { return container.getItem(slot); }

    public void set(ItemStack stack) { container.setItem(slot, stack); }

    public int getContainerSlot() { return slot; }

    /** Whether the player may take from and put into this slot. */
    public boolean allowModification(net.minecraft.world.entity.player.Player player) { return true; }

    public void setChanged() { container.setChanged(); }
}
