/*
 * Builds the container for the decontamination chamber and routes shift-clicks between its slots.
 * The public constructor serves the client with fresh empty handlers and eight data values. The
 * package constructor wraps a chamber's own handlers. Both feed the private constructor, which
 * adds slots in a fixed order that quickMoveStack and the screen rely on: 0-5 input, 6 filter,
 * 7-12 output, 13 spent, 14-40 backpack, 41-49 hotbar. The eight synced values travel through the
 * ContainerData registered last and are read back by index through data().
 */
package net.lordedex.atmos.create;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;
import net.lordedex.atmos.air.Masks;
import net.lordedex.atmos.contamination.Contamination;

/**
 * Menu of the decontamination chamber: six input slots, a filter slot, six output slots, a spent
 * filter slot and the player inventory.
 *
 * <p>The input slots only take items that are {@link Contamination#dirty contaminated}; the filter
 * slot only takes masks/filters with a tier. Output and spent slots are take-only.
 *
 * <p>The client-side menu has no chamber and uses empty handlers of the same sizes.
 */
public final class DeconChamberMenu extends AbstractContainerMenu {

    /**
     * Panel size in pixels; the screen copies these into its image width and height.
     */
    public static final int WIDTH = 176;
    public static final int HEIGHT = 206;
    // Size of one slot tile in pixels.
    public static final int CELL = 18;
    // X of the first column of the input and output grids; columns advance CELL per slot.
    public static final int INPUT_X = 26;
    public static final int OUTPUT_X = 116;
    /**
     * Top of both grids. A slot's row is its index divided by COLUMNS, so six slots fill two rows
     * of three.
     */
    public static final int GRID_Y = 18;
    public static final int COLUMNS = 3;
    // The supply line: filter slot and spent filter slot.
    public static final int FILTER_X = 26;
    public static final int SPENT_X = 44;
    public static final int SUPPLY_Y = 60;
    public static final int INVENTORY_Y = 124;
    public static final int HOTBAR_Y = 182;

    /**
     * Places the item one pixel inside its well; the screen draws each well at the slot position
     * minus one.
     */
    private static final int SLOT_INSET = 1;
    private static final int PLAYER_COLUMNS = 9;
    private static final int PLAYER_ROWS = 3;
    /**
     * Count of chamber slots added before the player's; quickMoveStack treats every index below it
     * as a machine slot.
     */
    private static final int MACHINE_SLOTS = 14;
    /**
     * 27 backpack slots plus 9 hotbar slots, 36 in total.
     */
    private static final int PLAYER_SLOTS = PLAYER_ROWS * PLAYER_COLUMNS + PLAYER_COLUMNS;

    private final DeconChamberBlockEntity chamber;
    private final ContainerData data;

    public DeconChamberMenu(int windowId, Inventory inventory) {
        this(windowId, inventory,
            new ItemStackHandler(6),
            new ItemStackHandler(1),
            new ItemStackHandler(6),
            new ItemStackHandler(1),
            new SimpleContainerData(8), null);
    }

    DeconChamberMenu(int windowId, Inventory inventory, DeconChamberBlockEntity chamber, ContainerData data) {
        this(windowId, inventory, chamber.input(), chamber.filters(), chamber.output(), chamber.spent(), data, chamber);
    }

    private DeconChamberMenu(int windowId, Inventory inventory,
                             IItemHandler input, IItemHandler filters, IItemHandler output, IItemHandler spent,
                             ContainerData data, DeconChamberBlockEntity chamber) {
        super(CreateCompat.DECON_MENU.get(), windowId);
        this.chamber = chamber;
        this.data = data;
        // Fails at once if the data holds fewer than the eight values that data() and the screen
        // read.
        checkContainerDataCount(data, 8);

        // Every slot sits inset by one inside its 18px well.
        for (int slot = 0; slot < 6; slot++) {
            // Slot 4, for example, lands in column 1 and row 1, so at x 26 + 18 + 1 = 45 and y 18
            // + 18 + 1 = 37.
            addSlot(new LoadSlot(input, slot,
                INPUT_X + (slot % COLUMNS) * CELL + SLOT_INSET, GRID_Y + (slot / COLUMNS) * CELL + SLOT_INSET));
        }
        addSlot(new FilterSlot(filters, 0, FILTER_X + SLOT_INSET, SUPPLY_Y + SLOT_INSET));

        for (int slot = 0; slot < 6; slot++) {
            addSlot(new TakeOnlySlot(output, slot,
                OUTPUT_X + (slot % COLUMNS) * CELL + SLOT_INSET, GRID_Y + (slot / COLUMNS) * CELL + SLOT_INSET));
        }
        addSlot(new TakeOnlySlot(spent, 0, SPENT_X + SLOT_INSET, SUPPLY_Y + SLOT_INSET));

        for (int row = 0; row < PLAYER_ROWS; row++) {
            for (int column = 0; column < PLAYER_COLUMNS; column++) {
                // Backpack slots map to player inventory indices 9-35, past the hotbar's 0-8; row
                // 0 column 0 is inventory index 9.
                addSlot(new Slot(inventory, column + row * PLAYER_COLUMNS + PLAYER_COLUMNS,
                    8 + column * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int column = 0; column < PLAYER_COLUMNS; column++) {
            addSlot(new Slot(inventory, column, 8 + column * 18, HOTBAR_Y));
        }
        // Registered after all slots so these eight values are kept in step with the client's
        // copy.
        addDataSlots(data);
    }

    /** One synced value: progress, total, status, water, layer, filter tier, items, water needed. */
    public int data(int index) {
        return this.data.get(index);
    }

    @Override
    public boolean stillValid(Player player) {
        // The client menu has no chamber and always stays valid. The server closes it once the
        // player is out of reach of the block entity or the block entity is gone.
        return chamber == null || Container.stillValidBlockEntity(chamber, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();

        // With 14 machine slots and 36 player slots, the backpack spans 14-40, the hotbar starts
        // at 41 and end is 50, exclusive.
        int backpackStart = MACHINE_SLOTS;
        int hotbarStart = backpackStart + PLAYER_SLOTS - PLAYER_COLUMNS;
        int end = backpackStart + PLAYER_SLOTS;

        if (index < MACHINE_SLOTS) {
            // Machine slots empty into the player inventory, searching from the end so the hotbar
            // fills first.
            if (!moveItemStackTo(stack, backpackStart, end, true)) {
                return ItemStack.EMPTY;
            }
        } else if (Contamination.dirty(stack)) {
            if (!moveItemStackTo(stack, 0, 6, false)) {
                return ItemStack.EMPTY;
            }
        } else if (Masks.tierOf(stack) >= 0) {
            if (!moveItemStackTo(stack, 6, 7, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index < hotbarStart) {
            if (!moveItemStackTo(stack, hotbarStart, end, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, backpackStart, hotbarStart, false)) {
            return ItemStack.EMPTY;
        }

        // When the whole stack moved, the source slot is cleared; otherwise it is marked changed
        // so the smaller stack syncs. The copy taken before the move is returned.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return before;
    }

    /** Accepts only contaminated items. */
    private static final class LoadSlot extends SlotItemHandler {
        LoadSlot(IItemHandler handler, int index, int x, int y) {
            super(handler, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Contamination is checked before the handler's own insert check.
            return Contamination.dirty(stack) && super.mayPlace(stack);
        }
    }

    /** Accepts only items that have a mask/filter tier. */
    private static final class FilterSlot extends SlotItemHandler {
        FilterSlot(IItemHandler handler, int index, int x, int y) {
            super(handler, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // A negative tier refuses the item; tier 0 and above is accepted.
            return Masks.tierOf(stack) >= 0;
        }
    }

    private static final class TakeOnlySlot extends SlotItemHandler {
        TakeOnlySlot(IItemHandler handler, int index, int x, int y) {
            super(handler, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Refusing every placement also keeps shift-clicks and drags out of these slots, so
            // items can only be taken from them.
            return false;
        }
    }
}
