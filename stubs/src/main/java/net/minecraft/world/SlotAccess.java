// Stand-in for Minecraft's SlotAccess: one slot reached by number.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface SlotAccess {
    ItemStack get();

    boolean set(ItemStack stack);

    static SlotAccess forContainer(Container container, int slot) {
        return new SlotAccess() {
            @Override public ItemStack get() { return slot >= 0 && slot < container.getContainerSize() ? container.getItem(slot) : ItemStack.EMPTY; }

            @Override public boolean set(ItemStack stack) {
                // Out-of-range slots give false here; Minecraft's forContainer checks no range
                // itself.
                if (slot < 0 || slot >= container.getContainerSize()) return false;
                container.setItem(slot, stack);
                return true;
            }
        };
    }
}
