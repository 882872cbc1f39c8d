// Stand-in for Minecraft's CompoundContainer: two containers shown as one (a double chest).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/**
 * stillValid, setChanged, startOpen and stopOpen use Container's defaults here, whereas the game
 * forwards them to both halves.
 */
public class CompoundContainer implements Container {
    private final Container first, second;

    public CompoundContainer(Container first, Container second) {
        this.first = first;
        this.second = second;
    }

    @Override public int getContainerSize() { return first.getContainerSize() + second.getContainerSize(); }

    @Override public ItemStack getItem(int slot) {
        return slot < first.getContainerSize() ? first.getItem(slot) : second.getItem(slot - first.getContainerSize());
    }

    @Override public void setItem(int slot, ItemStack stack) {
        if (slot < first.getContainerSize()) first.setItem(slot, stack);
        else second.setItem(slot - first.getContainerSize(), stack);
    }
}
