// Stand-in for Minecraft's ContainerEntity: an entity that holds stacks (chest boat, chest cart).
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface ContainerEntity {
    NonNullList<ItemStack> getItemStacks();
}
