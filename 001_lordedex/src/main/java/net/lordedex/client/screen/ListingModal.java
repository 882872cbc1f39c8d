package net.lordedex.client.screen;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.lordedex.client.ClientState;
import net.lordedex.money.Currency;
import net.lordedex.server.MarketService;

/** The form for a new listing. */
public final class ListingModal extends Modal {

    public interface Submit {
        void place(boolean sell, String itemId, int qty, int unitPrice, UUID forParty);
    }

    /**
     * This is read once at construction; contentHeight and compose both depend on it.
     */
    private final boolean bodies;
    private final Submit submit;

    private String itemId;
    private Rect itemLabel;
    private Rect itemRow;
    private Rect carriedRow;
    private Rect totalRow;
    private final Draft quantityTyped = new Draft();
    private final Draft priceTyped = new Draft();
    private PolisField quantityField;
    private PolisField priceField;
    private Rect partyRow;
    /** Who the listing is for, when there is a choice: yourself (null) or a
     *  party picked in the form. */
    private UUID party;
    /**
     * This also decides which footer button is primary and what Enter does.
     */
    private final boolean sellFirst;

    /** A sell-first form with quantity and price left empty. */
    public ListingModal(String initialItemId, Submit submit) {
        this(initialItemId, true, 0, 0, submit);
    }

    /** Which action leads, and the quantity and price to start with
     *  (0 leaves a field empty). */
    public ListingModal(String initialItemId, boolean sellFirst, int quantity, int unitPrice, Submit submit) {
        this.itemId = initialItemId;
        this.sellFirst = sellFirst;
        this.bodies = PartyPicker.offered();
        this.submit = submit;
        // Values of 0 or below leave the field blank rather than showing "0".
        if (quantity > 0) {
            this.quantityTyped.set(String.valueOf(quantity));
        }
        if (unitPrice > 0) {
            this.priceTyped.set(String.valueOf(unitPrice));
        }
    }

    @Override
    public String titleKey() {
        return "polis.ui.new_listing";
    }

    @Override
    protected int preferredWidth() {
        return 300;
    }

    @Override
    protected int contentHeight() {
        // The party line when one is offered, item button, its carried count,
        // the two fields, and the total.
        return (bodies ? 18 + 3 : 0) + (9 + 3 + 16) + 3 + (9 + 4) + 6 + (9 + 3 + 16) + 3 + 12;
    }

    @Override
    protected String[] footerKeys() {
        return new String[]{"polis.ui.sell", "polis.ui.buy", "polis.ui.cancel"};
    }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        Ui.Column col = new Ui.Column(body());
        // Cleared first, so a form without a party choice keeps no stale row.
        partyRow = null;
        if (bodies) {
            partyRow = col.row(18, 3);
            add.accept(new PolisButton(partyRow, Component.literal(PartyPicker.label(party)),
                    PolisButton.Style.SECONDARY,
                    () -> PartyPicker.choose(host, id -> this.party = id)).leftAligned(true));
        }
        Rect itemRect = col.row(9 + 3 + 16, 3);
        this.itemLabel = itemRect.top(9);
        this.itemRow = new Rect(itemRect.x(), itemRect.y() + 9 + 3, itemRect.width(), 16);
        // The button has no text of its own; overlay draws the slot and the name on top of it. The
        // picker writes the chosen id back into itemId.
        add.accept(new PolisButton(itemRow, Component.empty(), PolisButton.Style.SECONDARY,
                () -> host.push(new ItemPickerModal(item -> this.itemId = ItemPickerModal.idOf(item)))
        ).leftAligned(true));
        this.carriedRow = col.row(9 + 4, 6);

        Ui.Row qp = new Ui.Row(col.row(9 + 3 + 16, 3), 6);
        // The two fields split the row evenly around a 6px gap. For example, 288px available gives
        // 141px each.
        int w = (qp.available() - 6) / 2;
        // Even within these digit caps, 999999 at 999999999 each overflows an int, which whyNot
        // refuses.
        this.quantityField = new PolisField(font, qp.cell(w), "polis.ui.hint_qty", null).digits(6);
        this.priceField = new PolisField(font, qp.rest(), "polis.ui.hint_price", null).digits(9);
        add.accept(quantityField.box());
        add.accept(priceField.box());

        this.totalRow = col.row(9 + 3);

        // The cells come back in footerKeys order: sell, buy, cancel.
        Rect[] actions = footerCells(font);
        Rect cancelRect = actions[2];
        Rect buyRect = actions[1];
        Rect sellRect = actions[0];
        add.accept(new PolisButton(cancelRect, Component.translatable("polis.ui.cancel"),
                PolisButton.Style.GHOST, () -> host.pop()));
        // Whichever action the form was opened for is the primary one.
        PolisButton buyBtn = new PolisButton(buyRect, Component.translatable("polis.ui.buy"),
                sellFirst ? PolisButton.Style.SECONDARY : PolisButton.Style.PRIMARY, () -> place(false));
        PolisButton sellBtn = new PolisButton(sellRect, Component.translatable("polis.ui.sell"),
                sellFirst ? PolisButton.Style.PRIMARY : PolisButton.Style.SECONDARY, () -> place(true));
        add.accept(buyBtn);
        add.accept(sellBtn);
        buyBtn.enabledWhen(() -> whyNotBuy(quantityField, priceField, party));
        sellBtn.enabledWhen(() -> whyNotSell(itemId, quantityField, priceField));
        quantityTyped.bind(quantityField.box());
        priceTyped.bind(priceField.box());
        // Enter places with the leading action.
        primary(() -> place(sellFirst));
    }

    /** The one thing standing between these numbers and a listing, if anything.
     *  Shared by both buttons because they have the same precondition. */
    static Component whyNot(PolisField qty, PolisField price) {
        if (!qty.positive()) return Component.translatable("polis.ui.why_quantity");
        if (!price.positive()) return Component.translatable("polis.ui.why_price");
        // A bill past Integer.MAX_VALUE is refused here, so every later (int) cast of it holds.
        if (MarketService.worth(qty.number(), price.number()) > Integer.MAX_VALUE)
            return Component.translatable("polis.ui.why_too_large");
        return null;
    }

    /** As {@link #whyNot}, and the bill must be within your own reach. */
    static Component whyNotBuy(PolisField qty, PolisField price) {
        return whyNotBuy(qty, price, null);
    }

    /** Priced against the reach of the party that will carry it. */
    static Component whyNotBuy(PolisField qty, PolisField price, UUID party) {
        Component fix = whyNot(qty, price);
        if (fix != null) return fix;
        // whyNot has already refused a bill beyond an int, so the cast is safe.
        long cost = MarketService.worth(qty.number(), price.number());
        // A null party prices the bill against your own reach.
        long reach = PartyPicker.reach(party);
        return cost <= reach ? null : Component.translatable(
                "polis.err.not_enough_money", Currency.format((int) cost));
    }

    /** As {@link #whyNot}, for the quantity you carry - and first whatever
     *  {@link ClientState#custodyRefusal} already knows would be refused. */
    static Component whyNotSell(String itemId, PolisField qty, PolisField price) {
        // A custody refusal outranks every number check, so its message is the one shown.
        String stowed = ClientState.custodyRefusal();
        if (stowed != null) {
            return Component.translatable(stowed);
        }
        Component fix = whyNot(qty, price);
        if (fix != null) return fix;
        // The quantity is compared with what is carried right now; with no item chosen that count
        // is 0.
        return qty.number() <= ItemPickerModal.carried(itemId) ? null
                : Component.translatable("polis.err.not_enough_items", qty.number());
    }

    private void place(boolean sell) {
        // Refused here, before the trip.
        if ((sell ? whyNotSell(itemId, quantityField, priceField) : whyNotBuy(quantityField, priceField, party)) != null) {
            return;
        }
        // Values are copied out so the callback gets exactly what was just checked.
        String item = this.itemId;
        int qty = quantityField.number();
        int priceEach = priceField.number();
        UUID forParty = this.party;
        answer(() -> submit.place(sell, item, qty, priceEach, forParty));
    }

    @Override
    protected void drawBody(Gfx g, Font font, int mouseX, int mouseY) {
        Ui.label(g, font, itemLabel, I18n.get("polis.ui.item"));

        int have = ItemPickerModal.carried(itemId);
        Ui.text(g, font, carriedRow,
                have > 0 ? I18n.get("polis.ui.you_carry", have)
                        : I18n.get("polis.ui.you_carry_none"),
                have > 0 ? -5856874 : -7370113);

        Ui.label(g, font, quantityField.labelRow(), I18n.get(quantityField.labelKey()));
        Ui.label(g, font, priceField.labelRow(), I18n.get(priceField.labelKey()));

        // Priced in long, so a sum beyond an int is shown as too large
        // rather than wrapped.
        long total = MarketService.worth(quantityField.number(), priceField.number());
        Ui.text(g, font, totalRow,
                total > Integer.MAX_VALUE
                        ? I18n.get("polis.err.order_too_large", Currency.format(Integer.MAX_VALUE))
                        : total > 0 ? I18n.get("polis.ui.listing_total", Currency.format((int) total))
                        : I18n.get("polis.ui.listing_hint"),
                total > Integer.MAX_VALUE ? -2857905 : total > 0 ? -8599569 : -7370113);
    }

    @Override
    protected void overlay(Gfx g, Font font, int mouseX, int mouseY) {
        // overlay may run before compose has laid out the item row.
        if (itemRow == null) {
            return;
        }
        ItemStack stack = ItemPickerModal.stackOf(itemId);
        // The first 18px of the row is the slot. The name starts 6px after it and stops 6px short
        // of the right edge.
        Skin.slot(g, itemRow.withWidth(18), stack, itemRow.contains(mouseX, mouseY) ? 1f : 0f);
        int nameX = itemRow.x() + 18 + 6;
        Ui.fitted(g, font,
                stack.getItem() == Items.AIR ? I18n.get("polis.ui.choose_item") : stack.getHoverName().getString(),
                nameX, itemRow.y() + 4, itemRow.right() - 6 - nameX, -856090);
    }
}
