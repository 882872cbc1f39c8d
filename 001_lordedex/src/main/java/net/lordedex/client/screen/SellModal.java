package net.lordedex.client.screen;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.lordedex.money.Currency;
import net.lordedex.server.Inventories;

/**
 * The sell picker: the player's own inventory, drawn one cell per slot.
 *
 * <p>Coins are shown too, but cannot be picked. A plain stack (see
 * {@link net.lordedex.server.Inventories#isPlain}) opens an order by item id; anything else is
 * consigned as it stands.
 */
final class SellModal extends Modal {
    private static final int CELL = 18;
    private static final int COLUMNS = 9;
    private static final int ROWS = 4;

    private final Forms forms;
    private Rect grid;
    private Rect whatRow;

    SellModal(Forms forms) {
        this.forms = forms;
    }

    @Override
    public String titleKey() {
        return "polis.ui.sell_title";
    }

    @Override
    protected int preferredWidth() {
        return 198;
    }

    @Override
    protected int contentHeight() {
        // These are the grid, its 6-pixel gap, the 18-pixel sentence row and its 6-pixel gap, in
        // the same order compose lays them out.
        return gridHeight() + 6 + 18 + 6;
    }

    private static int gridHeight() {
        // 4 rows of 18 plus the 3-pixel gap before the hotbar make 75 pixels.
        return ROWS * CELL + 3;
    }

    @Override
    protected String[] footerKeys() {
        return new String[] {"polis.ui.buy_order", "polis.ui.cancel"};
    }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        Ui.Column column = new Ui.Column(body());
        Rect gridRow = column.row(gridHeight(), 6);
        // The grid is 9*18 = 162 pixels wide and is centred in the row.
        grid = new Rect(gridRow.x() + (gridRow.width() - COLUMNS * CELL) / 2, gridRow.y(), COLUMNS * CELL, gridHeight());
        whatRow = column.row(18, 6);

        Rect[] cells = footerCells(font);
        add.accept(new PolisButton(
                cells[0], Component.translatable("polis.ui.buy_order"), PolisButton.Style.SECONDARY, () -> answer(
                        forms::buyOrder)));
        add.accept(new PolisButton(
                cells[1], Component.translatable("polis.ui.cancel"), PolisButton.Style.GHOST, () -> host.pop()));
    }

    // The inventory in reading order: the pack's 27 stacked above its hotbar.
    private static int slotOf(int row, int column) {
        // Rows 0 to 2 map to slots 9 to 35, for example row 0 column 0 is slot 9 and row 2 column
        // 8 is slot 35. The last row maps to hotbar slots 0 to 8.
        return row < ROWS - 1 ? COLUMNS + row * COLUMNS + column : column;
    }

    private Rect cellAt(int row, int column) {
        // The gap between the pack and the hotbar.
        int gap = row == ROWS - 1 ? 3 : 0;
        return new Rect(grid.x() + column * CELL, grid.y() + row * CELL + gap, CELL, CELL);
    }

    private static ItemStack stackIn(int slot) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return ItemStack.EMPTY;
        Inventory inventory = client.player.getInventory();
        // With no player, or a slot outside the item list, the cell reads as empty.
        return slot >= 0 && slot < inventory.items.size() ? inventory.getItem(slot) : ItemStack.EMPTY;
    }

    private static String whatFor(ItemStack stack) {
        if (stack.isEmpty()) return I18n.get("polis.ui.sell_pick");
        if (Currency.isCoin(stack.getItem())) return I18n.get("polis.err.coin_not_goods");
        return Inventories.isPlain(stack)
                ? I18n.get("polis.ui.sell_to_book", ItemPickerModal.carried(Inventories.idOf(stack.getItem())))
                : I18n.get("polis.ui.sell_to_consign");
    }

    @Override
    protected void drawBody(Gfx g, Font font, int mx, int my) {
        ItemStack hovered = ItemStack.EMPTY;
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                Rect cell = cellAt(row, column);
                ItemStack stack = stackIn(slotOf(row, column));
                boolean over = cell.contains(mx, my);
                boolean sellable = !stack.isEmpty() && !Currency.isCoin(stack.getItem());
                // The highlight appears only on sellable stacks, but a coin still gets its tooltip
                // and the red sentence.
                Skin.slot(g, cell, over && sellable ? 1f : 0f);
                if (!stack.isEmpty()) {
                    g.item(stack, cell.x() + 1, cell.y() + 1);
                    g.itemDecorations(font, stack, cell.x() + 1, cell.y() + 1);
                }
                if (over) hovered = stack;
            }
        }
        // The item's own tooltip, the way the player's inventory would show it.
        if (!hovered.isEmpty()) g.setItemTooltipForNextFrame(hovered, mx, my);

        // What a click would do, drawn under the grid: a coin is not goods.
        int colour = hovered.isEmpty()
                ? 0xFF8F8A7F
                : Currency.isCoin(hovered.getItem()) ? 0xFFD4644F : 0xFFA6A196;
        drawSentence(g, font, whatFor(hovered), whatRow, colour);
    }

    @Override
    public boolean click(int mx, int my) {
        // Before compose has run the grid is null, and after an answer the grid no longer reacts.
        // Both cases go to the base handling.
        if (grid == null || answered()) return super.click(mx, my);
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                if (!cellAt(row, column).contains(mx, my)) continue;
                int slot = slotOf(row, column);
                ItemStack stack = stackIn(slot);
                // A click on an empty or coin cell is consumed without opening anything, so it
                // never reaches the base handling.
                if (stack.isEmpty() || Currency.isCoin(stack.getItem())) return true;
                if (Inventories.isPlain(stack)) {
                    // A plain stack is ordered by id and the amount carried.
                    String itemId = Inventories.idOf(stack.getItem());
                    // The carried amount is read at click time and captured in the lambda.
                    int carried = ItemPickerModal.carried(itemId);
                    answer(() -> forms.order(itemId, carried));
                } else {
                    // Anything else is consigned as it stands — the stack is copied, not moved.
                    ItemStack copy = stack.copy();
                    answer(() -> forms.consign(slot, copy));
                }
                return true;
            }
        }
        return super.click(mx, my);
    }

    /** The forms a click in the picker opens. */
    interface Forms {
        void order(String itemId, int carried);

        void consign(int slot, ItemStack stack);

        void buyOrder();
    }
}
