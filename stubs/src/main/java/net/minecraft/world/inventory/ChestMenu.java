// Stand-in for Minecraft's ChestMenu: a container's rows of slots above the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    /** The container's slots, then the player's 36 (hotbar first). */
    public ChestMenu(int containerId, Inventory inventory, Container container) {
        this.containerId = containerId;
        this.container = container;
        for (int i = 0; i < container.getContainerSize(); i++) addSlot(new Slot(container, i, 0, 0));
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) addSlot(new Slot(inventory, i, 0, 0));
    }

    /** Rows of nine over the container, then the player's 27 main slots and the hotbar, placed as the screen shows them. */
    public ChestMenu(MenuType<?> type, int id, Inventory inventory, Container container, int rows) {
        super(type, id);
        this.container = container;
        container.startOpen(inventory.player);
        // No size check here; Minecraft's ChestMenu first requires the container to hold rows
        // times nine slots.
        for (int row = 0; row < rows; row++) for (int column = 0; column < 9; column++) addSlot(new Slot(container, column + row * 9, 8 + column * 18, 18 + row * 18));
        for (int row = 0; row < 3; row++) for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 103 + row * 18 + (rows - 4) * 18));
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 8 + column * 18, 161 + (rows - 4) * 18));
    }

    public static ChestMenu threeRows(int id, Inventory inventory, Container container) {
        return new ChestMenu(MenuType.GENERIC_9x3, id, inventory, container, 3);
    }

    public Container getContainer() { return container; }

    @Override public boolean stillValid(Player player) { return container.stillValid(player); }

    @Override public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
    }
}
