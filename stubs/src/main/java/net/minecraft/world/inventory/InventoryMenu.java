// Stand-in for Minecraft's InventoryMenu: the player's own inventory as a menu.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        // Menu slot i is inventory slot i here; Minecraft's puts crafting and armour slots first.
        for (int i = 0; i < inventory.getContainerSize(); i++) addSlot(new Slot(inventory, i, 0, 0));
    }

    public static final net.minecraft.resources.ResourceLocation BLOCK_ATLAS = net.minecraft.resources.ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
}
