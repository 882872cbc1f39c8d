package net.lordedex.market;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.lordedex.money.Currency;

/**
 * Matches a new order against the standing book. Buyers take the cheapest
 * sellers first and sellers take the priciest buyers first, with the older
 * order winning a tie. Nobody trades with themselves. Returns an empty list
 * when nothing crosses.
 */
public final class Crossing {

    /**
     * One fill against one resting order: how many units change hands, at what per-unit price.
     */
    public record Fill(Order maker, int quantity, int price) {}

    private Crossing() {}

    /**
     * Walks the book read-only and changes no order. The fills add up to at most max(0, quantity)
     * units, in priority order, and an empty list means nothing crosses.
     */
    public static List<Fill> against(
            Collection<Order> book, OrderSide side, UUID owner, String itemId, int quantity, int price) {
        List<Order> resting = new ArrayList<>();
        for (Order o : book) {
            if (!o.open()) continue;
            if (!o.itemId().equals(itemId)) continue;
            if (o.side() == side) continue;
            // Resting orders without an owner never match, so a null owner can neither trade nor
            // self-trade.
            if (o.owner() == null || o.owner().equals(owner)) continue;
            if (!meets(side, o.pricePerUnit(), price)) continue;
            resting.add(o);
        }
        Comparator<Order> cheapest = Comparator.comparingInt(Order::pricePerUnit);
        // reversed() flips only the price key, so a seller still meets the older of two equal bids
        // first.
        resting.sort(side == OrderSide.BUY
                ? cheapest.thenComparingLong(Order::createdAt)
                : cheapest.reversed().thenComparingLong(Order::createdAt));

        List<Fill> out = new ArrayList<>();
        // A negative quantity counts as zero and yields no fills.
        int left = Math.max(0, quantity);
        for (Order o : resting) {
            if (left <= 0) break;
            int take = Math.min(left, o.remaining());
            // A buyer pays the resting order's price; a seller's fills go at the seller's own price.
            int at = side == OrderSide.SELL ? price : o.pricePerUnit();
            out.add(new Fill(o, take, at));
            left -= take;
        }
        return out;
    }

    /** Whether a resting order at this price is acceptable to the new one. */
    public static boolean meets(OrderSide newSide, int restingPrice, int newPrice) {
        if (newSide == OrderSide.BUY) return restingPrice <= newPrice;
        return restingPrice >= newPrice;
    }

    /**
     * The fee a sell still owes: the levy on everything the seller has traded
     * so far plus these proceeds, less what was already taken.
     */
    public static int feeOwed(Order seller, int proceeds) {
        return feeOwed(seller.proceeds(), seller.feeBurned(), proceeds);
    }

    /** The fee on this trade for a seller who has already traded this much. */
    public static int feeOwed(long earned, long burned, int proceeds) {
        // Negative inputs count as zero. When the burned fee already covers the levy the result is
        // zero, and it never exceeds Integer.MAX_VALUE.
        long owed = Currency.feeOn(Math.max(0, earned) + Math.max(0, proceeds)) - Math.max(0, burned);
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, owed));
    }

    /** What an order would achieve right now, without changing anything. */
    public record Outcome(int filled, int cost, int resting, int fee) {}

    public static Outcome outcomeOf(
            Collection<Order> book, OrderSide side, UUID owner, String itemId, int quantity, int price) {
        // With earned and burned at zero, a seller is charged as if this were the first trade.
        return outcomeOf(book, side, owner, itemId, quantity, price, 0L, 0L);
    }

    public static Outcome outcomeOf(
            Collection<Order> book,
            OrderSide side,
            UUID owner,
            String itemId,
            int quantity,
            int price,
            long earned,
            long burned) {
        int filled = 0;
        int cost = 0;
        for (Fill f : against(book, side, owner, itemId, quantity, price)) {
            filled += f.quantity();
            cost += f.quantity() * f.price();
        }
        // Only what is actually sold is charged, and against the tier where that
        // sale lands.
        int fee = side == OrderSide.SELL ? feeOwed(earned, burned, cost) : 0;
        // Resting is the unfilled part of the request, never below zero.
        return new Outcome(filled, cost, Math.max(0, quantity) - filled, fee);
    }
}
