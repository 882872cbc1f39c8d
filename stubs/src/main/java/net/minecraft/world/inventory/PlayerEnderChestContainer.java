// Stand-in for Minecraft's PlayerEnderChestContainer: a player's own ender chest.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class PlayerEnderChestContainer implements Container {
    private final NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);

    @Override public int getContainerSize() { return items.size(); }

    @Override public ItemStack getItem(int slot) { return items.get(slot); }

    /**
     * Unlike Minecraft's, setting a slot here calls no setChanged.
     */
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }
}
