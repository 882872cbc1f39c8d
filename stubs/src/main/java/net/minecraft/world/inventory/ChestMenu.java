// Stand-in for Minecraft's ChestMenu: a container's rows of slots above the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(int containerId, Inventory inventory, Container container) {
        this.container = container;
        for (int i = 0; i < container.getContainerSize(); i++) addSlot(new Slot(container, i, 0, 0));
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) addSlot(new Slot(inventory, i, 0, 0));
    }

    public Container getContainer() { return container; }
}
