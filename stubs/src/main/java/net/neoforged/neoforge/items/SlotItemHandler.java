// Stand-in for NeoForge's SlotItemHandler: a menu slot over one slot of an item handler.
package net.neoforged.neoforge.items;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class SlotItemHandler extends Slot {
    private final IItemHandler handler;
    private final int index;

    public SlotItemHandler(IItemHandler handler, int index, int x, int y) {
        super(new SimpleContainer(0), index, x, y);
        this.handler = handler;
        this.index = index;
    }

    public IItemHandler getItemHandler() { return handler; }

    @Override public ItemStack getItem() { return handler.getStackInSlot(index); }

    @Override public void set(ItemStack stack) {
        // A handler that is not IItemHandlerModifiable is left unchanged here; NeoForge casts to
        // that type without a check, so it throws.
        if (handler instanceof IItemHandlerModifiable modifiable) modifiable.setStackInSlot(index, stack);
    }

    @Override public void setChanged() {}

    @Override public boolean mayPlace(ItemStack stack) { return !stack.isEmpty() && handler.isItemValid(index, stack); }

    @Override public boolean mayPickup(Player player) { return !handler.extractItem(index, 1, true).isEmpty(); }

    @Override public int getMaxStackSize() { return handler.getSlotLimit(index); }

    @Override public ItemStack remove(int count) { return handler.extractItem(index, count, false); }
}
