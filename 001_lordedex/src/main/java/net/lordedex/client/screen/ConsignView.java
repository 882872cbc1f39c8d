package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.lordedex.client.ClientState;
import net.lordedex.money.Currency;
import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;

/**
 * The consignment screen's lot handling. It owns the mirror discipline: ask on open,
 * ask again after revision movement, and mark the mirror stale when self-sent buys or
 * collects spend the press.
 */
final class ConsignView {

    static final int ROW_H = 22;

    private final PolisScreen screen;
    private final Font font;

    /**
     * Starts at -1, which is also the value stale() writes back, so the stored revision reads as
     * moved.
     */
    private long askedRevision = -1;
    private long askedAt;
    private String askedKind = "";

    ConsignView(PolisScreen screen) {
        this.screen = screen;
        this.font = screen.font();
    }

    /** A fresh mirror, not stale faces: open empties the cache and asks. */
    void open(String kind) {
        // The cache is emptied before asking so lots from an earlier view never show while the
        // answer is on its way.
        ClientState.forgetLots();
        ask(kind);
    }

    private void ask(String kind) {
        askedRevision = ClientState.revision();
        askedAt = Util.getMillis();
        // Null becomes "" so the equals test in reask never meets a null.
        askedKind = kind == null ? "" : kind;
        screen.sendSimple("lots", askedKind);
    }

    /**
     * The reask rule. An unheard mirror asks again after a quiet second; a heard mirror
     * reasks only on a revision or kind change, and after a debounce.
     */
    void reask(String kind) {
        String wanted = kind == null ? "" : kind;
        long since = Util.getMillis() - askedAt;
        // A mirror not heard from yet is asked again after 1000 ms, whatever the revision.
        if (!ClientState.lotsHeard() && since >= UNHEARD_MILLIS) { ask(wanted); return; }
        boolean moved = ClientState.revision() != askedRevision || !wanted.equals(askedKind);
        // Debounced: if the revision moves 500 ms after an ask, the next ask waits until 2000 ms
        // have passed since that ask.
        if (moved && since >= REASK_MILLIS) ask(wanted);
    }

    /** A self-sent action spent the press: let the next reask go out at once. */
    void stale() {
        // With askedAt at 0, "since" becomes the whole clock reading, far above both thresholds.
        // With the revision at -1, the mirror counts as moved.
        askedAt = 0;
        askedRevision = -1;
    }

    // ---- mirror queries -----------------------------------------------------------------

    /** Open lots for one kind, in the mirror's order. */
    static List<ClientState.ShownLot> ofKind(String itemId) {
        List<ClientState.ShownLot> rows = new ArrayList<>();
        for (ClientState.ShownLot lot : ClientState.lots())
            if (lot.open() && lot.itemId().equals(itemId)) rows.add(lot);
        return rows;
    }

    /** Lots waiting for the viewer to collect. */
    static List<ClientState.ShownLot> waiting() {
        List<ClientState.ShownLot> rows = new ArrayList<>();
        for (ClientState.ShownLot lot : ClientState.lots()) if (lot.waiting()) rows.add(lot);
        return rows;
    }

    /** The viewer's own lots. */
    static List<ClientState.ShownLot> mine() {
        List<ClientState.ShownLot> rows = new ArrayList<>();
        for (ClientState.ShownLot lot : ClientState.lots()) if (lot.mine()) rows.add(lot);
        return rows;
    }

    // ---- vitals --------------------------------------------------------------------------

    /** Remaining condition as a percentage, or empty for items that cannot break. */
    static String wear(ItemStack stack) {
        int left = condition(stack);
        return left < 0 ? "" : left + "%";
    }

    /** Well kept, worn and nearly broken read in three tones. */
    static int wearColour(ItemStack stack) {
        int left = condition(stack);
        // 67 and up take the first tone, 34 to 66 the second, and lower values the third. Callers
        // only ask when wear() is non-empty, so -1 never reaches here from them.
        return left >= 67 ? -10562642 : left >= 34 ? -5856874 : -2857905;
    }

    /** -1 for items that cannot break; 0..100 for anything that can. */
    private static int condition(ItemStack stack) {
        // The max-damage guard also keeps the division below from dividing by zero.
        if (!stack.isDamageableItem() || stack.getMaxDamage() <= 0) return -1;
        // Example: max 250 with damage 100 gives 60. Max 3 with damage 1 gives 66.67, which rounds
        // to 67.
        return (int) Math.round(100.0 * (stack.getMaxDamage() - stack.getDamageValue()) / stack.getMaxDamage());
    }

    // ---- the plate -----------------------------------------------------------------------

    /** The plate names the row's one act: collect, take back, or buy at this price. */
    private static String plateLabel(ClientState.ShownLot lot) {
        if (lot.waiting()) return I18n.get("polis.ui.consign_collect");
        return lot.mine() ? I18n.get("polis.ui.consign_take_back") : Currency.format(lot.price());
    }

    /** The plate's rect measured on a line rect, for routing and drawing. */
    Rect plate(Rect line, ClientState.ShownLot lot) {
        return PricePlate.place(font, line, plateLabel(lot));
    }

    // ---- the edit nub --------------------------------------------------------------------

    private static final int EDIT = 16;

    /** Your own line carries a square edit button just left of the plate. */
    Rect edit(Rect line, ClientState.ShownLot lot) {
        if (!lot.mine()) return null;
        Rect plate = plate(line, lot);
        // The nub sits 3 px left of the plate, 16 px square, centred vertically on the line.
        return new Rect(plate.x() - 3 - EDIT, line.y() + (line.height() - EDIT) / 2, EDIT, EDIT);
    }

    // ---- the row ---------------------------------------------------------------------------

    /** Whether the plate's act can be taken now: funds for a buy, custody and no pending press otherwise. */
    private static boolean live(ClientState.ShownLot lot) {
        // A collect or take-back needs custody and no pending press for this lot. A buy needs
        // price to be no more than balance plus account.
        return lot.waiting() || lot.mine() ? ClientState.custodyRefusal() == null && !Pending.waiting(pressKey(lot))
                : lot.price() <= ClientState.balance() + ClientState.account();
    }

    /**
     * Keyed per lot id, so a pending press on one lot does not close the others.
     */
    private static String pressKey(ClientState.ShownLot lot) { return "consign_" + lot.id(); }

    /**
     * One board row: the item's face and name, the seller line, the price plate.
     * The plate dims when the press is closed (funds short, custody refused, or a press
     * still pending); a click then teaches instead of asking.
     */
    void drawRow(Gfx graphics, Rect line, ClientState.ShownLot lot,
                 boolean over, int mouseX, int mouseY) {
        Rect plate = plate(line, lot);
        Rect edit = edit(line, lot);
        boolean onPlate = over && plate.contains(mouseX, mouseY);
        boolean onEdit = over && edit != null && edit.contains(mouseX, mouseY);
        // The row's hover fill is skipped over the plate and the nub, which draw their own hover.
        if (over && !onPlate && !onEdit) Ui.surface(graphics, line.inset(1, 0), 0x28FFFFFF);

        ItemStack stack = lot.stack();
        int iconX = line.x() + 3;
        int iconY = line.y() + (line.height() - 16) / 2;
        graphics.item(stack, iconX, iconY);
        graphics.itemDecorations(font, stack, iconX, iconY);

        int textX = iconX + 16 + 6;
        // Text stops 6 px short of the nub on your own lines, and of the plate otherwise.
        int right = (edit != null ? edit.x() : plate.x()) - 6;
        int words = Math.max(0, right - textX);
        String wear = wear(stack);
        int vitalsWidth = wear.isEmpty() ? 0 : font.width(wear) + 6;
        int nameY = line.y() + 3 - 1;
        int underY = nameY + 9 + 1;
        Ui.fitted(graphics, font, stack.getHoverName().getString(), textX, nameY,
                Math.max(0, words - vitalsWidth), -856090);
        // Wear is drawn only when it fits inside the text width, so it cannot run back over the
        // icon.
        if (!wear.isEmpty() && words > vitalsWidth)
            graphics.text(font, wear, right - font.width(wear), nameY, wearColour(stack), false);
        String under = lot.waiting() ? I18n.get("polis.ui.consign_waiting")
                : lot.mine() ? I18n.get("polis.ui.consign_yours", Currency.format(lot.price()))
                : I18n.get("polis.ui.consign_seller", lot.sellerName());
        Ui.fitted(graphics, font, under, textX, underY, words,
                lot.waiting() ? -609188 : over ? -5856874 : -7370113);

        boolean live = live(lot);
        int tone = lot.waiting() ? -609188 : lot.mine() ? -5856874
                : -10562642;
        PricePlate.draw(graphics, font, plate, plateLabel(lot), tone, live, onPlate);
        if (edit != null) {
            Skin.plate(graphics, edit, onEdit ? 1f : 0f);
            Glyphs.draw(graphics, Glyphs.Mark.EDIT, edit.centerX(), edit.y() + edit.height() / 2,
                    onEdit ? -856090 : -5856874);
        }

        Rect icon = new Rect(iconX, iconY, 16, 16);
        if (over && icon.contains(mouseX, mouseY)) graphics.setItemTooltipForNextFrame(stack, mouseX, mouseY);
        else if (onEdit) graphics.setTooltipForNextFrame(
                Component.translatable("polis.ui.consign_reprice"), mouseX, mouseY);
        else if (onPlate && !live) graphics.setTooltipForNextFrame(whyDead(lot), mouseX, mouseY);
    }

    // The plate's own reason when the press is closed.
    private static Component whyDead(ClientState.ShownLot lot) {
        if (lot.waiting() || lot.mine()) {
            String custody = ClientState.custodyRefusal();
            return custody != null ? Component.translatable(custody)
                    : Component.translatable("polis.ui.why_sending");
        }
        return Component.translatable("polis.err.not_enough_money", Currency.format(lot.price()));
    }

    /** A click on the row: the plate presses or teaches, the edit nub reprices your own. */
    boolean click(Rect line, ClientState.ShownLot lot, int mouseX, int mouseY) {
        Rect edit = edit(line, lot);
        if (edit != null && edit.contains(mouseX, mouseY)) {
            reprice(lot);
            return true;
        }
        if (!plate(line, lot).contains(mouseX, mouseY)) return false;
        // The click is still consumed, so it does not fall through to whatever lies under the row.
        if (!live(lot)) return true; // shown dead; the tooltip explains why
        String name = lot.stack().getHoverName().getString();
        if (lot.waiting()) {
            // Only a collect goes through Pending, which closes the plate until the press
            // resolves. Take-back and buy ask for confirmation first.
            Pending.send(pressKey(lot), () -> send("lot_collect", 0, lot.id()));
        } else if (lot.mine()) {
            screen.push(new ConfirmModal("polis.ui.consign_take_back",
                    Component.translatable("polis.ui.confirm_consign_take_back", name),
                    "polis.ui.consign_take_back", false,
                    () -> send("lot_withdraw", 0, lot.id())));
        } else {
            screen.push(new ConfirmModal("polis.ui.consign_buy",
                    Component.translatable("polis.ui.confirm_consign_buy",
                            name, lot.sellerName(), Currency.format(lot.price())),
                    "polis.ui.consign_buy", true,
                    () -> send("lot_buy", lot.price(), lot.id())));
        }
        return true;
    }

    private void reprice(ClientState.ShownLot lot) {
        screen.push(new PromptModal("polis.ui.consign_reprice",
                "polis.ui.hint_price", "polis.ui.consign_reprice_explain", "polis.ui.save",
                typed -> {
                    int price;
                    // Text that is not an int, including numbers beyond int range, sends nothing.
                    try { price = Integer.parseInt(typed.strip()); }
                    catch (NumberFormatException notANumber) { return; }
                    send("lot_reprice", price, lot.id());
                })
                .explaining(lot.stack().getHoverName().getString(), Currency.format(lot.price()))
                .priced());
    }

    private void send(String action, int price, long id) {
        Net.toServer(new PolisPayloads.MarketAction(
                action, "", 0, price, id));
        // Every self-sent action marks the mirror stale, so the next reask goes out at once.
        stale();
    }

    private static final long REASK_MILLIS = 2_000L;
    private static final long UNHEARD_MILLIS = 1_000L;
}
