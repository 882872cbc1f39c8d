/*
 * Puts the held stack up for sale in a modal. compose lays out an optional party button, the item
 * row, a price field, a quote row and a sales line, and keeps their rects for drawBody to paint
 * each frame. refusal gates the confirm button and commit alike. commit hands slot, item id,
 * price, a count-and-damage fingerprint and the chosen party to the Submit callback through
 * answer. A null party stands for the player's own shop when open lots are counted.
 */
package net.lordedex.client.screen;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.lordedex.client.ClientState;
import net.lordedex.market.Crossing;
import net.lordedex.market.Lot;
import net.lordedex.money.Currency;
import net.lordedex.server.Inventories;

/**
 * Put up the stack the player holds: an item row, a price field, and the court's take
 * on the sale.
 */
final class ConsignModal extends Modal {

    interface Submit {
        void consign(int slot, String itemId, int price, long fingerprint, UUID org);
    }

    private static final int ITEM_H = 20;
    private static final int CELL = 18;

    private final int slot;
    private final ItemStack stack;
    private final String itemId;
    private final Draft priceTyped = new Draft();
    private final Submit submit;

    /**
     * Read once at construction, so compose and contentHeight always agree on whether the party
     * row exists.
     */
    private final boolean bodies = PartyPicker.offered();
    /**
     * Stays null until the picker returns a choice.
     */
    private UUID party;

    private PolisField priceField;
    private Rect itemRow;
    private Rect quoteRow;
    private Rect salesRow;

    ConsignModal(int slot, ItemStack stack, Submit submit) {
        this.slot = slot;
        this.stack = stack;
        this.itemId = Inventories.idOf(stack.getItem());
        this.submit = submit;
    }

    @Override public String titleKey() { return "polis.ui.consign_held"; }
    @Override protected int preferredWidth() { return 280; }

    @Override
    protected int contentHeight() {
        // Sums the rows compose lays out, each height plus its gap: 21 is the party row (CELL 18 +
        // 3), only when bodies is set. Then come the item row (20 + 6), the price field (28 + 6),
        // the quote row (18 + 3) and the sales line (9). Without a party row that is 90; with it,
        // 111.
        return (bodies ? 21 : 0) + ITEM_H + 6 + 28 + 6 + CELL + 3 + 9;
    }

    @Override protected String[] footerKeys() { return new String[] {"polis.ui.consign_held", "polis.ui.cancel"}; }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        Ui.Column column = new Ui.Column(body());
        if (bodies) add.accept(new PolisButton(column.row(CELL, 3),
                Component.literal(PartyPicker.label(party)), PolisButton.Style.SECONDARY,
                () -> PartyPicker.choose(host, picked -> party = picked)).leftAligned(true));

        // The rows are taken from the column in this order, so it must match the sum in
        // contentHeight.
        itemRow = column.row(ITEM_H, 6);
        priceField = new PolisField(font, column.row(28, 6), "polis.ui.hint_price", null).digits(9);
        add.accept(priceField.box());
        quoteRow = column.row(CELL, 3);
        salesRow = column.row(9);

        Rect[] cells = footerCells(font);
        PolisButton confirm = new PolisButton(cells[0], Component.translatable("polis.ui.consign_held"),
                PolisButton.Style.PRIMARY, this::commit);
        confirm.enabledWhen(this::refusal);
        add.accept(confirm);
        add.accept(new PolisButton(cells[1], Component.translatable("polis.ui.cancel"),
                PolisButton.Style.GHOST, () -> host.pop()));

        // Seeds the fresh box from priceTyped and copies each edit back, so a rebuilt layout keeps
        // the price already typed.
        priceTyped.bind(priceField.box());
        primary(this::commit);
    }

    // Why the button is disabled, shown when the cursor waits on it: custody, the limit of
    // sixteen open lots, or a non-positive price.
    private Component refusal() {
        String custody = ClientState.custodyRefusal();
        if (custody != null) return Component.translatable(custody);
        if (ownOpen(party) >= 16)
            return Component.translatable("polis.err.consign_full", 16);
        return priceField.positive() ? null : Component.translatable("polis.ui.why_price");
    }

    // Open lots for the shop this put-up would choose, counted from the mirror.
    private static int ownOpen(UUID org) {
        UUID shop = org != null ? org : ClientState.selfId();
        int open = 0;
        for (ClientState.ShownLot lot : ClientState.lots()) if (lot.open() && lot.seller().equals(shop)) open++;
        return open;
    }

    private void commit() {
        // Checked again here because commit can be reached through primary as well as through the
        // button.
        if (refusal() != null) return;
        int price = priceField.number();
        long print = net.lordedex.market.Lot.fingerprint(stack.getCount(), stack.getDamageValue());
        // Copied into a local so the deferred call sends the party chosen at this moment, even if
        // a later pick changes the field.
        UUID forParty = party;
        answer(() -> submit.consign(slot, itemId, price, print, forParty));
    }

    @Override
    protected void drawBody(Gfx graphics, Font font, int mouseX, int mouseY) {
        Rect slotRect = new Rect(itemRow.x(), itemRow.y() + 1, CELL, CELL);
        Skin.slot(graphics, slotRect, stack, 0f);
        if (slotRect.contains(mouseX, mouseY)) graphics.setItemTooltipForNextFrame(stack, mouseX, mouseY);
        int textX = slotRect.right() + 6;
        // Clamped at zero so a narrow row never yields a negative width. The name then gives up
        // room for the wear text plus a 6-pixel gap.
        int fitWidth = Math.max(0, itemRow.right() - textX);
        String wear = ConsignView.wear(stack);
        int vitalsWidth = wear.isEmpty() ? 0 : font.width(wear) + 6;
        Ui.fitted(graphics, font, stack.getHoverName().getString(), textX, itemRow.y() + 5,
                Math.max(0, fitWidth - vitalsWidth), -856090);
        // Right-aligned against the row's edge, beside the name fitted to its left.
        if (!wear.isEmpty())
            graphics.text(font, wear, itemRow.right() - font.width(wear), itemRow.y() + 5,
                    ConsignView.wearColour(stack), false);

        Ui.label(graphics, font, priceField.labelRow(), I18n.get(priceField.labelKey()));
        // The sentence changes tone once the field holds a positive price.
        drawSentence(graphics, font, quote(), quoteRow, priceField.positive() ? -8599569 : -7370113);

        ClientState.LotKind kind = ClientState.lotKind(itemId);
        // Appears only when the mirror knows this item id and records at least one sale; otherwise
        // the sales row stays blank.
        if (kind != null && kind.sold() > 0)
            Ui.fitted(graphics, font,
                    Plural.get("polis.ui.consign_sold_lately", kind.sold(), kind.sold(), Currency.format(kind.median())),
                    salesRow.x(), salesRow.y(), salesRow.width(), -7370113);
    }

    // The live quote: the merchant earns the price less the court's take, and the player's
    // same-kind sales today decide whether there is a fee to charge yet. Before a valid
    // price it shows only the head, so the field does not shout "you are owed zero."
    private String quote() {
        if (!priceField.positive()) return I18n.get("polis.ui.consign_head");
        int price = priceField.number();
        long[] day = ClientState.feeDay(itemId);
        // Takes the two values for this item's day and the new price. With a price of 100 and a
        // fee of 5 the quote reads 95 earned and 5 taken. A fee of zero falls to the plain quote
        // with the full price.
        int fee = Crossing.feeOwed(day[0], day[1], price);
        return fee > 0
                ? I18n.get("polis.ui.consign_quote_fee", Currency.format(price - fee), Currency.format(fee))
                : I18n.get("polis.ui.consign_quote", Currency.format(price));
    }
}
