/*
 * Stores one executed trade and offers two helpers over lists of trades. medianPrice sorts a copy
 * by unit price and walks it until half of all units are covered. trim prunes one item's history
 * newest first, counting fair and unfair trades against separate caps, then drops entries from the
 * front of the list until at most maxTotal remain, whatever their item.
 */
package net.lordedex.market;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/** Record of a completed trade at one price. */
public final class Trade {
    private String itemId = "";
    private int quantity;
    private int pricePerUnit;
    private String buyerName = "";
    private String sellerName = "";
    private long timestamp;
    /** The buyer's and seller's accounts. */
    private UUID buyerId;

    /**
     * Left null by the six-argument constructor; only the eight-argument one sets both ids.
     */
    private UUID sellerId;

    /** Whether the trade counts as fair; trimming keeps fair and unfair trades apart. */
    private boolean fair = true;

    public Trade() {}

    /**
     * buyerId and sellerId stay null here, and fair stays true.
     */
    public Trade(String itemId, int quantity, int pricePerUnit, String buyerName, String sellerName, long timestamp) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.pricePerUnit = pricePerUnit;
        this.buyerName = buyerName;
        this.sellerName = sellerName;
        this.timestamp = timestamp;
    }

    public Trade(
            String itemId,
            int quantity,
            int pricePerUnit,
            String buyerName,
            String sellerName,
            long timestamp,
            UUID buyerId,
            UUID sellerId) {
        this(itemId, quantity, pricePerUnit, buyerName, sellerName, timestamp);
        this.buyerId = buyerId;
        this.sellerId = sellerId;
    }

    public boolean fair() {
        return fair;
    }

    /**
     * Returns this so it can follow a constructor, as in new Trade(...).fair(false).
     */
    public Trade fair(boolean fair) {
        this.fair = fair;
        return this;
    }

    public String itemId() {
        return itemId;
    }

    public void itemId(String itemId) {
        this.itemId = itemId;
    }

    public int quantity() {
        return quantity;
    }

    public void quantity(int quantity) {
        this.quantity = quantity;
    }

    public int pricePerUnit() {
        return pricePerUnit;
    }

    public void pricePerUnit(int pricePerUnit) {
        this.pricePerUnit = pricePerUnit;
    }

    public String buyerName() {
        return buyerName;
    }

    public void buyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String sellerName() {
        return sellerName;
    }

    public void sellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public UUID buyerId() {
        return buyerId;
    }

    public UUID sellerId() {
        return sellerId;
    }

    public long timestamp() {
        return timestamp;
    }

    public void timestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The median price of the given trades, weighted by quantity, or 0 when
     * they hold no units.
     */
    public static int medianPrice(List<Trade> recent) {
        // Sorting a copy leaves the caller's list in its own order.
        List<Trade> ordered = new ArrayList<>(recent);
        ordered.sort(Comparator.comparingInt(Trade::pricePerUnit));
        long total = 0;
        for (Trade t : ordered) total += Math.max(0, t.quantity());
        if (total <= 0) return 0;
        // With 5 units half is 3, with 4 it is 2, so an even total takes the lower middle: 2 units
        // at 10 and 2 at 20 give 10.
        long half = (total + 1) / 2;
        long seen = 0;
        for (Trade t : ordered) {
            seen += Math.max(0, t.quantity());
            if (seen >= half) return t.pricePerUnit();
        }
        return ordered.get(ordered.size() - 1).pricePerUnit();
    }

    /**
     * Keeps the newest fair and unfair trades of one item up to their own caps,
     * then drops the oldest trades overall past {@code maxTotal}.
     */
    public static void trim(
            List<Trade> trades, String itemId, int fairPerItem, int unfairPerItem, int maxTotal) {
        int fairMine = 0;
        int unfairMine = 0;
        // Walking from the end counts the newest trades first, and removing index i shifts only
        // entries already visited.
        for (int i = trades.size() - 1; i >= 0; i--) {
            Trade t = trades.get(i);
            if (!t.itemId().equals(itemId)) continue;
            // Only the counter of the trade's own kind advances; with caps 3 and 1 the newest
            // three fair and newest one unfair trade of the item survive.
            boolean keep = t.fair() ? ++fairMine <= fairPerItem : ++unfairMine <= unfairPerItem;
            if (!keep) trades.remove(i);
        }
        while (trades.size() > maxTotal) trades.remove(0);
    }
}
