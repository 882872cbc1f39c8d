package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.lordedex.api.PolisApi;
import net.lordedex.client.ClientState;
import net.lordedex.group.Group;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.ledger.Term;
import net.lordedex.ledger.TermState;
import net.lordedex.ledger.TermType;
import net.lordedex.market.Order;
import net.lordedex.market.OrderSide;
import net.lordedex.market.Trade;
import net.lordedex.money.Currency;
import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;

/**
 * The market: a strip of faces over the goods board with its order book, the lots on
 * consignment, the dark market, freight, the oil board and the player's own orders.
 *
 * <p>A face asks for its answer when it is shown and draws from {@link ClientState}; the
 * forms it opens are the market's own modals, and what they answer goes out as a
 * {@link PolisPayloads.MarketAction}.
 */
final class MarketPane extends Pane {

    /** The faces, in strip order. Freight and oil need the readings mod. */
    private enum Face {
        /**
         * Declaration order is the strip's order; each key is the translation key of its tab.
         */
        GOODS("polis.tab.market"),
        LOTS("polis.ui.market_lots"),
        DARK("polis.tab.dark_market"),
        FREIGHT("polis.tab.freight"),
        OIL("polis.tab.oil"),
        MINE("polis.ui.my_orders");

        private final String key;

        Face(String key) {
            this.key = key;
        }

        /**
         * Freight and oil are offered only when the readings mod is installed; every other face
         * always is.
         */
        boolean offered() {
            return (this != FREIGHT && this != OIL) || PolisApi.readingsInstalled();
        }
    }

    /** One line of a board: an item's face, its name over a second line, a plate at the right. */
    private static final int ROW_H = 22;
    /** One rung of the order book: a price plate's height and a pixel above and below. */
    private static final int BOOK_H = 16;
    /** A heading line inside a list. */
    private static final int HEAD_H = 13;
    /** The edit nub beside your own order's plate. */
    private static final int EDIT = 16;
    /** Below this height the good's page leaves the chart out. */
    private static final int CHART_MIN = 30;

    /** The face shown, kept across visits. */
    private static Face face = Face.GOODS;
    /** The good open on the board, or null. */
    private static String good;
    /** The kind open on the lots face; empty for none. */
    private static String kind = "";
    /** The goods board sorted by what is wanted rather than by what is traded. */
    private static boolean byDemand;
    /**
     * Static like the face, so the search text outlives the pane.
     */
    private static final Draft query = new Draft();

    /** Whether the shown face has asked for its answer since it was turned to. */
    private boolean asked;

    // Made on the first build, once the screen has its font.
    private ConsignView lots;
    /**
     * Built in build() before ask() runs, since ask() on the lots, own and oil faces calls into
     * these.
     */
    private OilBoard oil;
    private final Chart chart = new Chart();

    private final ScrollList<MarketRow> goodsRows = new ScrollList<>(ROW_H);
    private final ScrollList<Order> askRows = new ScrollList<>(BOOK_H);
    private final ScrollList<Order> bidRows = new ScrollList<>(BOOK_H);
    private final ScrollList<ClientState.LotKind> kindRows = new ScrollList<>(ROW_H);
    private final ScrollList<ClientState.ShownLot> lotRows = new ScrollList<>(ConsignView.ROW_H);
    private final ScrollList<Ware> darkRows = new ScrollList<>(ROW_H);
    private final ScrollList<Job> freightRows = new ScrollList<>(ROW_H);
    private final ScrollList<Line> mineRows = new ScrollList<>(ROW_H);

    /** Everything under the face strip. */
    private Rect body;
    /** The list beside the open good or kind, on the goods and lots faces. */
    private Split split;
    /** The band above a board's list, on the lots and freight faces. */
    private BoardHead head;
    /** The list of the dark, freight and own faces: everything under the head. */
    private Rect board;
    // The open good's page: the name line, the chart, and the two sides of the book.
    private Rect goodHead;
    private Rect plot;
    private Rect askSide;
    private Rect bidSide;

    /** A ware of the dark market, from its {@code item;count;price} row. */
    private record Ware(String itemId, int count, int price) {}

    /** A freight job, from its row: {@code term} counts from 1, as the row has it. */
    private record Job(String contractId, int term, String itemId, int remaining, int fee, int layer,
                       String x, String y, String z, String creditor, boolean mine) {}

    /** A line of the own face: a heading, an order, or a lot. */
    private record Line(String heading, Order order, ClientState.ShownLot lot) {}

    /** A delivery still owed in one of the player's contracts, which freight could carry. */
    private record Owed(Contract contract, int index, Term term) {}

    /** Opens the goods board on one good. */
    void showGood(String itemId) {
        // No rebuild here; whoever calls must rebuild, and clearing asked makes that build ask for
        // the good's history.
        face = Face.GOODS;
        good = itemId;
        askRows.reset();
        bidRows.reset();
        asked = false;
    }

    /** Opens the player's own orders and lots. */
    void showMine() {
        face = Face.MINE;
        asked = false;
    }

    private static List<Face> offered() {
        List<Face> faces = new ArrayList<>();
        for (Face each : Face.values()) if (each.offered()) faces.add(each);
        return faces;
    }

    private void turnTo(Face next) {
        // Turning to the shown face does nothing, so a repeat click neither re-asks nor rebuilds.
        if (next == face) return;
        face = next;
        asked = false;
        screen.rebuild();
    }

    /** Asks for what the shown face reads. */
    private void ask() {
        // Each face asks only on its first build after being turned to; the goods face asks
        // nothing until a good is open.
        switch (face) {
            case GOODS -> {
                if (good != null) screen.sendSimple("history", good);
            }
            case LOTS, MINE -> lots.open(kind);
            case DARK -> {
                // What was held is dropped before asking, so an old answer is not shown as the new
                // one.
                ClientState.forgetDarkMarket();
                screen.sendSimple("dark_market", "");
            }
            case FREIGHT -> {
                ClientState.forgetFreight();
                screen.sendSimple("freight", "");
            }
            case OIL -> oil.open();
        }
    }

    @Override
    void build(Rect area) {
        content = area;
        // Must come before the ask below: the lots and oil faces ask through these objects.
        if (lots == null) {
            lots = new ConsignView(screen);
            oil = new OilBoard(screen);
        }
        // A face no longer offered falls back to goods; otherwise its index in the strip below
        // would be -1.
        if (!face.offered()) face = Face.GOODS;
        List<Face> faces = offered();
        String[] keys = new String[faces.size()];
        for (int i = 0; i < keys.length; i++) keys[i] = faces.get(i).key;
        SegmentedTabs strip = screen.tabsFor(area.width(), keys);
        screen.addTabs(strip, area.withHeight(strip.height()), faces.indexOf(face),
                index -> turnTo(faces.get(index)));
        body = area.belowTop(strip.height() + 6);
        // A rebuild does not ask again; only turning, showGood, showMine, leave or close clear
        // this.
        if (!asked) {
            asked = true;
            ask();
        }
        // Reset on every build so a face that sets none of these leaves no stale split or head
        // behind; back() and the draw methods read them.
        split = null;
        head = null;
        board = body;
        switch (face) {
            case GOODS -> buildGoods();
            case LOTS -> buildLots();
            case FREIGHT -> buildFreight();
            // Dark, oil and own faces add no widgets; they draw straight into body or board.
            default -> { }
        }
    }

    // ---- goods board ------------------------------------------------------------------------

    private void buildGoods() {
        Ui.Column column = new Ui.Column(body);
        Ui.Row bar = new Ui.Row(column.row(Ui.BUTTON_H, 6), 6);
        String sell = I18n.get("polis.ui.sell_command");
        screen.addWidget(new PolisButton(bar.cell(Ui.buttonWidth(font(), sell)), Component.literal(sell),
                PolisButton.Style.PRIMARY, this::openSell));
        String demand = I18n.get("polis.ui.sort_demand");
        screen.addWidget(new PolisButton(bar.fromRight(Ui.buttonWidth(font(), demand)), Component.literal(demand),
                PolisButton.Style.SECONDARY, () -> {
                    // The order changes, so the scroll starts from the top again.
                    byDemand = !byDemand;
                    goodsRows.reset();
                    screen.rebuild();
                }).selected(byDemand));
        Rect field = bar.rest();
        PolisField.Box search = PolisField.bare(font(), new Rect(field.x(), field.y() + 1, field.width(), 16),
                Component.translatable("polis.ui.market_search"));
        search.setMaxLength(40);
        // Any change to the search resets the scroll, since the filtered list changes.
        query.bind(search, value -> goodsRows.reset());
        screen.addWidget(search);

        split = PolisScreen.split(column.rest(), good != null);
        screen.addBack(split, this::closeGood);
        if (split.showsDetail() && good != null) buildGood(split.detail());
    }

    /** The open good's page: its name with the two order buttons, the chart, then the book. */
    private void buildGood(Rect page) {
        Ui.Column column = new Ui.Column(page);
        Ui.Row top = new Ui.Row(column.row(Ui.BUTTON_H, 6), 6);
        String buy = I18n.get("polis.ui.buy");
        String sell = I18n.get("polis.ui.sell");
        int width = Math.max(Ui.buttonWidth(font(), buy), Ui.buttonWidth(font(), sell));
        // Captured now, so a press later acts on the good shown when the page was laid out.
        String item = good;
        screen.addWidget(new PolisButton(top.fromRight(width), Component.literal(sell), PolisButton.Style.SECONDARY,
                () -> screen.push(new ListingModal(item, true, ItemPickerModal.carried(item), 0, this::place))));
        screen.addWidget(new PolisButton(top.fromRight(width), Component.literal(buy), PolisButton.Style.SECONDARY,
                () -> screen.push(new ListingModal(item, false, 0, 0, this::place))));
        goodHead = top.rest();

        Rect rest = column.rest();
        // The chart takes a third of the page, at most 90 px: a 120-px page gives 40, shown; an
        // 80-px page gives 26, under CHART_MIN, so the book takes it all.
        int chartH = Math.min(90, rest.height() / 3);
        plot = chartH >= CHART_MIN ? rest.top(chartH) : null;
        Rect book = plot == null ? rest : rest.belowTop(chartH + 6);
        // At 240 px or wider the two sides stand side by side; narrower, asks sit above bids.
        if (book.width() >= 240) {
            Rect[] sides = book.columns(10);
            askSide = sides[0];
            bidSide = sides[1];
        } else {
            // A 106-px book gives halves of 50, bids starting at 56; max(0, …) keeps a book
            // shorter than the 6-px gap from going negative.
            int half = Math.max(0, (book.height() - 6) / 2);
            askSide = book.top(half);
            bidSide = book.belowTop(half + 6);
        }
    }

    private void closeGood() {
        good = null;
        screen.rebuild();
    }

    private void pick(String itemId) {
        good = itemId;
        askRows.reset();
        bidRows.reset();
        screen.sendSimple("history", itemId);
        screen.rebuild();
    }

    /** The goods as the board lists them: the search applied, the most wanted first on demand. */
    private static List<MarketRow> goods() {
        List<MarketRow> rows = MarketRow.of(query.value());
        // Without demand order the rows keep the order MarketRow.of gave them.
        if (!byDemand) return rows;
        List<MarketRow> sorted = new ArrayList<>(rows);
        // Most bid volume first; List.sort is stable, so ties keep their search order.
        sorted.sort(Comparator.comparingInt(MarketRow::bidVolume).reversed());
        return sorted;
    }

    /** One side of the open good's book, the best price first. */
    private static List<Order> book(String itemId, OrderSide side) {
        List<Order> rows = new ArrayList<>();
        for (Order order : ClientState.orders())
            if (order.side() == side && order.itemId().equals(itemId)) rows.add(order);
        Comparator<Order> price = Comparator.comparingInt(Order::pricePerUnit);
        // Asks cheapest first, bids dearest first; at equal price the older order comes first.
        rows.sort((side == OrderSide.SELL ? price : price.reversed()).thenComparingLong(Order::createdAt));
        return rows;
    }

    /** The sales of a good as chart points, oldest first. */
    private static List<Chart.Point> points(String itemId) {
        List<Chart.Point> points = new ArrayList<>();
        for (Trade trade : ClientState.sales(itemId))
            points.add(new Chart.Point(trade.timestamp(), trade.pricePerUnit(), trade.quantity(),
                    trade.buyerName(), trade.sellerName()));
        // Sorted by time here rather than relying on the order the sales are held in.
        points.sort(Comparator.comparingLong(Chart.Point::at));
        return points;
    }

    private void drawGoods(Gfx g, int mx, int my) {
        List<MarketRow> rows = goods();
        Rect list = split.list();
        if (split.showsList()) {
            drawList(g, goodsRows, list, rows, EmptyState.Spec.of(screen.sectionIcon(),
                    "polis.ui.market_goods_none", "polis.ui.market_goods_none_hint"), mx, my,
                    (line, row, over) -> drawLine(g, line, ItemPickerModal.stackOf(row.itemId()), row.name(),
                            I18n.get("polis.ui.market_row_book", row.askVolume(), row.bidVolume()),
                            row.noOffer() ? "\u2014" : Currency.format(row.bestAsk()), -10562642, !row.noOffer(),
                            row.itemId().equals(good), over, 0, mx, my));
        }
        if (!split.showsDetail()) return;
        if (good == null || goodHead == null) {
            screen.drawEmpty(g, split.detail(), "polis.ui.market_pick", "polis.ui.market_pick_hint");
            return;
        }
        ItemStack stack = ItemPickerModal.stackOf(good);
        Skin.slot(g, goodHead.withWidth(18), stack, 0f);
        int nameX = goodHead.x() + 18 + 6;
        int headline = 0;
        // Looked up in the filtered rows, so when the search hides the open good no headline price
        // is shown.
        for (MarketRow row : rows) if (row.itemId().equals(good)) headline = row.headlinePrice();
        String price = headline > 0 ? Currency.format(headline) : "";
        int priceW = price.isEmpty() ? 0 : font().width(price) + 6;
        Ui.fitted(g, font(), stack.getHoverName().getString(), nameX, goodHead.y() + 5,
                Math.max(0, goodHead.right() - nameX - priceW), -856090);
        if (!price.isEmpty())
            g.text(font(), price, goodHead.right() - font().width(price), goodHead.y() + 5, -5856874, false);
        if (plot != null) chart.draw(g, font(), plot, good, points(good), ClientState.now(), mx, my);
        drawBook(g, askSide, "polis.ui.market_asks", askRows, book(good, OrderSide.SELL), -10562642, mx, my);
        drawBook(g, bidSide, "polis.ui.market_bids", bidRows, book(good, OrderSide.BUY), -609188, mx, my);
    }

    /** One side of the book: a rung per order, its depth against the deepest order on the side. */
    private void drawBook(Gfx g, Rect side, String headingKey, ScrollList<Order> rows, List<Order> orders,
                          int tone, int mx, int my) {
        Ui.heading(g, font(), side.withHeight(9), I18n.get(headingKey));
        Rect list = side.belowTop(HEAD_H);
        // Starting at 1 keeps the division below off zero; a rung of 5 on a side whose deepest is
        // 20 fills a quarter.
        int most = 1;
        for (Order order : orders) most = Math.max(most, order.remaining());
        // An effectively final copy for the lambda.
        int deepest = most;
        // The side is known by which list was passed.
        boolean asks = rows == askRows;
        drawList(g, rows, list, orders, null, mx, my, (line, order, over) -> {
            Skin.bookRung(g, line, order.remaining() / (float) deepest, tone, mine(order), over);
            String price = Currency.format(order.pricePerUnit());
            Rect plate = PricePlate.place(font(), line, price);
            PricePlate.draw(g, font(), plate, price, tone, true, over);
            Ui.fitted(g, font(), order.remaining() + " \u00b7 " + order.ownerName(), line.x() + 6, line.y() + 4,
                    Math.max(0, plate.x() - 6 - line.x() - 6), over ? -856090 : -5856874);
            if (over) g.setTooltipForNextFrame(Component.translatable(mine(order) ? "polis.ui.edit_order"
                    : asks ? "polis.ui.trade_buy_title" : "polis.ui.trade_sell_title"), mx, my);
        });
    }

    /** A rung of the book: your own order opens its edit, anyone else's is taken at its price. */
    private boolean clickBook(ScrollList<Order> rows, boolean asks, int mx, int my) {
        Order order = rows.pick(mx, my);
        if (order == null) return false;
        if (mine(order)) {
            screen.push(new OrderEditModal(order, MarketPane::modify));
        } else {
            // Clicking an ask buys and clicking a bid sells, always at the order's own price.
            screen.push(new TradeModal(order, asks, quantity -> send(asks ? "buy" : "sell", order.itemId(),
                    quantity, order.pricePerUnit(), 0, "")));
        }
        return true;
    }

    private boolean clickGoods(int mx, int my) {
        if (split.showsList()) {
            MarketRow row = goodsRows.pick(mx, my);
            if (row != null) {
                pick(row.itemId());
                return true;
            }
        }
        // The book takes clicks only while a good's page is showing.
        if (!split.showsDetail() || good == null) return false;
        return clickBook(askRows, true, mx, my) || clickBook(bidRows, false, mx, my);
    }

    /** The sell picker: a plain stack is ordered, anything else consigned; its footer places a buy order. */
    private void openSell() {
        screen.push(new SellModal(new SellModal.Forms() {
            @Override
            public void order(String itemId, int carried) {
                screen.push(new ListingModal(itemId, true, carried, 0, MarketPane.this::place));
            }

            @Override
            public void consign(int slot, ItemStack stack) {
                screen.push(new ConsignModal(slot, stack, MarketPane.this::consign));
            }

            @Override
            public void buyOrder() {
                // With no good open, the buy order starts with an empty item.
                screen.push(new ListingModal(good == null ? "" : good, false, 0, 0, MarketPane.this::place));
            }
        }));
    }

    /** A resting order: a sell is an ask, a buy a bid. */
    private void place(boolean sell, String itemId, int quantity, int unitPrice, UUID party) {
        // A missing party goes out as an empty string.
        send(sell ? "ask" : "bid", itemId, quantity, unitPrice, 0, party == null ? "" : party.toString());
    }

    private static void modify(long orderId, int quantity, int pricePerUnit) {
        send("modify", "", quantity, pricePerUnit, orderId, "");
    }

    /** Puts a held stack up as a lot; the slot goes out counted from 1, as the lot service reads it. */
    private void consign(int slot, String itemId, int price, long fingerprint, UUID party) {
        // The item's fingerprint rides in the order-id field of the action.
        send("lot_list", itemId, slot + 1, price, fingerprint, party == null ? "" : party.toString());
        // Marked stale so the lot lists are asked for again.
        lots.stale();
    }

    // ---- lots ------------------------------------------------------------------------------

    private void buildLots() {
        head = BoardHead.lay(font(), body, I18n.get("polis.ui.sell_command"));
        screen.addWidget(new PolisButton(head.button(), Component.translatable("polis.ui.sell_command"),
                PolisButton.Style.PRIMARY, this::openSell));
        split = PolisScreen.split(BoardHead.below(body), !kind.isEmpty());
        screen.addBack(split, this::closeKind);
    }

    private void closeKind() {
        kind = "";
        screen.rebuild();
    }

    private void pickKind(String itemId) {
        kind = itemId;
        lotRows.reset();
        lots.stale();
        // Marked stale first, so this asks afresh for the new kind.
        lots.reask(kind);
        screen.rebuild();
    }

    private void drawLots(Gfx g, int mx, int my) {
        head.say(g, font(), I18n.get("polis.ui.market_lots_head"), -7370113);
        // Until the lots have been heard, the list shows the asking state instead of the empty
        // message.
        EmptyState.Spec none = !ClientState.lotsHeard() ? asking()
                : EmptyState.Spec.of(screen.sectionIcon(), "polis.ui.market_lots_none", "polis.ui.market_lots_none_hint");
        if (split.showsList()) {
            drawList(g, kindRows, split.list(), ClientState.lotKinds(), none, mx, my,
                    (line, each, over) -> drawLine(g, line, ItemPickerModal.stackOf(each.itemId()),
                            ItemPickerModal.displayName(each.itemId()),
                            Plural.get("polis.ui.market_lots_from", each.open(), each.open(),
                                    Currency.format(each.from())),
                            null, 0, false, each.itemId().equals(kind), over, 0, mx, my));
        }
        if (!split.showsDetail()) return;
        if (kind.isEmpty()) {
            screen.drawEmpty(g, split.detail(), "polis.ui.market_pick", "polis.ui.market_pick_hint");
            return;
        }
        drawList(g, lotRows, split.detail(), ConsignView.ofKind(kind), none, mx, my,
                (line, lot, over) -> lots.drawRow(g, line, lot, over, mx, my));
    }

    private boolean clickLots(int mx, int my) {
        if (split.showsList()) {
            ClientState.LotKind each = kindRows.pick(mx, my);
            if (each != null) {
                pickKind(each.itemId());
                return true;
            }
        }
        if (!split.showsDetail() || kind.isEmpty()) return false;
        // Off the rows, at() gives null and the click falls through.
        int index = lotRows.indexAt(mx, my);
        ClientState.ShownLot lot = lotRows.at(index);
        return lot != null && lots.click(lotRows.rowAt(index), lot, mx, my);
    }

    // ---- dark market -----------------------------------------------------------------------

    private static List<Ware> wares() {
        List<Ware> wares = new ArrayList<>();
        for (String row : ClientState.darkMarket()) {
            // The -1 limit keeps trailing empty fields; rows with under three fields or an empty
            // item are skipped.
            String[] parts = row.split(";", -1);
            if (parts.length >= 3 && !parts[0].isEmpty())
                wares.add(new Ware(parts[0], PolisScreen.parseInt(parts[1]), PolisScreen.parseInt(parts[2])));
        }
        return wares;
    }

    private void drawDark(Gfx g, int mx, int my) {
        EmptyState.Spec none = !ClientState.darkMarketHeard() ? asking()
                : EmptyState.Spec.of(screen.sectionIcon(), "polis.ui.market_dark_none", "polis.ui.market_dark_none_hint");
        drawList(g, darkRows, board, wares(), none, mx, my, (line, ware, over) -> {
            // The buy plate is live only when the price is within what the player can spend.
            boolean live = ware.price() <= ClientState.spendable();
            String buy = I18n.get("polis.ui.buy");
            drawLine(g, line, ItemPickerModal.stackOf(ware.itemId()),
                    ware.count() + " \u00d7 " + ItemPickerModal.displayName(ware.itemId()),
                    Currency.format(ware.price()), buy, -10562642, live, false, over, 0, mx, my);
            if (over && !live && PricePlate.place(font(), line, buy).contains(mx, my))
                g.setTooltipForNextFrame(Component.translatable("polis.err.not_enough_money",
                        Currency.format(ware.price())), mx, my);
        });
    }

    private boolean clickDark(int mx, int my) {
        int index = darkRows.indexAt(mx, my);
        Ware ware = darkRows.at(index);
        // Only the buy plate takes the click; the rest of the row does nothing.
        if (ware == null || !PricePlate.place(font(), darkRows.rowAt(index), I18n.get("polis.ui.buy")).contains(mx, my))
            return false;
        if (ware.price() > ClientState.spendable()) return true; // shown dead; the tooltip says why
        screen.push(new ConfirmModal("polis.tab.dark_market",
                Component.translatable("polis.ui.market_dark_confirm", ware.count(),
                        ItemPickerModal.displayName(ware.itemId()), Currency.format(ware.price())),
                "polis.ui.buy", true, () -> send("dark_buy", ware.itemId(), 0, 0, 0, "")));
        return true;
    }

    // ---- freight ---------------------------------------------------------------------------

    private void buildFreight() {
        head = BoardHead.lay(font(), body, I18n.get("polis.ui.market_freight_post"));
        screen.addWidget(new PolisButton(head.button(), Component.translatable("polis.ui.market_freight_post"),
                PolisButton.Style.PRIMARY, this::postFreight)
                .enabledWhen(() -> owed().isEmpty() ? Component.translatable("polis.ui.market_freight_no_terms") : null));
        board = BoardHead.below(body);
    }

    private static List<Job> jobs() {
        List<Job> jobs = new ArrayList<>();
        for (String row : ClientState.freight()) {
            String[] f = row.split(";", -1);
            // Rows with fewer than 13 fields are skipped.
            if (f.length < 13) continue;
            // Fields 0, 1 and 3 to 6 are contract, term, item, remaining, fee and layer; 8 to 11
            // are x, y, z and creditor; 12 is "1" for the player's own job.
            jobs.add(new Job(f[0], PolisScreen.parseInt(f[1]), f[3], PolisScreen.parseInt(f[4]),
                    PolisScreen.parseInt(f[5]), PolisScreen.parseInt(f[6]), f[8], f[9], f[10], f[11], "1".equals(f[12])));
        }
        return jobs;
    }

    /** The deliveries the player's side still owes or is owed in a live contract, not yet up for freight. */
    private static List<Owed> owed() {
        List<Owed> owed = new ArrayList<>();
        List<Job> posted = jobs();
        for (Contract contract : ClientState.mine()) {
            if (contract.state() != ContractState.ACTIVE) continue;
            List<UUID> standing = ClientState.standingIn(contract);
            List<Term> terms = contract.terms();
            for (int i = 0; i < terms.size(); i++) {
                Term term = terms.get(i);
                if (term.type() != TermType.DELIVER || term.state() != TermState.PENDING) continue;
                // Only terms whose debtor or creditor is one the player stands in count.
                if (!standing.contains(term.debtor()) && !standing.contains(term.creditor())) continue;
                boolean up = false;
                // A posted job's term counts from 1, so it is matched against i + 1.
                for (Job job : posted) up |= job.contractId().equals(contract.id()) && job.term() == i + 1;
                if (!up) owed.add(new Owed(contract, i, term));
            }
        }
        return owed;
    }

    /** Pick the delivery, then the fee; the term goes out counted from 0, as the freight service reads it. */
    private void postFreight() {
        List<Owed> owed = owed();
        List<ChoiceModal.Option> options = new ArrayList<>();
        // Each option's value is its index in this list, parsed back when picked; the list is
        // fixed when the picker opens, so the index stays valid.
        for (int i = 0; i < owed.size(); i++) {
            Owed each = owed.get(i);
            options.add(new ChoiceModal.Option(each.contract().title(), String.valueOf(i),
                    each.term().remaining() + " \u00d7 " + ItemPickerModal.displayName(each.term().itemId())));
        }
        screen.push(new ChoiceModal("polis.ui.market_freight_post", options, picked -> {
            Owed each = owed.get(PolisScreen.parseInt(picked));
            screen.push(new PromptModal("polis.ui.market_freight_post", "polis.ui.hint_price",
                    "polis.ui.market_freight_fee_explain", "polis.ui.market_freight_post", typed -> {
                        // index() counts from 0; the typed fee is parsed as a whole number.
                        send("freight_post", each.contract().id(), each.index(), PolisScreen.parseInt(typed), 0, "");
                        // Freight is asked for again so the posted job shows up.
                        screen.sendSimple("freight", "");
                    }).priced());
        }));
    }

    private void drawFreight(Gfx g, int mx, int my) {
        head.say(g, font(), I18n.get("polis.ui.market_freight_head"), -7370113);
        EmptyState.Spec none = !ClientState.freightHeard() ? asking()
                : EmptyState.Spec.of(screen.sectionIcon(), "polis.ui.market_freight_none", "polis.ui.market_freight_none_hint");
        drawList(g, freightRows, board, jobs(), none, mx, my, (line, job, over) -> {
            // A chest placed hidden shows only the band it lies in.
            String where = "*".equals(job.x()) ? I18n.get("polis.ui.dark_band_" + job.layer())
                    : job.x() + " " + job.y() + " " + job.z();
            drawLine(g, line, ItemPickerModal.stackOf(job.itemId()),
                    job.remaining() + " \u00d7 " + ItemPickerModal.displayName(job.itemId()),
                    I18n.get("polis.ui.market_freight_line", Currency.format(job.fee()), job.creditor(), where),
                    job.mine() ? I18n.get("polis.ui.market_freight_withdraw") : null, -5856874,
                    !Pending.waiting(freightKey(job)), false, over, 0, mx, my);
        });
    }

    private static String freightKey(Job job) {
        // One pending key per contract and term, so each job waits on its own withdrawal.
        return "freight_" + job.contractId() + "/" + job.term();
    }

    private boolean clickFreight(int mx, int my) {
        int index = freightRows.indexAt(mx, my);
        Job job = freightRows.at(index);
        if (job == null || !job.mine() || !PricePlate.place(font(), freightRows.rowAt(index),
                I18n.get("polis.ui.market_freight_withdraw")).contains(mx, my)) return false;
        Pending.send(freightKey(job), () -> {
            // The row counts terms from 1; the service reads them from 0.
            send("freight_withdraw", job.contractId(), job.term() - 1, 0, 0, "");
            screen.sendSimple("freight", "");
        });
        return true;
    }

    // ---- oil -------------------------------------------------------------------------------

    /** A good on the oil board opens on the goods board. */
    private boolean clickOil(int mx, int my) {
        String itemId = oil.click(mx, my);
        if (itemId == null) return false;
        showGood(itemId);
        // showGood() changes the face but does not rebuild, so the rebuild here lays out the goods
        // face and asks for the good's history.
        screen.rebuild();
        return true;
    }

    // ---- own orders and lots ---------------------------------------------------------------

    /** Whether an order stands for the player or a body the player may bind. */
    private static boolean mine(Order order) {
        UUID owner = order.owner();
        // An order with no owner is never the player's.
        if (owner == null) return false;
        if (owner.equals(ClientState.selfId())) return true;
        for (Group body : ClientState.boundable()) if (body.id().equals(owner)) return true;
        return false;
    }

    private static List<Line> mineLines() {
        List<Line> lines = new ArrayList<>();
        List<Order> orders = new ArrayList<>();
        for (Order order : ClientState.orders()) if (mine(order)) orders.add(order);
        if (!orders.isEmpty()) {
            lines.add(new Line("polis.ui.market_mine_orders", null, null));
            for (Order order : orders) lines.add(new Line(null, order, null));
        }
        // Lots still waiting come before the player's listed lots.
        List<ClientState.ShownLot> held = new ArrayList<>(ConsignView.waiting());
        held.addAll(ConsignView.mine());
        if (!held.isEmpty()) {
            lines.add(new Line("polis.ui.market_mine_lots", null, null));
            for (ClientState.ShownLot lot : held) lines.add(new Line(null, null, lot));
        }
        return lines;
    }

    private static String cancelKey(Order order) {
        return "market_cancel_" + order.id();
    }

    /** The edit nub just left of an own order's plate. */
    private Rect editNub(Rect line) {
        Rect plate = PricePlate.place(font(), line, I18n.get("polis.ui.cancel"));
        // The nub sits 3 px left of the cancel plate, centred on the line: on a 22-px row its top
        // is 3 px down.
        return new Rect(plate.x() - 3 - EDIT, line.y() + (line.height() - EDIT) / 2, EDIT, EDIT);
    }

    private void drawMine(Gfx g, int mx, int my) {
        List<Line> lines = mineLines();
        // Heading lines are HEAD_H tall and order or lot lines ROW_H.
        mineRows.bind(board, lines, line -> line.heading() != null ? HEAD_H : ROW_H);
        screen.listGround(g, mineRows, mx, my);
        if (lines.isEmpty()) {
            screen.drawEmpty(g, board, !ClientState.lotsHeard() ? asking()
                    : EmptyState.Spec.of(screen.sectionIcon(), "polis.ui.market_mine_none", "polis.ui.market_mine_none_hint"));
            return;
        }
        // The scissor clips rows partly scrolled past the board's edge.
        g.enableScissor(board.x(), board.y(), board.right(), board.bottom());
        for (int i = 0; i < lines.size(); i++) {
            Rect line = mineRows.rowAt(i);
            if (!mineRows.showing(line)) continue;
            Line each = lines.get(i);
            // The pointer must be inside the board too, so a row scrolled out of view never lights
            // up.
            boolean over = board.contains(mx, my) && line.contains(mx, my);
            if (each.heading() != null) {
                // A heading sits on the bottom of its line, leaving the space above it.
                Ui.heading(g, font(), new Rect(line.x() + 3, line.bottom() - 10, line.width() - 6, 9),
                        I18n.get(each.heading()));
            } else if (each.lot() != null) {
                lots.drawRow(g, line, each.lot(), over, mx, my);
            } else {
                drawOwnOrder(g, line, each.order(), over, mx, my);
            }
        }
        g.disableScissor();
    }

    /** An own order: what it sells or buys at what price, the edit nub, and the cancel plate. */
    private void drawOwnOrder(Gfx g, Rect line, Order order, boolean over, int mx, int my) {
        Rect edit = editNub(line);
        boolean onEdit = over && edit.contains(mx, my);
        drawLine(g, line, ItemPickerModal.stackOf(order.itemId()), ItemPickerModal.displayName(order.itemId()),
                I18n.get(order.side() == OrderSide.SELL ? "polis.ui.market_order_sell" : "polis.ui.market_order_buy",
                        order.remaining(), Currency.format(order.pricePerUnit())),
                I18n.get("polis.ui.cancel"), -2857905, !Pending.waiting(cancelKey(order)), false, over && !onEdit,
                3 + EDIT, mx, my);
        Skin.plate(g, edit, onEdit ? 1f : 0f);
        Glyphs.draw(g, Glyphs.Mark.EDIT, edit.centerX(), edit.y() + edit.height() / 2, onEdit ? -856090 : -5856874);
        if (onEdit) g.setTooltipForNextFrame(Component.translatable("polis.ui.edit_order"), mx, my);
    }

    private boolean clickMine(int mx, int my) {
        int index = mineRows.indexAt(mx, my);
        Line each = mineRows.at(index);
        if (each == null || each.heading() != null) return false;
        Rect line = mineRows.rowAt(index);
        if (each.lot() != null) return lots.click(line, each.lot(), mx, my);
        Order order = each.order();
        // The nub is tested before the cancel plate, so a click on it never cancels.
        if (editNub(line).contains(mx, my)) {
            screen.push(new OrderEditModal(order, MarketPane::modify));
            return true;
        }
        if (!PricePlate.place(font(), line, I18n.get("polis.ui.cancel")).contains(mx, my)) return false;
        // Keyed per order, so each cancel waits on its own request.
        Pending.send(cancelKey(order), () -> send("cancel", "", 0, 0, order.id(), ""));
        return true;
    }

    // ---- drawing shared by the faces --------------------------------------------------------

    /** Paints one row of a list. */
    private interface Painter<T> {
        void paint(Rect line, T item, boolean over);
    }

    /** A list in its well, each shown row painted; an empty list shows {@code none} when it is given. */
    private <T> void drawList(Gfx g, ScrollList<T> rows, Rect area, List<T> items, EmptyState.Spec none,
                              int mx, int my, Painter<T> painter) {
        // Bound before the ground is drawn, so the scroll range fits the current items.
        rows.bind(area, items);
        screen.listGround(g, rows, mx, my);
        if (items.isEmpty()) {
            if (none != null) screen.drawEmpty(g, area, none);
            return;
        }
        g.enableScissor(area.x(), area.y(), area.right(), area.bottom());
        for (int i = 0; i < items.size(); i++) {
            Rect line = rows.rowAt(i);
            if (rows.showing(line)) painter.paint(line, items.get(i), area.contains(mx, my) && line.contains(mx, my));
        }
        g.disableScissor();
    }

    /**
     * One board line: the item's face, its name over a second line, and, when {@code plate} is given,
     * a price plate at the right end in {@code tone}. A plate that is not live is drawn muted; the words
     * keep {@code reserve} pixels free left of the plate.
     */
    private void drawLine(Gfx g, Rect line, ItemStack stack, String name, String under, String plate, int tone,
                          boolean live, boolean lit, boolean over, int reserve, int mx, int my) {
        Rect at = plate == null ? null : PricePlate.place(font(), line, plate);
        boolean onPlate = over && at != null && at.contains(mx, my);
        // A row under the pointer is half lit, but not while the pointer is on its plate; the open
        // item is fully lit.
        Skin.listLine(g, line, lit ? 1f : over && !onPlate ? 0.5f : 0f);
        int iconX = line.x() + 6;
        // The 16-px item face is centred on the line: 3 px down on a 22-px row.
        int iconY = line.y() + (line.height() - 16) / 2;
        g.item(stack, iconX, iconY);
        int textX = iconX + 16 + 6;
        // The words end 6 px before the plate, less the reserve: text at 28 and a plate at 150
        // leave 116 px.
        int room = Math.max(0, (at != null ? at.x() - reserve - 6 : line.right() - 6) - textX);
        Ui.fitted(g, font(), name, textX, line.y() + 2, room, -856090);
        Ui.fitted(g, font(), under, textX, line.y() + 2 + 10, room, over ? -5856874 : -7370113);
        if (at != null) PricePlate.draw(g, font(), at, plate, tone, live, onPlate);
        // The item tooltip shows only over the item's face, not the whole row.
        if (over && new Rect(iconX, iconY, 16, 16).contains(mx, my)) g.setItemTooltipForNextFrame(stack, mx, my);
    }

    private static EmptyState.Spec asking() {
        return new EmptyState.Spec(null, null, "polis.ui.market_asking", null, null);
    }

    private static void send(String action, String itemId, int quantity, int price, long orderId, String party) {
        Net.toServer(new PolisPayloads.MarketAction(action, itemId, quantity, price, orderId, party));
    }

    // ---- the pane --------------------------------------------------------------------------

    @Override
    void draw(Gfx g, int mouseX, int mouseY) {
        switch (face) {
            case GOODS -> drawGoods(g, mouseX, mouseY);
            case LOTS -> drawLots(g, mouseX, mouseY);
            case DARK -> drawDark(g, mouseX, mouseY);
            case FREIGHT -> drawFreight(g, mouseX, mouseY);
            case OIL -> oil.draw(g, body, mouseX, mouseY);
            case MINE -> drawMine(g, mouseX, mouseY);
        }
    }

    @Override
    boolean click(int mouseX, int mouseY, int button) {
        // Only the left button clicks.
        if (button != 0) return false;
        return switch (face) {
            case GOODS -> clickGoods(mouseX, mouseY);
            case LOTS -> clickLots(mouseX, mouseY);
            case DARK -> clickDark(mouseX, mouseY);
            case FREIGHT -> clickFreight(mouseX, mouseY);
            case OIL -> clickOil(mouseX, mouseY);
            case MINE -> clickMine(mouseX, mouseY);
        };
    }

    /** The lists the shown face scrolls. */
    private List<ScrollList<?>> lists() {
        return switch (face) {
            case GOODS -> List.of(goodsRows, askRows, bidRows);
            case LOTS -> List.of(kindRows, lotRows);
            case DARK -> List.of(darkRows);
            case FREIGHT -> List.of(freightRows);
            case OIL -> List.of(oil.rows());
            case MINE -> List.of(mineRows);
        };
    }

    @Override
    boolean scroll(double mouseX, double mouseY, double amount) {
        // The first list whose area holds the pointer takes the scroll; where none does, the
        // scroll is passed on.
        for (ScrollList<?> rows : lists())
            if (rows.area().contains(mouseX, mouseY)) return rows.scrollBy(amount);
        return false;
    }

    @Override
    boolean back() {
        // Back is handled only on a split that reports somewhere to go back to; otherwise it
        // passes up.
        if (split == null || split.back() == null) return false;
        // Only the goods and lots faces make a split, so any face but goods here is lots.
        if (face == Face.GOODS) closeGood();
        else closeKind();
        return true;
    }

    @Override
    void tick() {
        // Lots are re-asked each tick on the lots and own faces; before the first build they do
        // not exist yet.
        if (lots != null && (face == Face.LOTS || face == Face.MINE)) lots.reask(kind);
    }

    @Override
    void leave() {
        // Coming back to the pane asks for the shown face again.
        asked = false;
    }

    @Override
    void closed() {
        // Reopening the screen asks again as well.
        asked = false;
    }

    @Override
    GuideTopic guideTopic() {
        return GuideTopic.MARKET;
    }
}
