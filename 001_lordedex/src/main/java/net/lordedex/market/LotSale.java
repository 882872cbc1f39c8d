package net.lordedex.market;

import java.util.ArrayList;
import java.util.List;

/**
 * One sale of a lot, trimmed per item. This is what a seller can look at
 * before setting a price.
 */
public final class LotSale {

    /** Sales kept per item. */
    public static final int PER_ITEM = 16;

    /** Sales kept in total. */
    public static final int MAX = 2_048;

    private String itemId = "";
    private int price;
    private long at;
    /** Whether the sale counts toward the price summary. */
    private boolean fair = true;

    public LotSale() {}

    public LotSale(String itemId, int price, long at, boolean fair) {
        this.itemId = itemId;
        this.price = price;
        this.at = at;
        this.fair = fair;
    }

    public String itemId() {
        return itemId == null ? "" : itemId;
    }

    public int price() {
        return price;
    }

    public long at() {
        return at;
    }

    public boolean fair() {
        return fair;
    }

    /** Drops anything past a cap: this item's oldest beyond {@link #PER_ITEM}, then the oldest overall. */
    public static void trim(List<LotSale> sales, String itemId) {
        int mine = 0;
        // Walks newest to oldest, assuming appends in time order. Removing from the back keeps the
        // lower indexes valid. Fair and unfair sales share the PER_ITEM count.
        for (int i = sales.size() - 1; i >= 0; i--) {
            if (!sales.get(i).itemId().equals(itemId)) continue;
            if (++mine > PER_ITEM) sales.remove(i);
        }
        while (sales.size() > MAX) sales.remove(0);
    }

    /**
     * One item's fair sales as a single line: how many there are, then the
     * median price. "0;0" when there are none.
     */
    public static String summary(List<LotSale> sales, String itemId) {
        List<Integer> mine = new ArrayList<>();
        for (LotSale sale : sales) {
            if (sale.fair() && sale.itemId().equals(itemId)) mine.add(sale.price());
        }
        if (mine.isEmpty()) return "0;0";
        mine.sort(Integer::compare);
        // An even count takes the lower middle. For example, 10, 20, 30, 40 gives 20.
        int median = mine.get((mine.size() - 1) / 2);
        return mine.size() + ";" + median;
    }
}
