// Stand-in for NeoForge's IFluidHandlerItem: the tanks of an item, and the item as it is after filling or draining.
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    ItemStack getContainer();
}
