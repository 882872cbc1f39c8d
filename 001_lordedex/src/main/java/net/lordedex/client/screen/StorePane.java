package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.lordedex.client.ClientState;
import net.lordedex.group.Group;
import net.lordedex.post.Link;

/** Store pane: the goods waiting for the player, and taking them out. See {@code ClientState.waiting}. */
final class StorePane extends Pane {

    // Slots hold real item stacks, with counts on them.
    private static final int SLOT = 18;    // item slot edge
    private static final int PITCH = 21;   // slot plus 3px between
    private static final int HEAD_H = 12;  // party-name heading row

    /**
     * One drawn row: either a party heading or one row of goods belonging to it. Flattening to
     * this lets {@link ScrollList} scroll headings and slots as one list.
     *
     * @param goods null for a heading row, otherwise this row's goods
     */
    private record Line(String party, String owner, List<ClientState.Waiting> goods) {
        boolean heading() {
            return goods == null;
        }
    }

    private final ScrollList<Line> rows = new ScrollList<>(PITCH, SLOT);

    private Rect subtitle;         // what this shelf is
    private Rect listArea;         // the whole shelf window, for hit-testing
    private Rect grid;             // the scrolling bank of rows
    private Rect hintRow;          // the full width left of the buttons, for the refusal reason

    private List<Line> lines = List.of();
    private boolean asked;         // the store is asked once until the pane is left; build runs again on resize

    @Override
    long dataRevision() {
        // Either revision moving changes the sum, so a change to the general state or to the stock
        // both count as new data for this pane.
        return ClientState.revision() + ClientState.stockRevision();
    }

    @Override
    void build(Rect area) {
        content = area;

        // build runs again on every resize, so this flag keeps the store request to one per visit;
        // leave() clears it.
        if (!asked) {
            asked = true;
            screen.sendSimple("store", "");
        }

        Ui.Column c = new Ui.Column(content);
        subtitle = c.row(9, 6);

        // Bottom-up: the action row sits at the floor, the list takes what is above it.
        Rect rest = c.rest();
        Rect actionsRow = rest.bottom(18);
        listArea = rest.aboveBottom(28);
        grid = listArea.inset(6, 6);

        List<ClientState.Waiting> w = ClientState.waiting();
        String takeAll = w.isEmpty()
                ? I18n.get("polis.ui.store_take_all")
                : I18n.get("polis.ui.store_take_all_n", itemsIn(w));

        // The take-all button on the right; the hint row gets the rest of the width.
        Ui.Row btns = new Ui.Row(actionsRow, 6);
        // The button never gets wider than the action row, even when its label would need more.
        Rect take = btns.fromRight(Math.min(actionsRow.width(),
                Ui.buttonWidth(font(), takeAll)));

        hintRow = btns.rest();
        PolisButton takeB = new PolisButton(take, Component.literal(takeAll),
                PolisButton.Style.PRIMARY, () -> screen.sendSimple("store_take_all", ""))
                .enabledWhen(StorePane::whyNotTake);
        // Tooltip only when something is waiting.
        if (!w.isEmpty()) {
            takeB.tip(Component.literal(takeAll), Component.literal(
                    I18n.get("polis.ui.store_take_all_tip", kindsText(w.size()), itemsText(itemsIn(w)))));
        }
        screen.addWidget(takeB);

        // Asked and answered nothing: offer the way to the market.
        if (ClientState.stockArrived() && w.isEmpty()) {
            // The market button goes at the action spot of the same empty-state layout that draw()
            // renders, so the two line up.
            Rect bw = EmptyState.measure(font(), listArea, emptySpec()).action();
            if (bw != null) {
                screen.addWidget(new PolisButton(bw, Component.translatable("polis.ui.store_to_market"),
                        PolisButton.Style.SECONDARY, () -> screen.follow(Link.market())));
            }
        }
    }

    /** Why take-all is disabled, or null when it is allowed. */
    private static Component whyNotTake() {
        String refusal = ClientState.custodyRefusal();
        if (refusal != null) return Component.translatable(refusal);
        if (!ClientState.stockArrived()) return Component.translatable("polis.ui.store_asking");
        if (ClientState.waiting().isEmpty()) return Component.translatable("polis.err.store_empty");
        return roomForAny() ? null : Component.translatable("polis.err.no_room");
    }

    private static EmptyState.Spec emptySpec() {
        return EmptyState.Spec.of("crate", "polis.ui.store_empty_title", "polis.ui.store_empty_teach")
                .action("polis.ui.store_to_market");
    }

    /** True when at least one waiting kind fits somewhere in the inventory. */
    private static boolean roomForAny() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return false;
        Inventory inv = player.getInventory();
        // An empty slot fits anything. Without one, a kind only fits if it can top up a partly
        // filled stack of the same item.
        if (inv.getFreeSlot() >= 0) return true;   // an empty slot takes anything
        for (ClientState.Waiting g : ClientState.waiting()) {
            if (inv.getSlotWithRemainingSpace(ItemPickerModal.stackOf(g.itemId())) >= 0) return true;
        }
        return false;
    }

    /** True when there is no free inventory slot. */
    private static boolean handsFull() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.getInventory().getFreeSlot() < 0;
    }

    private static int itemsIn(List<ClientState.Waiting> w) {
        int total = 0;
        // A negative count adds nothing to the total instead of lowering it.
        for (ClientState.Waiting g : w) total += Math.max(0, g.count());
        return total;
    }

    private static String kindsText(int kinds) {
        return Plural.get("polis.ui.store_kinds", kinds);
    }

    private static String itemsText(int items) {
        return Plural.get("polis.ui.store_items", items);
    }

    /** Slots per row that fit in the grid. */
    private int columns() {
        // The grid is inset 3px on each side. n slots take n*18 + (n-1)*3 pixels, which gives
        // (inner + 3) / 21 slots. For a 120px grid: inner 114, (114+3)/21 = 5, using 102px. Six
        // slots would need 123px.
        int inner = grid.width() - 3 - 3;
        // nColumns slots leave nColumns - 1 gaps.
        return Math.max(1, (inner + (PITCH - SLOT)) / PITCH);
    }

    /**
     * Flatten the goods into rows: a heading per party, then its goods cut into fixed strides.
     * Drawing, counts, tooltips and clicks all read these same rows, so they agree on which row
     * a slot is on.
     */
    private List<Line> lay(List<ClientState.Waiting> w) {
        List<String> parties = new ArrayList<>();
        // Parties keep the order they are first seen in, so their groups do not reorder between
        // frames.
        for (ClientState.Waiting g : w) if (!parties.contains(g.party())) parties.add(g.party());
        int stride = columns();
        List<Line> out = new ArrayList<>();
        for (String party : parties) {
            List<ClientState.Waiting> mine = new ArrayList<>();
            for (ClientState.Waiting g : w) if (g.party().equals(party)) mine.add(g);
            String owner = ownerName(party);
            // Headings only when more than one party has goods waiting.
            if (parties.size() > 1) out.add(new Line(party, owner, null));
            // Each row is a subList view of mine. mine is built fresh on every call, so no row is
            // shared with an earlier layout.
            for (int i = 0; i < mine.size(); i += stride) {
                out.add(new Line(party, owner, mine.subList(i, Math.min(mine.size(), i + stride))));
            }
        }
        return out;
    }

    @Override
    void leave() {
        asked = false;
        rows.reset();
    }

    @Override
    void draw(Gfx gfx, int mouseX, int mouseY) {
        Font f = font();
        List<ClientState.Waiting> w = ClientState.waiting();

        drawSubtitle(gfx, f, w);

        // The layout is rebuilt every frame from the current goods and width. goodAt and click
        // read the lines from the most recent draw.
        lines = lay(w);
        Skin.well(gfx, listArea);

        rows.bind(grid, lines, l -> l.heading() ? HEAD_H : SLOT);

        // The rows are bound before this early return, so scrolling state still tracks an empty
        // list.
        if (w.isEmpty()) {
            // Still asking, or asked and nothing is waiting.
            screen.drawEmpty(gfx, listArea, ClientState.stockArrived()
                    ? emptySpec() : EmptyState.Spec.of(null, "polis.ui.store_asking", null));
            return;
        }

        ClientState.Waiting hit = goodAt(mouseX, mouseY);
        // Clipping to the grid keeps rows that are partly scrolled out from spilling over the
        // well's edges.
        gfx.enableScissor(grid.x(), grid.y(), grid.right(), grid.bottom());
        for (int i = 0; i < lines.size(); i++) {
            Rect row = rows.rowAt(i);
            if (!rows.showing(row)) continue;
            drawLine(gfx, f, row, lines.get(i), hit);
        }
        // Counts in a later stratum, so they sit above the item stacks.
        drawCounts(gfx, f);
        gfx.disableScissor();

        rows.drawBar(gfx, mouseX, mouseY);

        // Tooltip after the scissor, so it is not clipped.
        if (hit != null) offerTip(gfx, hit, mouseX, mouseY);

        // Why taking may fail: the refusal first, then a full inventory.
        String refusal = ClientState.custodyRefusal();
        if (refusal != null) {
            Ui.fitted(gfx, f, I18n.get(refusal), hintRow.x(), hintRow.y() + 4 + 1, hintRow.width(), 0xFF8F8A7F);
        } else if (handsFull()) {
            Ui.fitted(gfx, f, I18n.get("polis.ui.store_hands_full"), hintRow.x(), hintRow.y() + 4 + 1, hintRow.width(), 0xFF8F8A7F);
        }
    }

    private void drawSubtitle(Gfx gfx, Font f, List<ClientState.Waiting> w) {
        // Counts first, on the right if they fit; the title gets the room that is left.
        int usedRight = subtitle.width();
        if (!w.isEmpty()) {
            String counts = kindsText(w.size()) + " · " + itemsText(itemsIn(w));
            int cw = f.width(counts);
            // The counts are drawn only if a 16px gap and at least 40px for the title still fit
            // beside them. Otherwise the title keeps the full width.
            if (cw + 16 + 40 <= usedRight) {
                gfx.text(f, counts, subtitle.right() - cw, subtitle.y(), 0xFF8F8A7F, false);
                usedRight -= cw + 16;
            }
        }
        Ui.fitted(gfx, f, I18n.get("polis.ui.store_sub"), subtitle.x(), subtitle.y(), usedRight, 0xFFA6A196);
    }

    private void drawLine(Gfx gfx, Font f, Rect row, Line line, ClientState.Waiting hit) {
        if (line.heading()) {
            Ui.label(gfx, f, row.withHeight(9), line.owner());
            return;
        }
        for (int c = 0; c < line.goods().size(); c++) {
            ClientState.Waiting g = line.goods().get(c);
            // Counts are drawn over the stacks in a later pass.
            Skin.slot(gfx, slotRect(row, c), ItemPickerModal.stackOf(g.itemId()), g == hit ? 1f : 0f);
        }
    }

    /** Stack counts, drawn above the items in the visible rows. */
    private void drawCounts(Gfx gfx, Font f) {
        // The stratum change sits inside a pushed pose, so it is undone at popPose and does not
        // reach the scroll bar or tooltip.
        gfx.raw().pose().pushPose();
        gfx.nextStratum();
        for (int i = 0; i < lines.size(); i++) {
            Rect row = rows.rowAt(i);
            Line line = lines.get(i);
            if (line.heading() || !rows.showing(row)) continue;
            for (int c = 0; c < line.goods().size(); c++) {
                String s = shortCount(line.goods().get(c).count());
                Rect slot = slotRect(row, c);
                gfx.text(f, s, slot.right() - 1 - f.width(s), slot.bottom() - 9, 0xFFF2EFE6, true);
            }
        }
        gfx.raw().pose().popPose();
    }

    private static String shortCount(int n) {
        if (n < 1000) return String.valueOf(n);
        // Counts are truncated, not rounded. 1234 gives "1.2k", 1999 gives "1.9k", 12345 gives
        // "12k" and 2,500,000 gives "2M". Negative counts fall into the first branch and print as
        // they are.
        if (n < 10_000) return (n / 100 / 10) + "." + ((n / 100) % 10) + "k";
        return n < 1_000_000 ? (n / 1000) + "k" : (n / 1_000_000) + "M";
    }

    private void offerTip(Gfx gfx, ClientState.Waiting g, int mouseX, int mouseY) {
        String name = ItemPickerModal.displayName(g.itemId());
        String refusal = ClientState.custodyRefusal();
        String how = refusal != null ? I18n.get(refusal)
                : g.mine() ? I18n.get("polis.ui.store_slot_take")
                : I18n.get("polis.ui.store_slot_take_group", ownerName(g.party()));
        gfx.setTooltipForNextFrame(Component.literal(
                I18n.get("polis.ui.store_slot", name, g.count())), Component.literal(how), mouseX, mouseY);
    }

    /** A slot's box within its row; shared by drawing, counts and hit-testing. */
    private static Rect slotRect(Rect row, int column) {
        return new Rect(row.x() + column * PITCH, row.y(), SLOT, SLOT);
    }

    private ClientState.Waiting goodAt(double mouseX, double mouseY) {
        // grid is null until the first build, so hover and click are ignored before then.
        if (grid == null || !grid.contains(mouseX, mouseY)) return null;
        int idx = rows.indexAt(mouseX, mouseY);
        // Lines come from the last draw, so the index is checked against them. Headings hold no
        // goods.
        if (idx < 0 || idx >= lines.size() || lines.get(idx).heading()) return null;
        Line line = lines.get(idx);
        Rect row = rows.rowAt(idx);
        for (int c = 0; c < line.goods().size(); c++) {
            if (slotRect(row, c).contains(mouseX, mouseY)) return line.goods().get(c);
        }
        return null;
    }

    private static String ownerName(String party) {
        // An empty party id marks the player's own goods, not a group's.
        if (party.isEmpty()) return I18n.get("polis.ui.store_yours");
        for (Group g : ClientState.groups()) {
            if (g.id().toString().equals(party)) return g.name();
        }
        return I18n.get("polis.ui.store_a_body");
    }

    @Override
    boolean click(int mouseX, int mouseY, int button) {
        ClientState.Waiting g = goodAt(mouseX, mouseY);
        if (g == null) return false;
        // A refused take still consumes the click.
        if (ClientState.custodyRefusal() != null) return true;
        // The request names the party and the item, joined by ';'.
        screen.sendSimple("store_take", g.party() + ";" + g.itemId());
        return true;
    }

    @Override
    boolean scroll(double mouseX, double mouseY, double dy) {
        // listArea is null before the first build. The wheel is claimed only when the list
        // actually scrolled.
        return listArea != null && listArea.contains(mouseX, mouseY) && rows.scrollBy(dy);
    }

}
