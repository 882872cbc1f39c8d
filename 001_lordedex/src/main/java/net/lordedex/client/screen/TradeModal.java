/*
 * A modal that fills one standing market order, buying or selling against it. The constructor
 * keeps the order's id and the order as opened. order() looks the order up in ClientState by that
 * id on each call and uses the opened copy only when the lookup gives null, so the drawn figures
 * and quantity() follow the book. compose lays out the rows, seeds the quantity field, and wires
 * both the button and Enter to commit. commit hands the clamped quantity to Submit through
 * answer() once ready() passes.
 */
package net.lordedex.client.screen;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.lordedex.client.ClientState;
import net.lordedex.market.Order;
import net.lordedex.money.Currency;
import net.lordedex.server.MarketService;

/**
 * Fill a standing order, buying or selling against it. Reads the order live by the id it was opened from, so the
 * figures follow the book, and falls back to the order as opened once it is gone.
 */
public final class TradeModal extends Modal {

    /** Sends the chosen quantity. */
    public interface Submit { void trade(int quantity); }

    /**
     * The key for every live lookup; standing() treats the order as gone as soon as this id no
     * longer resolves.
     */
    private final long orderId;
    /** What was shown when the modal opened, used if the order leaves the book before it closes. */
    private final Order opened;
    private final boolean buying;
    private final Submit submit;

    /**
     * Kept outside compose, so a repeated compose seeds the field only while nothing has been
     * stored.
     */
    private final Draft quantityTyped = new Draft();
    private PolisField quantityField;
    private Rect itemRow;
    private Rect priceRow;
    private Rect totalRow;
    private Rect walkRow;

    public TradeModal(final Order order, final boolean buying, final Submit submit) {
        this.orderId = order.id();
        this.opened = order;
        this.buying = buying;
        this.submit = submit;
    }

    @Override public String titleKey() { return buying ? "polis.ui.trade_buy_title" : "polis.ui.trade_sell_title"; }

    @Override protected int preferredWidth() { return 268; }

    @Override protected int contentHeight() { return 97; }

    @Override protected String[] footerKeys() { return new String[] {buying ? "polis.ui.buy" : "polis.ui.sell", "polis.ui.cancel"}; }

    @Override
    protected void compose(final Consumer<AbstractWidget> add, final Font font) {
        final Ui.Column column = new Ui.Column(body());
        itemRow = column.row(Ui.LG + 2, Ui.XS);
        priceRow = column.row(Ui.LINE + 2, Ui.XS);
        quantityField = new PolisField(font, column.row(Ui.FIELD_BLOCK, Ui.SM), "polis.ui.hint_qty", null).digits(6);
        // Starts the field at the full remaining amount, for example 12 when 12 units are left.
        if (quantityTyped.isEmpty()) {
            quantityTyped.set(String.valueOf(order().remaining()));
        }
        add.accept(quantityField.box());

        totalRow = column.row(Ui.LINE + 2, Ui.XS);
        walkRow = column.row(Ui.LINE + 2, Ui.XS);

        final Rect[] cells = footerCells(font);
        final Rect confirm = cells[0];
        final Rect cancel = cells[1];

        add.accept(new PolisButton(cancel, Component.translatable("polis.ui.cancel"), PolisButton.Style.GHOST, () -> host.pop()));
        final PolisButton take = new PolisButton(confirm, Component.translatable(buying ? "polis.ui.buy" : "polis.ui.sell"),
                PolisButton.Style.PRIMARY, this::commit);
        // Gives the first reason the trade is blocked (order gone, then a bad quantity, then a
        // sale refusal), or null to enable. These are the same three checks as ready().
        take.enabledWhen(() -> !standing() ? Component.translatable("polis.ui.why_order_gone")
                : !quantityField.positive() ? Component.translatable("polis.ui.why_quantity")
                : refused() != null ? Component.translatable(refused()) : null);
        add.accept(take);
        quantityTyped.bind(quantityField.box());
        primary(this::commit);
    }

    /** A trade takes only with every answer present, so the button and Enter cannot disagree about it. */
    private boolean ready() { return standing() && quantityField.positive() && refused() == null; }

    /** Only a sale can be turned away, with the reason key the client state gives. */
    private String refused() { return buying ? null : ClientState.custodyRefusal(); }

    private void commit() {
        // Enter reaches this through primary() without passing the button's check, so the
        // conditions are tested again here.
        if (!ready()) {
            return;
        }
        // Read into a final local so the lambda submits the number checked at this moment.
        final int quantity = quantity();
        answer(() -> submit.trade(quantity));
    }

    private Order order() {
        final Order live = ClientState.orderById(orderId);
        return live == null ? opened : live;
    }

    /**
     * Checks only the live lookup. order() falls back to the opened copy, so it cannot answer
     * whether the order still stands.
     */
    private boolean standing() { return ClientState.orderById(orderId) != null; }

    private int quantity() {
        final int typed = quantityField.number();
        // A blank or non-positive entry means the whole remainder, and larger entries are capped.
        // With 30 left, 0 gives 30, 50 gives 30 and 10 gives 10.
        return typed <= 0 ? order().remaining() : Math.min(order().remaining(), typed);
    }

    @Override
    protected void drawBody(final Gfx graphics, final Font font, final int mouseX, final int mouseY) {
        final ItemStack stack = ItemPickerModal.stackOf(order().itemId());
        Skin.slot(graphics, new Rect(itemRow.x(), itemRow.y(), Ui.LG + 2, Ui.LG + 2), stack, 0.0F);
        final int nameX = itemRow.x() + Ui.XL;
        Ui.fitted(graphics, font, stack.getHoverName().getString(), nameX, itemRow.y() + 5, itemRow.right() - nameX, -856090);

        // Once the order is gone, this row shows the gone message in another colour. The total and
        // walk rows keep using the opened copy.
        Ui.text(graphics, font, priceRow, standing()
                ? I18n.get("polis.ui.trade_price", Currency.format(order().pricePerUnit()), order().remaining())
                : I18n.get("polis.ui.trade_gone"), standing() ? -5856874 : -2857905);

        Ui.label(graphics, font, quantityField.labelRow(), I18n.get(quantityField.labelKey()));

        // worth returns a long, which is capped before the int cast. A total of 3,000,000,000 is
        // shown as 2147483647 instead of wrapping negative.
        final long total = MarketService.worth(quantity(), order().pricePerUnit());
        Ui.text(graphics, font, totalRow, I18n.get("polis.ui.trade_total", Currency.format((int) Math.min(total, Integer.MAX_VALUE))), -8599569);
        Ui.text(graphics, font, walkRow,
                I18n.get(buying ? "polis.ui.trade_walk_buy" : "polis.ui.trade_walk_sell", quantity(), Currency.format(order().pricePerUnit())),
                -7370113);
    }
}
