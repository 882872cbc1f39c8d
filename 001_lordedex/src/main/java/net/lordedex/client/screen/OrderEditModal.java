package net.lordedex.client.screen;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;
import net.lordedex.market.Order;
import net.lordedex.market.OrderSide;

/**
 * Edits the quantity and price of an order, with the consequence of the
 * change said beneath the fields: a bid raised takes more money, a bid
 * lowered returns some, a smaller sell lot returns goods.
 */
final class OrderEditModal extends Modal {

    /** What the screen does with the reworked order. */
    interface Submit {
        void modify(long orderId, int quantity, int pricePerUnit);
    }

    private final Order order;
    private final Submit submit;

    private PolisField quantityField;
    private PolisField priceField;
    /** What was typed into each field, kept across rebuilds. */
    private final Draft quantityTyped = new Draft();
    private final Draft priceTyped = new Draft();

    private Rect effectRow;

    OrderEditModal(Order order, Submit submit) {
        this.order = order;
        this.submit = submit;
        // The fields start from the order as it stood when the dialog
        // opened; the checks below read the live order instead.
        quantityTyped.set(String.valueOf(order.remaining()));
        // The fields are seeded from the remaining quantity, not the quantity first ordered.
        priceTyped.set(String.valueOf(order.pricePerUnit()));
    }

    @Override
    public String titleKey() {
        return "polis.ui.edit_order";
    }

    @Override
    protected String title() {
        return I18n.get("polis.ui.edit_order_of",
            ItemPickerModal.displayName(order.itemId()));
    }

    @Override
    protected int preferredWidth() {
        return 280;
    }

    @Override
    protected int contentHeight() {
        return 52;
    }

    @Override
    protected String[] footerKeys() {
        return new String[] {"polis.ui.save", "polis.ui.cancel"};
    }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        Ui.Column col = new Ui.Column(body());

        Ui.Row nums = new Ui.Row(col.row(28, 6), 6);
        // Two cells with a 6 px gap: with 268 px available each half is 131 px, and the price
        // takes whatever is left.
        int half = (nums.available() - 6) / 2;
        this.quantityField = new PolisField(font, nums.cell(half), "polis.ui.hint_qty", null)
            .digits(6);
        this.priceField = new PolisField(font, nums.rest(), "polis.ui.hint_price", null)
            .digits(9);
        add.accept(quantityField.box());
        add.accept(priceField.box());

        this.effectRow = col.row(18);

        // Save is held back while refusal() gives a reason.
        Rect[] foot = footerCells(font);
        PolisButton save = new PolisButton(foot[0], Component.translatable("polis.ui.save"),
            PolisButton.Style.PRIMARY, this::commit);
        save.enabledWhen(this::refusal);
        add.accept(save);
        add.accept(new PolisButton(foot[1], Component.translatable("polis.ui.cancel"),
            PolisButton.Style.GHOST, () -> host.pop()));

        quantityTyped.bind(quantityField.box());
        priceTyped.bind(priceField.box());

        // Save is the default action.
        primary(this::commit);
    }

    private Order live() {
        return ClientState.orderById(order.id());
    }

    /** Why the entry cannot be sent, or null when it can. */
    private Component refusal() {
        Order live = live();
        if (live == null) {
            return Component.translatable("polis.ui.trade_gone");
        }
        int quantity = quantityField.number();
        int price = priceField.number();
        if (quantity <= 0 || price <= 0) {
            return Component.translatable("polis.ui.why_price");
        }
        // A quantity can only be kept or lowered, never raised above what remains.
        if (quantity > live.remaining()) {
            return Component.translatable("polis.err.modify_more",
                live.remaining());
        }
        // Nothing changed: nothing to send.
        if (quantity == live.remaining() && price == live.pricePerUnit()) {
            return Component.translatable("polis.ui.why_unchanged");
        }
        // The total must fit in an int.
        if (net.lordedex.server.MarketService.worth(quantity, price) > Integer.MAX_VALUE) {
            return Component.translatable("polis.ui.why_too_large");
        }
        // A moved price that would cross an order already in the book is
        // refused; a quantity-only change is not checked.
        if (price != live.pricePerUnit()
            && !net.lordedex.market.Crossing.against(ClientState.orders(),
                live.side(), live.owner(), live.itemId(), 1, price).isEmpty()) {
            return Component.translatable("polis.err.modify_crosses");
        }
        // A buy that needs more escrow must be covered by the owner's money.
        long more = moreEscrow(live, quantity, price);
        // The size check above bounds the new total by Integer.MAX_VALUE, so the (int) cast of the
        // extra cannot wrap.
        if (more > 0 && more > reach(live.owner())) {
            return Component.translatable("polis.err.not_enough_money",
                net.lordedex.money.Currency.format((int) more));
        }
        return null;
    }

    /**
     * Only a buy holds money. Ten remaining at 5 hold 50; changing to 12 at 5 needs 60, so 10
     * more; changing to 8 at 5 gives back 10, shown as −10. A sell always gives 0.
     */
    private static long moreEscrow(Order live, int quantity, int price) {
        return live.side() == net.lordedex.market.OrderSide.BUY
            ? net.lordedex.server.MarketService.worth(quantity, price)
                - net.lordedex.server.MarketService.worth(live.remaining(),
                    live.pricePerUnit())
            : 0L;
    }

    /** The money behind an order: the group's treasury when the owner is a
     *  group, otherwise the player's spendable balance. */
    private static long reach(java.util.UUID owner) {
        // The owner id is looked up as a group first; if no group has it, the player's own
        // spendable balance applies.
        net.lordedex.group.Group body =
            net.lordedex.client.ClientState.groupById(owner);
        return body != null
            ? body.treasury()
            : net.lordedex.client.ClientState.spendable();
    }

    private void commit() {
        // commit() is also the default action, so it checks again rather than relying on the Save
        // button being disabled.
        if (refusal() != null) {
            return;
        }
        int quantity = quantityField.number();
        int price = priceField.number();
        answer(() -> submit.modify(order.id(), quantity, price));
    }

    @Override
    protected void drawBody(Gfx g, Font font, int mouseX, int mouseY) {
        Ui.label(g, font, quantityField.labelRow(), I18n.get(quantityField.labelKey()));
        Ui.label(g, font, priceField.labelRow(), I18n.get(priceField.labelKey()));

        Order live = live();
        if (live == null) {
            // The order is no longer in the book.
            drawSentence(g, font, I18n.get("polis.ui.trade_gone"),
                effectRow, -2857905);
            return;
        }

        // The sentence is coloured by whether Save is allowed.
        drawSentence(g, font, effect(live), effectRow,
            refusal() == null ? -8599569 : -7370113);
    }

    private String effect(Order live) {
        // Negatives are clamped to zero so the sentence never reports a negative amount.
        int quantity = Math.max(0, quantityField.number());
        int price = Math.max(0, priceField.number());
        if (live.side() == OrderSide.BUY) {
            long more = moreEscrow(live, quantity, price);
            if (more > 0) {
                return I18n.get("polis.ui.edit_takes",
                    net.lordedex.money.Currency.format((int) more));
            }
            if (more < 0) {
                return I18n.get("polis.ui.edit_returns",
                    net.lordedex.money.Currency.format((int) -more));
            }
        } else if (quantity < live.remaining() && quantity > 0) {
            return I18n.get("polis.ui.edit_goods_back",
                live.remaining() - quantity);
        }
        // Otherwise a changed price says the order is requeued, and no change leaves the row
        // blank. A buy whose total stays the same, such as 10 at 6 moved to 12 at 5, lands here.
        return price != live.pricePerUnit() ? I18n.get("polis.ui.edit_requeue") : "";
    }
}
