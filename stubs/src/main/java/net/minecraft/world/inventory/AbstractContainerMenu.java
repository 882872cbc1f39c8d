// Stand-in for Minecraft's AbstractContainerMenu: an open menu and its slots.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    private final MenuType<?> menuType;

    protected AbstractContainerMenu() {
        this(null);
    }

    protected AbstractContainerMenu(MenuType<?> menuType) {
        this.menuType = menuType;
    }

    /** The menu's registered type; a menu without one refuses, as the player's inventory does. */
    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }
    private net.minecraft.world.item.ItemStack carried = net.minecraft.world.item.ItemStack.EMPTY;

    /** The stack held on the pointer while the menu is open. */
    public net.minecraft.world.item.ItemStack getCarried() { return carried; }

    public void setCarried(net.minecraft.world.item.ItemStack stack) { this.carried = stack; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }
}
