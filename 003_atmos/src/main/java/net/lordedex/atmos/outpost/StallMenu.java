/*
 * Builds the menu for a stall: one row of nine stock slots above the player's inventory, with
 * per-slot rules for who may place or take items, and buttons for buying and pricing. The client
 * factories build it over a blank nine-slot container and data array that sync fills. The world
 * path wraps the stall block entity with data built for the viewer. Prices and the manage flag are
 * read from that data, so slot rules and free-stock counts follow it. On a counter, an outsider's
 * clicks are measured before and after to credit donations.
 */
package net.lordedex.atmos.outpost;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The menu of a counter or a muster cot, built over the stall's own stock.
 */
public final class StallMenu extends AbstractContainerMenu {
    /**
     * Stock slot at column c sits at x = 8 + 18c, so column 4 lands at x = 80; the hotbar sits at
     * y = 93 + 58 = 151, below the last main row at 129.
     */
    public static final int STOCK_Y = 18;
    public static final int INVENTORY_Y = 93;
    private static final int COLUMNS = 9;
    private static final int SLOT = 18;
    private static final int LEFT = 8;
    private static final int HOTBAR_GAP = 58;
    /**
     * Main inventory plus hotbar; menu slots 9 to 44 are the player's, the target range in
     * quickMoveStack.
     */
    private static final int PLAYER_SLOTS = 36;

    private final Container stock;
    private final ContainerData data;
    /**
     * True for the muster cot, which keeps one shared price in data entries 0 and 1 and holds only
     * kits.
     */
    private final boolean cot;
    /**
     * Null on menus from the client factories, so button presses and outsider accounting check it
     * first.
     */
    private final StallBlockEntity stall;
    /** What this outsider took out of the free stock and has not put back. */
    private int takenBack;

    private StallMenu(
            MenuType<?> type,
            int id,
            Inventory inventory,
            Container stock,
            ContainerData data,
            StallBlockEntity stall,
            boolean cot) {
        super(type, id);
        // Rejects a stock under nine slots or data shorter than StallBlockEntity.DATA before any
        // slot or entry is indexed.
        checkContainerSize(stock, COLUMNS);
        checkContainerDataCount(data, StallBlockEntity.DATA);
        this.stock = stock;
        this.data = data;
        this.stall = stall;
        this.cot = cot;
        // Paired with stopOpen in removed.
        stock.startOpen(inventory.player);

        for (int column = 0; column < COLUMNS; column++) {
            addSlot(new StockSlot(stock, column, LEFT + column * SLOT, STOCK_Y));
        }
        // Main rows take inventory indices 9 to 35 and the hotbar 0 to 8, giving menu order stock
        // 0 to 8, main 9 to 35, hotbar 36 to 44.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                addSlot(
                        new Slot(
                                inventory,
                                column + row * COLUMNS + COLUMNS,
                                LEFT + column * SLOT,
                                INVENTORY_Y + row * SLOT));
            }
        }
        for (int column = 0; column < COLUMNS; column++) {
            addSlot(new Slot(inventory, column, LEFT + column * SLOT, INVENTORY_Y + HOTBAR_GAP));
        }
        // Registers the data for syncing, so the client's blank data receives the prices and the
        // manage flag.
        addDataSlots(data);
    }

    /**
     * Client-side factory over a blank stock and data that the server's sync fills; with no stall,
     * buttons do nothing and clicks go uncounted.
     */
    public static StallMenu counter(int id, Inventory inventory) {
        return new StallMenu(
                OutpostRegistry.COUNTER_MENU.get(),
                id,
                inventory,
                new SimpleContainer(COLUMNS),
                new SimpleContainerData(StallBlockEntity.DATA),
                null,
                false);
    }

    public static StallMenu cot(int id, Inventory inventory) {
        return new StallMenu(
                OutpostRegistry.MUSTER_COT_MENU.get(),
                id,
                inventory,
                new SimpleContainer(COLUMNS),
                new SimpleContainerData(StallBlockEntity.DATA),
                null,
                true);
    }

    /** Opened from the world. The data is built for the viewer: whether they
        manage the stall depends on who is looking. */
    static StallMenu of(int id, Inventory inventory, StallBlockEntity stall, Player viewer, boolean cot) {
        return new StallMenu(
                cot ? OutpostRegistry.MUSTER_COT_MENU.get() : OutpostRegistry.COUNTER_MENU.get(),
                id,
                inventory,
                stall,
                stall.dataFor(viewer),
                stall,
                cot);
    }

    public boolean isCot() {
        return cot;
    }

    /**
     * Each price spans two data entries joined by CounterRule: slot 3 reads entries 6 and 7, while
     * the cot reads 0 and 1 for every slot.
     */
    public int price(int slot) {
        int at = cot ? 0 : slot;
        return CounterRule.join(data.get(at * 2), data.get(at * 2 + 1));
    }

    public boolean manages() {
        return data.get(StallBlockEntity.MANAGES) == 1;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The button id is decoded against the nine columns; an unreadable id, a client-side menu
        // or a non-server player rejects the press.
        var press = CounterRule.read(id, COLUMNS);
        if (press == null || stall == null || !(player instanceof ServerPlayer buyer)) return false;
        if (press.buy()) {
            // Buying is refused on the cot, to the stall's managers, and on any stall that is not
            // a service counter.
            if (cot || stall.manages(buyer) || !(stall instanceof ServiceCounterBlockEntity counter)) {
                return false;
            }
            counter.buy(buyer, press.slot(), press.all());
            return true;
        }
        // Any other press sets a price and needs a manager; the cot's single price always goes to
        // slot 0.
        if (!stall.manages(buyer)) return false;
        stall.setPrice(cot ? 0 : press.slot(), press.price());
        return true;
    }

    @Override
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // The cot, client-side menus, party members and managers click without accounting.
        if (cot || stall == null || stall.ofParty(player) || stall.manages(player)) {
            super.clicked(slotId, button, type, player);
            return;
        }
        // An outsider's click: compare the free stock before and after to
        // credit what they put in, less what they took out and put back.
        int before = freeGoods();
        super.clicked(slotId, button, type, player);
        int after = freeGoods();
        // takenBack raises the baseline, so items an outsider took earlier count against what they
        // add. Example: with before 10 and nothing taken, they remove 4, so after is 6 and
        // takenBack becomes 4; next click they put in 7, so before 6 plus 4 gives 10 against after
        // 13, and takenBack falls to max(0, -3) = 0.
        int given = CounterRule.donated(before + takenBack, after);
        takenBack = Math.max(0, before + takenBack - after);
        // Only service counters record donations; other stalls just keep the items.
        if (given > 0 && stall instanceof ServiceCounterBlockEntity counter) {
            counter.donated(given);
        }
    }

    /** The number of items in unpriced slots. Sampled around the whole click
        rather than intercepted — shift-click, number-key and drag each move
        stock by a different road. */
    private int freeGoods() {
        int count = 0;
        for (int slot = 0; slot < COLUMNS; slot++) {
            if (price(slot) == 0) count += stock.getItem(slot).getCount();
        }
        return count;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        // A stock stack goes into the player's slots 9 to 44, filled from the end so the hotbar
        // comes first, and only if this viewer may take it.
        if (index < COLUMNS) {
            if (!slot.mayPickup(player) || !moveItemStackTo(stack, COLUMNS, COLUMNS + PLAYER_SLOTS, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Only into the stock slots that will take this stack.
            boolean moved = false;
            // Each stock slot is tried alone after its mayPlace check, so no merge reaches a slot
            // this viewer may not fill; the loop stops once the stack is used up.
            for (int target = 0; target < COLUMNS && !stack.isEmpty(); target++) {
                if (slots.get(target).mayPlace(stack)) {
                    moved |= moveItemStackTo(stack, target, target + 1, false);
                }
            }
            // An empty result tells the caller nothing moved.
            if (!moved) return ItemStack.EMPTY;
        }
        // A drained source slot is cleared through setByPlayer; a partial move only marks it
        // changed.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returns the copy taken before the move, showing what was moved.
        return before;
    }

    @Override
    public boolean stillValid(Player player) {
        return stock.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        stock.stopOpen(player);
    }

    /** On the counter, managers use every slot and others only the unpriced
        ones; the cot takes only kits, and only managers may take them out. */
    private final class StockSlot extends Slot {
        StockSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Kits only, for managers as well.
            if (cot) return MusterCotBlockEntity.isKit(stack);
            if (manages()) return true;
            // On the counter a non-manager may use a slot only while its price is 0.
            return price(getContainerSlot()) == 0;
        }

        @Override
        public boolean mayPickup(Player player) {
            // Only managers may take kits out of the cot.
            if (cot) return manages();
            if (manages()) return true;
            return price(getContainerSlot()) == 0;
        }
    }
}
