package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.lordedex.server.Inventories;

/**
 * Pick the item a listing is for. Two halves: what you carry
 * ({@link #carried(String) you carry}) and every registered item, searchable.
 */
public final class ItemPickerModal extends Modal {
    /**
     * Cell size in px. Layout, hit-testing, column count and scroll steps all use it, so changing
     * it moves all of them together.
     */
    private static final int CELL = 18;

    /** Every item except air - built once. */
    private static List<Item> cachedItems;

    private final Consumer<Item> onPick;

    /** What you carry right now - the top shelf, shown whether or not you
     *  search. */
    private final List<Item> carried = new ArrayList<>();

    private Rect carriedRow;

    private Rect grid;
    /** The items matching the search box right now. */
    private List<Item> filtered = new ArrayList<>();
    private int columns = 12;

    private int scroll;

    public ItemPickerModal(Consumer<Item> onPick) {
        this.onPick = onPick;
        collectCarried();
        applyFilter("");
    }

    @Override
    public String titleKey() {
        return "polis.ui.catalog";
    }

    @Override
    protected int preferredWidth() {
        return 300;
    }

    @Override
    protected boolean scrollsItself() {
        return true;
    }

    @Override
    protected int contentHeight() {
        // Search, then the whole picker: it is everything, so it gives space.
        return 260;
    }

    /** The full registry, built once and reused.
     *  Contents are fixed once registered, so nothing invalidates this. */
    private static List<Item> allItems() {
        // The list is built on first use and then shared by every picker for the rest of the
        // session.
        if (cachedItems == null) {
            List<Item> all = new ArrayList<>();
            for (Item item : BuiltInRegistries.ITEM) {
                // Air is what an id that does not parse turns into, and it reads as "no item
                // chosen", so it is never offered.
                if (item != Items.AIR) {
                    all.add(item);
                }
            }
            cachedItems = all;
        }
        return cachedItems;
    }

    /** The distinct items in the inventory, in the order they are first found. */
    private void collectCarried() {
        Minecraft mc = Minecraft.getInstance();
        // Without a player the shelf stays empty, and compose then leaves out the carried row and
        // its heading.
        if (mc.player == null) {
            return;
        }
        // LinkedHashSet keeps the order found (and drops duplicates), so the
        // shelf reads the same way the bag does.
        Set<Item> found = new LinkedHashSet<>();
        Inventory inv = mc.player.getInventory();
        // Only the indices of inv.items are walked.
        for (int i = 0; i < inv.items.size(); i++) {
            ItemStack stack = inv.getItem(i);
            // Empty stacks are skipped, so an empty slot adds nothing to the shelf.
            if (!stack.isEmpty() && stack.getItem() != Items.AIR) {
                found.add(stack.getItem());
            }
        }
        carried.addAll(found);
    }

    private final Draft searchTyped = new Draft();

    /** Narrows the grid to items whose name or id contains the query, and
     *  scrolls back to the top. An empty query shows everything. */
    public void applyFilter(String query) {
        // A null query counts as empty. The Locale.ROOT lower-casing makes the match
        // case-insensitive and the same in every locale.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // Scroll returns to the top because the old offset can lie past the end of a shorter
        // result list.
        scroll = 0;
        List<Item> out = new ArrayList<>();
        for (Item item : allItems()) {
            if (!q.isEmpty() && !matches(item, q)) {
                continue;
            }
            out.add(item);
        }
        filtered = out;
    }

    /** Display name first, then the registry id. */
    private static boolean matches(Item item, String q) {
        // The display name is matched in the client's language, so the same query can find
        // different items in another language.
        if (new ItemStack(item).getHoverName().getString().toLowerCase(Locale.ROOT).contains(q)) {
            return true;
        }
        return BuiltInRegistries.ITEM.getKey(item).toString().toLowerCase(Locale.ROOT).contains(q);
    }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        Ui.Column col = new Ui.Column(body());
        // The way out is placed first, on the search row's right.
        Ui.Row search = new Ui.Row(col.row(16, 6), 6);
        Rect closeRect = search.fromRight(Ui.buttonWidth(font, I18n.get("polis.ui.cancel")));
        Rect searchRect = search.rest();
        EditBox box = PolisField.bare(font, searchRect,
                Component.translatable("polis.ui.hint_search"));
        // Room for a full "namespace:path" id.
        box.setMaxLength(60);
        searchTyped.bind(box, this::applyFilter);
        add.accept(box);
        add.accept(new PolisButton(closeRect, Component.translatable("polis.ui.cancel"),
                PolisButton.Style.GHOST, () -> host.pop()));
        if (!carried.isEmpty()) {
            col.row(9, 3);
            carriedRow = col.row(CELL, 6);
        } else {
            carriedRow = null;
        }
        col.row(9, 3);
        grid = col.rest();
        // Derived, not measured: 18px a cell, whatever the modal came to.
        columns = Math.max(6, grid.width() / CELL);
    }

    @Override
    protected void drawBody(Gfx g, Font font, int mouseX, int mouseY) {
        Component tip = null;
        int mx = mouseX, my = mouseY;
        if (carriedRow != null) {
            Ui.heading(g, font,
                    new Rect(carriedRow.x(), carriedRow.y() - 9 - 2, carriedRow.width(), 9),
                    I18n.get("polis.ui.in_your_bag"));
            int limit = carriedShown();
            for (int i = 0; i < limit; i++) {
                int col = i;
                // The carried items form a single row that never wraps; carriedShown() caps how
                // many cells fit.
                Rect cell = new Rect(carriedRow.x() + col * CELL, carriedRow.y(), CELL, CELL);
                boolean hot = cell.contains(mouseX, mouseY);
                Skin.slot(g, cell, new ItemStack(carried.get(i)), hot ? 1f : 0f);
                if (hot) {
                    tip = new ItemStack(carried.get(i)).getHoverName();
                }
            }
        }
        Ui.heading(g, font,
                new Rect(grid.x(), grid.y() - 9 - 2, grid.width(), 9),
                I18n.get("polis.ui.all_items"));
        Skin.well(g, grid);
        if (filtered.isEmpty()) {
            // A search with no hits says so instead of showing an empty well.
            g.text(font, I18n.get("polis.ui.nothing_found"), grid.x() + 6, grid.y() + 6, -7370113);
            return;
        }
        g.enableScissor(grid.x() + 1, grid.y() + 1, grid.right() - 1, grid.bottom() - 1);
        for (int i = 0; i < filtered.size(); i++) {
            int col = i % columns;
            int row = i / columns;
            // The +1 places cells inside the well's border, and scroll shifts them up.
            Rect cell = new Rect(grid.x() + col * CELL + 1, grid.y() + row * CELL - scroll + 1, CELL, CELL);
            // Cull: only cells inside the well are drawn.
            if (cell.bottom() < grid.y() || cell.y() > grid.bottom()) {
                continue;
            }
            // Testing the grid as well keeps a cell scrolled under the heading from lighting up or
            // showing a tooltip.
            boolean hot = cell.contains(mouseX, mouseY) && grid.contains(mouseX, mouseY);
            Skin.slot(g, cell, new ItemStack(filtered.get(i)), hot ? 1f : 0f);
            if (hot) {
                tip = new ItemStack(filtered.get(i)).getHoverName();
            }
        }
        g.disableScissor();
        // Content height is the row count times CELL. For example, 25 items in 12 columns make 3
        // rows, which is 54px.
        Skin.scrollbar(g, new Rect(grid.right() - 3 - 1, grid.y() + 1,
                        3, grid.height() - 2),
                ((filtered.size() + columns - 1) / columns) * CELL,
                scroll, grid.contains(mouseX, mouseY));
        // The tooltip is set once, after the scissor is off; the last hovered cell wins.
        if (tip != null) {
            g.setTooltipForNextFrame(tip, mx, my);
        }
    }

    @Override
    public boolean click(int mouseX, int mouseY) {
        // A click outside the modal returns false so something else can handle it. Every click
        // inside is consumed, even one that picks nothing.
        if (!bounds.contains(mouseX, mouseY)) {
            return false;
        }
        if (carriedRow != null && carriedRow.contains(mouseX, mouseY)) {
            // A click past the last shown cell in the carried row is swallowed without a pick.
            int idx = (mouseX - carriedRow.x()) / CELL;
            if (idx >= 0 && idx < carriedShown()) {
                Item picked = carried.get(idx);
                answer(() -> onPick.accept(picked));
            }
            return true;
        }
        if (grid == null || !grid.contains(mouseX, mouseY)) {
            return true;
        }
        int col = (mouseX - grid.x()) / CELL;
        int row = (mouseY - grid.y() + scroll) / CELL;
        // A click to the right of the last column is ignored, so it never wraps into the next row.
        if (col < 0 || col >= columns) {
            return true;
        }
        int index = row * columns + col;
        if (index >= 0 && index < filtered.size()) {
            Item picked = filtered.get(index);
            answer(() -> onPick.accept(picked));
        }
        return true;
    }

    private int carriedShown() {
        // For example, a 280px row shows at most 15 of the carried items.
        return carriedRow == null ? 0 : Math.min(carried.size(), Math.max(0, carriedRow.width() / CELL));
    }

    @Override
    public void scroll(double delta) {
        if (grid == null) {
            return;
        }
        int rows = (filtered.size() + columns - 1) / columns;
        // For example, 100 items in 12 columns make 9 rows, which is 162px; with a 150px grid the
        // largest scroll is 12px.
        int maxScroll = Math.max(0, rows * CELL - grid.height());
        // Positive delta scrolls up. One notch moves one 18px row, clamped to the range 0 to
        // maxScroll.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (delta * CELL)));
    }

    /** A stack of one of the item; air for an id that does not parse. */
    public static ItemStack stackOf(String itemId) {
        return new ItemStack(itemOf(itemId));
    }

    public static Item itemOf(String itemId) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        // tryParse gives null for a malformed id, and that becomes air.
        return id == null ? Items.AIR : BuiltInRegistries.ITEM.get(id);
    }

    public static String idOf(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    public static String displayName(String itemId) {
        Item item = itemOf(itemId);
        // An id that does not resolve to an item is shown as the raw id string.
        return item == Items.AIR ? itemId : new ItemStack(item).getHoverName().getString();
    }

    // ---- carried

    /** How many of this item the local player holds; 0 without a player or id. */
    public static int carried(String itemId) {
        Player p = Minecraft.getInstance().player;
        // A null id counts as holding none.
        if (p == null || itemId == null) {
            return 0;
        }
        return Inventories.count(p, Inventories.item(itemId));
    }
}
