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

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this(menuType);
        this.containerId = containerId;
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

    public int containerId;
    private final java.util.List<ContainerData> data = new java.util.ArrayList<>();

    public Slot getSlot(int index) { return slots.get(index); }

    /**
     * Always true in this stub; in the game every menu must define this check itself.
     */
    public boolean stillValid(net.minecraft.world.entity.player.Player player) { return true; }

    /** Shift-click: moves a slot's stack elsewhere; a plain menu moves nothing. */
    public net.minecraft.world.item.ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    public boolean clickMenuButton(net.minecraft.world.entity.player.Player player, int id) { return false; }

    /** The menu closes: what the pointer holds goes back to the player. */
    public void removed(net.minecraft.world.entity.player.Player player) {
        // Done here for any player, living or not; the game does it only for a server player, and
        // drops the stack instead when that player is dead or has left.
        if (!carried.isEmpty()) {
            if (!player.getInventory().add(carried)) player.drop(carried, false);
            carried = net.minecraft.world.item.ItemStack.EMPTY;
        }
    }

    protected void addDataSlots(ContainerData values) { data.add(values); }

    protected static void checkContainerSize(net.minecraft.world.Container container, int size) {
        if (container.getContainerSize() < size) throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + size);
    }

    protected static void checkContainerDataCount(ContainerData values, int count) {
        if (values.getCount() < count) throw new IllegalArgumentException("Container data count " + values.getCount() + " is smaller than expected " + count);
    }

    /** A click on a slot: pick up or put down (button 0 all, 1 half or one; the carried item may take the click instead), shift-click, or throw. */
    public void clicked(int slotId, int button, ClickType type, net.minecraft.world.entity.player.Player player) {
        // Out-of-range ids are ignored here, including the click outside the window, which in the
        // game drops the carried stack.
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        net.minecraft.world.item.ItemStack here = slot.getItem();
        switch (type) {
            case QUICK_MOVE -> {
                if (!slot.mayPickup(player)) return;
                for (net.minecraft.world.item.ItemStack moved = quickMoveStack(player, slotId);
                     !moved.isEmpty() && net.minecraft.world.item.ItemStack.isSameItem(slot.getItem(), moved);
                     moved = quickMoveStack(player, slotId)) { }
            }
            case THROW -> {
                if (here.isEmpty() || !slot.mayPickup(player)) return;
                player.drop(slot.remove(button == 0 ? 1 : here.getCount()), true);
            }
            case PICKUP -> {
                ClickAction action = button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
                // Only the carried item may take the click here; the game also asks the slot's
                // item.
                if (!carried.isEmpty() && carried.getItem().overrideStackedOnOther(carried, slot, action, player)) return;
                if (carried.isEmpty()) {
                    if (here.isEmpty() || !slot.mayPickup(player)) return;
                    carried = slot.remove(button == 0 ? here.getCount() : (here.getCount() + 1) / 2);
                } else if (slot.mayPlace(carried)) {
                    if (here.isEmpty() || net.minecraft.world.item.ItemStack.isSameItemSameComponents(here, carried)) {
                        int room = slot.getMaxStackSize(carried) - here.getCount();
                        int put = Math.min(room, button == 0 ? carried.getCount() : 1);
                        if (put <= 0) return;
                        if (here.isEmpty()) slot.setByPlayer(carried.copyWithCount(put));
                        else here.grow(put);
                        carried.shrink(put);
                        if (carried.isEmpty()) carried = net.minecraft.world.item.ItemStack.EMPTY;
                        slot.setChanged();
                    } else if (slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                        slot.setByPlayer(carried);
                        carried = here;
                    }
                }
            }
            // Swap, clone, pick-up-all and drag clicks do nothing in this stub.
            default -> { }
        }
    }

    /** Moves as much of a stack as fits into slots start..end-1 (backwards when asked); true when any moved. */
    protected boolean moveItemStackTo(net.minecraft.world.item.ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverse ? end - 1 - n : start + n);
            net.minecraft.world.item.ItemStack here = slot.getItem();
            if (!here.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(here, stack) && slot.mayPlace(stack)) {
                int put = Math.min(stack.getCount(), slot.getMaxStackSize(here) - here.getCount());
                if (put > 0) {
                    here.grow(put);
                    stack.shrink(put);
                    slot.setChanged();
                    moved = true;
                }
            }
        }
        for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverse ? end - 1 - n : start + n);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int put = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                slot.setByPlayer(stack.copyWithCount(put));
                stack.shrink(put);
                slot.setChanged();
                moved = true;
            }
        }
        return moved;
    }
}
