package net.lordedex.atmos.outpost;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The muster cot's storage: a stall that holds only muster kits, accepts them
 * through any face and gives none out through automation.
 */
public final class MusterCotBlockEntity extends StallBlockEntity {

    /** All slots, offered to every face. */
    private static final int[] EVERY_SLOT = new int[9];

    static {
        // Fills the array with slots 0 to 8.
        for (int slot = 0; slot < EVERY_SLOT.length; slot++) EVERY_SLOT[slot] = slot;
    }

    public MusterCotBlockEntity(BlockPos pos, BlockState state) {
        super(OutpostRegistry.MUSTER_COT_BE.get(), pos, state);
    }

    public static boolean isKit(ItemStack stack) {
        return stack.is(OutpostRegistry.MUSTER_KIT.get());
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.polis_atmos.muster_cot");
    }

    @Override
    protected AbstractContainerMenu menu(int id, Inventory inventory, Player player) {
        return StallMenu.of(id, inventory, this, player, true);
    }

    /** The price of a muster: the first slot's price. */
    int musterPrice() {
        // Slot 0's price is the cost of a muster, whatever slot 0 holds.
        return price(0);
    }

    /** Kits held across all slots. */
    int kits() {
        int total = 0;
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack held = getItem(slot);
            if (isKit(held)) total += held.getCount();
        }
        return total;
    }

    /** Removes {@code count} kits, slot by slot; takes nothing if there are too few. */
    boolean takeKits(int count) {
        // Checking the total first makes this all-or-nothing. With 1 and 3 kits in two slots,
        // takeKits(2) empties the first slot and leaves 2 in the second, while takeKits(5) changes
        // nothing. A count of zero or less returns true and takes nothing.
        if (kits() < count) return false;
        int left = count;
        for (int slot = 0; slot < getContainerSize() && left > 0; slot++) {
            ItemStack held = getItem(slot);
            if (!isKit(held)) continue;
            int given = Math.min(left, held.getCount());
            removeItem(slot, given);
            left -= given;
        }
        return true;
    }

    /**
     * Moves as much of the carried stack as fits into the slots, shrinking it,
     * and returns how many were moved.
     */
    int stock(ItemStack carried) {
        // stock does not check that the item is a kit; its caller in MusterCotBlock.useItemOn
        // does.
        int put = carried.getCount();
        for (int slot = 0; slot < getContainerSize() && !carried.isEmpty(); slot++) {
            ItemStack held = getItem(slot);
            if (held.isEmpty()) {
                // split removes the moved items from carried itself.
                setItem(slot, carried.split(Math.min(carried.getCount(), carried.getMaxStackSize())));
            } else if (ItemStack.isSameItemSameComponents(held, carried)
                && held.getCount() < held.getMaxStackSize()) {
                int room = Math.min(carried.getCount(), held.getMaxStackSize() - held.getCount());
                held.grow(room);
                carried.shrink(room);
                // grow changes the slot's stack in place, not through setItem, so the change is
                // marked here.
                setChanged();
            }
        }
        // For example, 20 carried with room for 5 returns 5 and leaves 15 in the carried stack.
        return put - carried.getCount();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return isKit(stack);
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // Every face gets the same shared array, so callers must not modify it.
        return EVERY_SLOT;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return isKit(stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Kits can be inserted through a face but never pulled out through one.
        return false;
    }
}
