package net.lordedex.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.lordedex.PolisMod;
import net.lordedex.group.Group;
import net.lordedex.market.Crossing;
import net.lordedex.market.FeeDay;
import net.lordedex.market.Order;
import net.lordedex.market.OrderSide;
import net.lordedex.market.Trade;
import net.lordedex.money.Currency;
import net.lordedex.post.Link;

/**
 * The exchange itself: places orders, crosses them, settles both sides,
 * and charges the seller's fee. Coin is excluded throughout — a trade in it
 * would be a fee-free transfer.
 */
public final class MarketService {

    private static final int TRADES_PER_ITEM = 64;
    private static final int UNFAIR_PER_ITEM = 16;
    private static final int TRADES_MAX = 4096;
    /** How many fair trades before the last one the quote's trend averages over. */
    private static final int TREND_OVER = 5;
    private static final int MAX_OPEN_ORDERS = 32;

    private final MinecraftServer server;
    private final PolisState state;

    /** Counts settled sweeps, never reset; the quotes are rebuilt whenever it moves. */
    private long tradesMoved;
    private long quotedAt = -1;
    private List<String> quoted = List.of();
    /** Throttle for the expiry sweep, so a busy tick does not rescan every order. */
    private long expiredAt;

    public static final String PLOT_FEE_GOOD = "polis:plot";

    public MarketService(MinecraftServer server, PolisState state) {
        this.server = server;
        this.state = state;
        retireCoinOrders();
    }

    /**
     * An order in coin is a transfer that dodges the fee. Any such order
     * still on the books is unwound on boot: a sell's goods are held for
     * its owner, a buy's escrow is credited back.
     */
    private void retireCoinOrders() {
        // Collected first, because removal during the walk over values would break the iteration.
        List<Order> stale = new ArrayList<>();
        for (Order order : state.orders.values()) {
            if (Currency.isCoin(Inventories.item(order.itemId()))) stale.add(order);
        }
        int retired = 0;
        for (Order order : stale) {
            if (order.side() == OrderSide.SELL) {
                // A sell's goods are held rather than given; a buy's escrow is credited.
                Porter.hold(state, order.owner(), order.itemId(), order.remaining());
            } else if (!Purse.credit(state, order.owner(), escrowLeft(order), "polis.move.market", order.itemId())) {
                continue; // no room for its escrow; leave it rather than burn it
            }
            state.orders.remove(order.id());
            retired++;
        }
        if (retired > 0) PolisMod.LOGGER.info("Retired {} coin orders; escrow returned to owners", retired);
    }

    /**
     * Place an order on the player's own behalf, sweeping whatever already
     * crosses.
     *
     * @param resting whether what does not sweep joins the book — false for
     *                an order that takes what is there and expects no more
     */
    public Result place(ServerPlayer player, OrderSide side, String itemId, int quantity, int pricePerUnit, boolean resting) {
        return place(player, null, side, itemId, quantity, pricePerUnit, resting);
    }

    /**
     * @param party   whose book the order opens, or null for the speaker's own
     * @param resting whether what does not sweep joins the book — false for an order that takes what is there and expects no more
     */
    public Result place(ServerPlayer player, UUID party, OrderSide side, String itemId, int quantity, int pricePerUnit, boolean resting) {
        UUID owner = party == null ? player.getUUID() : party;
        if (!mayCommand(player, owner)) return Result.fail("polis.err.not_officer");
        // The group lookup is reached only after mayCommand found the group, so it is not null
        // here.
        String ownerName = owner.equals(player.getUUID())
                ? player.getGameProfile().getName() : state.groups.get(owner).name();
        Item item = Inventories.item(itemId);
        if (item == Items.AIR) return Result.fail("polis.err.unknown_item", itemId);
        if (quantity <= 0 || pricePerUnit <= 0) return Result.fail("polis.err.positive_values");
        if (Currency.isCoin(item)) return Result.fail("polis.err.coin_not_goods");
        // The canonical id of the resolved item, not the string given, keys the order and the
        // self-cross check.
        String good = Inventories.idOf(item);
        if (crossesOwn(owner, side, good, pricePerUnit)) return Result.fail("polis.err.order_self_cross");
        // Only a resting order counts against the cap; one that does not rest is gone by the end
        // of this call.
        if (resting && openOrdersOf(owner) >= MAX_OPEN_ORDERS) {
            return Result.fail("polis.err.orders_full", MAX_OPEN_ORDERS);
        }

        // The worth is checked against the int range before any cast. The owner must be able to
        // take in the whole of it, as a sell's proceeds or a buy's returned escrow.
        long bill = worth(quantity, pricePerUnit);
        if (bill > Integer.MAX_VALUE) return Result.fail("polis.err.order_too_large", Currency.format(Integer.MAX_VALUE));
        if (!Purse.canReceive(state, owner, (int) bill)) return Result.fail("polis.err.account_full_you");

        Payable walk = payable(side, owner, good, quantity, pricePerUnit);
        List<Crossing.Fill> crossed = walk.fills();

        int wanted = quantity;
        if (!resting) {
            // An order that does not rest takes only what crosses now, and
            // only that much is taken from the player.
            wanted = 0;
            for (Crossing.Fill fill : crossed) wanted += fill.quantity();
            if (wanted <= 0) return Result.fail("polis.err.nothing_to_take");
        }

        if (side == OrderSide.SELL) {
            if (Inventories.count(player, item) < wanted) {
                return Inventories.holdsOnlyModified(player, item)
                        ? Result.fail("polis.err.item_has_data")
                        : Result.fail("polis.err.not_enough_items", wanted);
            }
            Inventories.take(player, item, wanted);
        } else {
            // Wanted never exceeds quantity, so this cost fits under the bill already checked
            // against the int range.
            int cost = (int) worth(wanted, pricePerUnit);
            if (!Purse.pay(state, player, owner, cost, "polis.move.market", good)) {
                return Result.fail("polis.err.not_enough_money", Currency.format(cost));
            }
        }

        // The order is put on the books before matching so that withdraw and prune find it. Its
        // quantity is what was taken from the player, not what was asked.
        Order order = new Order(state.nextOrderId++, side, owner, ownerName, good,
                wanted, pricePerUnit, System.currentTimeMillis());
        state.orders.put(order.id(), order);
        // Match first: it moves the filled counts that withdraw and the results below read through
        // remaining and open.
        match(order, crossed);
        settle(order, crossed);

        int filled = order.filled();

        // Makers that could not be paid were skipped. Rather than rest the
        // order on top of them, hand back whatever did not fill.
        boolean handedBack = false;
        if (resting && walk.skipped() && order.open()) {
            int back = order.remaining();
            if (withdraw(order)) {
                handedBack = true;
                Herald.chat(player.getUUID(), ChatFormatting.GOLD, "polis.chat.order_not_rested", back);
            }
        }

        boolean left = order.open() && !handedBack;
        // An order that does not rest hands back what did not fill; if the
        // account cannot take the escrow, it is kept for the owner instead.
        if (left && !resting && !withdraw(order)) {
            int escrow = escrowLeft(order);
            state.orders.remove(order.id());
            Purse.keep(state, order.owner(), escrow);
            Herald.chat(player.getUUID(), ChatFormatting.RED, "polis.chat.escrow_stored", Currency.format(escrow));
        }

        // Drops this order too when it filled completely, along with any maker orders the sweep
        // closed.
        prune();

        if (filled > 0 || resting) Milestones.award(player, side == OrderSide.SELL ? Milestone.ASK_PLACED : Milestone.BID_PLACED);

        if (handedBack) return filled > 0
                ? Result.ok("polis.msg.took_partial", filled)
                : Result.ok("polis.msg.order_cancelled");
        if (filled == 0) {
            return resting ? Result.ok("polis.msg.order_resting") : Result.fail("polis.err.nothing_to_take");
        }
        // Compared with the quantity asked for, not wanted, so a non-resting order reports filled
        // only when it took all it asked.
        if (!left && filled >= quantity) return Result.ok("polis.msg.order_filled", filled);
        return Result.ok(resting ? "polis.msg.order_partial" : "polis.msg.took_partial", filled);
    }

    private static void match(Order taker, List<Crossing.Fill> fills) {
        for (Crossing.Fill fill : fills) {
            taker.filled(taker.filled() + fill.quantity());
            fill.maker().filled(fill.maker().filled() + fill.quantity());
        }
    }

    /** The fills a crossing can actually settle, and whether the sweep had to pass by a maker that could not be paid. */
    private Payable payable(OrderSide side, UUID owner, String itemId, int quantity, int pricePerUnit) {
        List<Crossing.Fill> fills = new ArrayList<>();
        boolean skipped = false;
        // Earnings are pooled by maker, not judged fill by fill: two fills that
        // each fit under the account cap alone may not fit together.
        Map<UUID, Long> owed = new LinkedHashMap<>();
        // For a buy, each maker is a seller and is owed the fill's full worth. For a sell, each
        // maker is a buyer and only gets back what its limit held above the fill price. For
        // example, a bid at 10 filled 5 at 8 is owed 10.
        for (Crossing.Fill fill : Crossing.against(state.orders.values(), side, owner, itemId, quantity, pricePerUnit)) {
            Order maker = fill.maker();
            long due = side == OrderSide.BUY
                    ? worth(fill.quantity(), fill.price())
                    : worth(fill.quantity(), maker.pricePerUnit() - fill.price());
            long running = owed.getOrDefault(maker.owner(), 0L) + due;
            // The running total is bounded before the int cast. A fill that would carry its
            // maker's pooled earnings past the int range or the account cap is dropped and the
            // sweep marked skipped.
            if (running <= Integer.MAX_VALUE && Purse.canReceive(state, maker.owner(), (int) running)) {
                owed.put(maker.owner(), running);
                fills.add(fill);
            } else {
                skipped = true;
            }
        }
        return new Payable(fills, skipped);
    }

    private record Payable(List<Crossing.Fill> fills, boolean skipped) {
    }

    public static long worth(int quantity, int pricePerUnit) {
        return (long) Math.max(0, quantity) * Math.max(0, pricePerUnit);
    }

    /** What a single maker is owed from one sweep. */
    private static final class Owing {
        private int quantity, coin, back;
        /** Whether any of it came from an arm's-length trade. */
        private boolean fair;
        /** This maker's earnings keyed by the order that grossed them. */
        private final Map<Order, Integer> earned = new LinkedHashMap<>();
    }

    private void settle(Order taker, List<Crossing.Fill> fills) {
        if (fills.isEmpty()) return;
        boolean buying = taker.side() == OrderSide.BUY;
        String itemId = taker.itemId();
        long now = System.currentTimeMillis();

        // Fills are pooled per maker, so each party is paid once and told
        // once per sweep.
        Map<UUID, Owing> makers = new LinkedHashMap<>();
        int quantity = 0;
        int coin = 0;
        // Trust is judged trade by trade.
        boolean anyFair = false;
        for (Crossing.Fill fill : fills) {
            Order maker = fill.maker();
            int sum = (int) worth(fill.quantity(), fill.price());
            quantity += fill.quantity();
            coin += sum;
            Owing owing = makers.computeIfAbsent(maker.owner(), id -> new Owing());
            owing.quantity += fill.quantity();
            owing.coin += sum;
            if (buying) {
                // Only a buying taker's makers are sellers, so only they collect per-order
                // earnings for the fee. A selling taker's earnings are its own single order,
                // passed in below.
                owing.earned.merge(maker, sum, Integer::sum);
            } else {
                owing.back += (int) worth(fill.quantity(), maker.pricePerUnit() - fill.price());
            }
            // Buyer and seller swap with the taker's side. Each fill is judged and recorded with
            // the true direction.
            UUID buyer = buying ? taker.owner() : maker.owner();
            UUID seller = buying ? maker.owner() : taker.owner();
            boolean fair = Trust.armsLength(state, buyer, seller, now);
            if (fair) {
                owing.fair = true;
                anyFair = true;
            }
            state.trades.add(new Trade(itemId, fill.quantity(), fill.price(),
                    buying ? taker.ownerName() : maker.ownerName(),
                    buying ? maker.ownerName() : taker.ownerName(), now, buyer, seller).fair(fair));
            OilIndex.sold(state, itemId, buyer, seller, fill.quantity(), fill.price(), now);
        }
        // Trimmed once per sweep, after all its trades are added.
        trimTrades(itemId);
        // Moving this counter is what makes quotes rebuild on the next call.
        tradesMoved++;

        if (buying) {
            payItems(taker.owner(), itemId, quantity);
            // The bid was paid for at its own limit; whatever the fills cost
            // less than that comes back.
            refund(taker.owner(), (int) worth(quantity, taker.pricePerUnit()) - coin, itemId);
            told(taker.owner(), itemId, "polis.chat.bought", quantity, coin, 0);
            if (anyFair) Milestones.award(server, taker.owner(), Milestone.BOUGHT);
            for (Map.Entry<UUID, Owing> owed : makers.entrySet()) {
                paySeller(owed.getKey(), itemId, owed.getValue().quantity, owed.getValue().coin, owed.getValue().earned);
                if (owed.getValue().fair) Milestones.award(server, owed.getKey(), Milestone.SOLD);
            }
        } else {
            // The seller is paid what the fills came to, less the fee; the
            // buying makers get back what their limits held above the price.
            paySeller(taker.owner(), itemId, quantity, coin, Map.of(taker, coin));
            if (anyFair) Milestones.award(server, taker.owner(), Milestone.SOLD);
            for (Map.Entry<UUID, Owing> owed : makers.entrySet()) {
                Owing owing = owed.getValue();
                payItems(owed.getKey(), itemId, owing.quantity);
                refund(owed.getKey(), owing.back, itemId);
                told(owed.getKey(), itemId, "polis.chat.bought", owing.quantity, owing.coin, 0);
                if (owing.fair) Milestones.award(server, owed.getKey(), Milestone.BOUGHT);
            }
        }
    }

    /**
     * Pay one seller her proceeds less the fee. The fee is worked out order
     * by order against the seller's fee day for this item, recorded on each
     * order, and burnt.
     */
    private void paySeller(UUID seller, String itemId, int quantity, int proceeds, Map<Order, Integer> earned) {
        long now = System.currentTimeMillis();
        // Fee days are kept per seller and item.
        FeeDay day = feeDay(seller, itemId);
        int fee = 0;
        for (Map.Entry<Order, Integer> part : earned.entrySet()) {
            Order order = part.getKey();
            // Each part is charged against the day's running totals, and day.add runs before the
            // next part. A later part therefore sees the earnings and fee of the earlier ones.
            int owed = Crossing.feeOwed(day.earned(now), day.burned(now), part.getValue());
            order.proceeds(order.proceeds() + part.getValue());
            order.feeBurned(order.feeBurned() + owed);
            day.add(now, part.getValue(), owed);
            fee += owed;
        }
        // The fee is kept back from the seller and only recorded as burnt, so it is credited to no
        // one.
        payMoney(seller, proceeds - fee, itemId);
        Purse.feeBurned(state, fee);
        told(seller, itemId, "polis.chat.sold", quantity, proceeds - fee, fee);
    }

    /**
     * One line to one party about their part of a sweep, with the item
     * shown by name and linked to its market.
     *
     * @param fee what the fee took — 0 adds no fee clause
     */
    private static void told(UUID party, String itemId, String key, int quantity, int coin, int fee) {
        // A non-zero fee replaces the given key with the fee wording.
        if (fee > 0) {
            Herald.tell(party, ChatFormatting.GREEN, Link.market(itemId), "polis.chat.sold_fee", quantity,
                    Component.translatable(Inventories.item(itemId).getDescriptionId()), Currency.format(coin),
                    Currency.format(fee));
            return;
        }
        Herald.tell(party, ChatFormatting.GREEN, Link.market(itemId), key, quantity,
                Component.translatable(Inventories.item(itemId).getDescriptionId()), Currency.format(coin));
    }

    private void trimTrades(String itemId) {
        Trade.trim(state.trades, itemId, TRADES_PER_ITEM, UNFAIR_PER_ITEM, TRADES_MAX);
    }

    /** Cancel one of the party's own orders, returning what it held. */
    public Result cancel(ServerPlayer player, long orderId) {
        Order order = state.orders.get(orderId);
        if (order == null || !mayCommand(player, order.owner())) return Result.fail("polis.err.not_your_order");
        if (!order.open()) return Result.fail("polis.err.order_filled");
        if (!withdraw(order)) return Result.fail("polis.err.account_full_you");
        return Result.ok("polis.msg.order_cancelled");
    }

    /**
     * Change a standing order's price or shrink what remains of it. A buy's
     * escrow is topped up or refunded to match; a sell's surplus goods are
     * handed back.
     */
    public Result modify(ServerPlayer player, long orderId, int quantity, int pricePerUnit) {
        Order order = state.orders.get(orderId);
        if (order == null || !mayCommand(player, order.owner())) return Result.fail("polis.err.not_your_order");
        if (!order.open()) return Result.fail("polis.err.order_filled");

        // Zero or less means keep what remains.
        int left = quantity <= 0 ? order.remaining() : quantity;
        if (pricePerUnit <= 0 || left <= 0) return Result.fail("polis.err.positive_values");
        // An order can only shrink; growing it would need goods or escrow through place.
        if (left > order.remaining()) return Result.fail("polis.err.modify_more", order.remaining());

        boolean repriced = pricePerUnit != order.pricePerUnit();
        // Nothing changes.
        if (!repriced && left == order.remaining()) return Result.same("polis.msg.order_modified");

        if (worth(left, pricePerUnit) > Integer.MAX_VALUE) {
            return Result.fail("polis.err.order_too_large", Currency.format(Integer.MAX_VALUE));
        }
        // A new price must not cross the book, neither the owner's own orders
        // nor anyone else's. Size changes alone are let through.
        if (repriced) {
            if (crossesOwn(order.owner(), order.side(), order.itemId(), pricePerUnit)) {
                return Result.fail("polis.err.order_self_cross");
            }
            // A probe for one unit: any fill at all means the new price would meet the book.
            if (!Crossing.against(state.orders.values(), order.side(), order.owner(), order.itemId(), 1, pricePerUnit).isEmpty()) {
                return Result.fail("polis.err.modify_crosses");
            }
        }

        if (order.side() == OrderSide.BUY) {
            // Escrow follows remaining times price. For example, 4 left at 10 holds 40; moving to
            // 12 takes 8 more, and moving to 9 refunds 4.
            long was = escrowLeft(order);
            long now = worth(left, pricePerUnit);
            if (now > was) {
                int more = (int) (now - was);
                if (!spendFor(player, order.owner(), more, order.itemId())) {
                    return Result.fail("polis.err.not_enough_money", Currency.format(more));
                }
            } else if (now < was) {
                refund(order.owner(), (int) (was - now), order.itemId());
            }
        } else if (left < order.remaining()) {
            // Shrinking a sell hands the surplus goods straight back.
            payItems(order.owner(), order.itemId(), order.remaining() - left);
        }

        // Setting quantity to filled plus left makes remaining equal left.
        order.quantity(order.filled() + left);
        if (repriced) {
            order.pricePerUnit(pricePerUnit);
            // A changed price does not keep the age of the old one.
            order.createdAt(System.currentTimeMillis());
        }
        return Result.ok("polis.msg.order_modified");
    }

    /**
     * Withdraw every open order whose owner is away and whose speakers have
     * all been unseen for the configured expiry time. Runs at most once a
     * minute.
     */
    public boolean expire(long now) {
        if (now - expiredAt < 60_000) return false;
        expiredAt = now;
        long after = Presence.clocks().orderExpiryMillis();
        boolean moved = false;
        // A copy, because withdraw removes from the map being walked.
        for (Order order : new ArrayList<>(state.orders.values())) {
            if (order.open() && !Presence.here(order.owner())) {
                // When no speaker has a recorded sighting, seen stays 0 and the order is never
                // expired.
                long seen = 0;
                for (UUID speaker : Presence.speakersFor(order.owner())) {
                    seen = Math.max(seen, Presence.lastSeen(speaker));
                }
                if (seen > 0 && now - seen >= after) {
                    // Read before withdraw, which removes the order.
                    int left = order.remaining();
                    if (!withdraw(order)) continue; // no room for its escrow; leave it rather than burn it
                    moved = true;
                    Herald.tell(order.owner(), ChatFormatting.GRAY, Link.market(order.itemId()),
                            "polis.chat.order_expired", left,
                            Component.translatable(Inventories.item(order.itemId()).getDescriptionId()),
                            after / 86_400_000L);
                }
            }
        }
        if (moved) prune();
        return moved;
    }

    private boolean withdraw(Order order) {
        // Whether the owner can take back a buy's escrow is decided before
        // anything moves, so a refusal leaves the order whole.
        if (order.side() == OrderSide.BUY && !Purse.canReceive(state, order.owner(), escrowLeft(order))) {
            return false;
        }
        if (order.side() == OrderSide.SELL) payItems(order.owner(), order.itemId(), order.remaining());
        else refund(order.owner(), escrowLeft(order), order.itemId());
        state.orders.remove(order.id());
        return true;
    }

    /** Goods are delivered through the Porter. */
    private void payItems(UUID player, String itemId, int quantity) {
        Porter.give(state, server, player, itemId, quantity);
    }

    /** Credits the money, or keeps it for the owner. */
    private void payMoney(UUID player, int amount, String itemId) {
        Purse.creditOrKeep(state, player, amount, "polis.move.market", itemId);
    }

    private void refund(UUID party, int amount, String itemId) { Purse.refund(state, party, amount, "polis.move.market", itemId); }

    /** What a buy order still holds in escrow: what remains at its price, capped at the int range. */
    private static int escrowLeft(Order order) {
        // For example, 3 left at 7 holds 21.
        return (int) Math.min(Integer.MAX_VALUE, worth(order.remaining(), order.pricePerUnit()));
    }

    /** Drops filled orders and fee days that have been forgotten. */
    private void prune() {
        // Closed orders leave the books only here.
        state.orders.values().removeIf(order -> !order.open());
        long now = System.currentTimeMillis();
        // A fee day stays only while forget(now) returns true.
        state.feeDays.values().removeIf(day -> !day.forget(now));
    }

    /** The fee on one sale, recorded in the seller's fee day for the item. */
    public int chargeFee(UUID seller, String itemId, int proceeds) { return chargeFee(state, seller, itemId, proceeds); }

    /** The fee on one sale, recorded in the seller's fee day for the item, without touching any account. */
    public static int chargeFee(PolisState state, UUID seller, String itemId, int proceeds) {
        long now = System.currentTimeMillis();
        // Keys are seller and item joined by "|". feeDay uses the same form, and feeDaysOf reads
        // it back by prefix.
        FeeDay day = state.feeDays.computeIfAbsent(seller + "|" + itemId, key -> new FeeDay());
        int owed = Crossing.feeOwed(day.earned(now), day.burned(now), proceeds);
        day.add(now, proceeds, owed);
        return owed;
    }

    /** What a sale of this size would pay now, recording nothing. */
    public int feeFor(UUID seller, String itemId, int proceeds) { return feeFor(state, seller, itemId, proceeds); }

    /** What a sale of this size would pay now, recording nothing. */
    public static int feeFor(PolisState state, UUID seller, String itemId, int proceeds) {
        long now = System.currentTimeMillis();
        FeeDay day = state.feeDays.get(seller + "|" + itemId);
        // With no day yet the fee is worked out as if nothing had been earned or burnt.
        return day == null ? Crossing.feeOwed(0, 0, proceeds) : Crossing.feeOwed(day.earned(now), day.burned(now), proceeds);
    }

    private FeeDay feeDay(UUID seller, String itemId) {
        // The same key form as chargeFee, so fees charged there and in sweeps land in one day.
        return state.feeDays.computeIfAbsent(seller + "|" + itemId, key -> new FeeDay());
    }

    /** The seller's fee days, one {@code item;row} line per item with earnings. */
    public List<String> feeDaysOf(UUID seller) {
        long now = System.currentTimeMillis();
        String prefix = seller + "|";
        List<String> rows = new ArrayList<>();
        for (Map.Entry<String, FeeDay> day : state.feeDays.entrySet()) {
            // Days with no earnings in the current window are left out.
            if (day.getKey().startsWith(prefix) && day.getValue().earned(now) > 0) {
                rows.add(day.getKey().substring(prefix.length()) + ";" + day.getValue().row(now));
            }
        }
        return rows;
    }

    public List<Order> openOrders() {
        return new ArrayList<>(state.orders.values());
    }

    /** Whether the owner has an open order of the other side on the same item that this price would meet. */
    private boolean crossesOwn(UUID owner, OrderSide side, String itemId, int pricePerUnit) {
        for (Order resting : state.orders.values()) {
            if (resting.open() && resting.side() != side && resting.itemId().equals(itemId)
                    && owner.equals(resting.owner())
                    && Crossing.meets(side, resting.pricePerUnit(), pricePerUnit)) {
                return true;
            }
        }
        return false;
    }

    /** A player commands her own orders, and a group's when she may bind it. */
    private boolean mayCommand(ServerPlayer player, UUID owner) {
        // A null owner commands nothing.
        if (owner == null) return false;
        if (owner.equals(player.getUUID())) return true;
        Group body = state.groups.get(owner);
        return body != null && body.canBind(player.getUUID());
    }

    private boolean spendFor(ServerPlayer player, UUID owner, int amount, String itemId) {
        return Purse.pay(state, player, owner, amount, "polis.move.market", itemId);
    }

    private int openOrdersOf(UUID owner) {
        int mine = 0;
        for (Order order : state.orders.values()) {
            if (order.open() && owner.equals(order.owner())) {
                mine++;
            }
        }
        return mine;
    }

    /**
     * One {@code item;last;change;sales} row per traded item. Only fair
     * trades set the price; the quotes are rebuilt only after a trade.
     */
    public List<String> quotes() {
        // quotedAt starts at -1, so the first call always builds.
        if (quotedAt != tradesMoved) { // a trade since; otherwise the last answer stands
            quotedAt = tradesMoved;
            quoted = buildQuotes();
        }
        return quoted;
    }

    private List<String> buildQuotes() {
        Map<String, List<Trade>> byItem = new LinkedHashMap<>();
        for (Trade trade : state.trades) {
            byItem.computeIfAbsent(trade.itemId(), id -> new ArrayList<>()).add(trade);
        }
        List<String> rows = new ArrayList<>();
        for (Map.Entry<String, List<Trade>> entry : byItem.entrySet()) {
            int sales = entry.getValue().size();
            List<Trade> history = entry.getValue().stream().filter(Trade::fair).toList();
            // With no fair trade, both the last price and the change read 0; sales still counts
            // every trade.
            if (history.isEmpty()) { rows.add(entry.getKey() + ";0;0;" + sales); continue; }
            int last = history.get(history.size() - 1).pricePerUnit();
            // The change is the last fair price against the average of up to TREND_OVER before it.
            long sum = 0; int counted = 0;
            // For example, 8 fair trades average indices 2 to 6 against the last at index 7. The
            // first fair trade has nothing before it, so counted is 0.
            for (int i = Math.max(0, history.size() - 1 - TREND_OVER); i < history.size() - 1; i++) {
                sum += history.get(i).pricePerUnit(); counted++;
            }
            // Integer average. For example, last 12 against 10, 11 and 13 gives 34 / 3 = 11, a
            // change of 1.
            int since = counted == 0 ? 0 : (int) (last - sum / counted);
            rows.add(entry.getKey() + ";" + last + ";" + since + ";" + sales);
        }
        return rows;
    }

    public List<String> history(String itemId) {
        List<String> rows = new ArrayList<>();
        for (Trade trade : state.trades) {
            if (trade.itemId().equals(itemId)) {
                // price;quantity;time;buyer;seller;fair
                rows.add(trade.pricePerUnit() + ";" + trade.quantity() + ";" + trade.timestamp() + ";"
                        + trade.buyerName() + ";" + trade.sellerName() + ";" + (trade.fair() ? 1 : 0));
            }
        }
        return rows;
    }
}
