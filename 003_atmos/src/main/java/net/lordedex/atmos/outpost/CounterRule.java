package net.lordedex.atmos.outpost;

/**
 * Counter arithmetic: price clamping, splitting a price into two 15-bit halves,
 * and packing counter presses into the single int a menu button id carries.
 */
public final class CounterRule {

    /** Trade slots on one counter. */
    public static final int SLOTS = 9;

    /** Highest price a counter accepts. */
    public static final int PRICE_CEILING = 1_000_000;

    // Price buttons are slot * STRIDE + price. Buy buttons are BUY_BASE + slot * 2,
    // the low bit meaning "buy all".
    static final int STRIDE = 1 << 21;
    /**
     * BUY_BASE is 134,217,728, above the largest price button, 8 * STRIDE + 1,000,000 =
     * 17,777,216, so the two ranges never overlap. STRIDE exceeds PRICE_CEILING, so a price never
     * spills into the next slot.
     */
    static final int BUY_BASE = 1 << 27;

    private CounterRule() {}

    /** Holds a price within 0 and PRICE_CEILING. */
    public static int clamp(long price) {
        // Taking a long lets callers pass sums or products beyond int range: -5 gives 0, and
        // 3,000,000,000 gives 1,000,000.
        return (int) Math.max(0, Math.min(PRICE_CEILING, price));
    }

    /**
     * The clamped price split into two 15-bit halves, low and high.
     */
    public static int low(int price) {
        return clamp(price) & 0x7fff;
    }

    public static int high(int price) {
        // This shifts by 15, because the subtraction binds first. For 1,000,000: low = 16,960 and
        // high = 30, and join(16960, 30) = 30 * 32,768 + 16,960 = 1,000,000.
        return (clamp(price) >>> Short.SIZE - 1) & 0x7fff;
    }

    /** Rebuilds a price from its two halves, clamped. */
    public static int join(int low, int high) {
        return clamp(((long) (high & 0x7fff) << (Short.SIZE - 1)) | (low & 0x7fff));
    }

    public static int priceButton(int slot, int sell) {
        return slot * STRIDE + clamp(sell);
    }

    public static int buyButton(int slot, boolean all) {
        return BUY_BASE + slot * 2 + (all ? 1 : 0);
    }

    /** One decoded button press. */
    public record Press(boolean buy, int slot, int price, boolean all) {}

    /**
     * Decodes a button id, or returns null for an id that no button for
     * {@code tradeSlots} slots could have sent.
     */
    public static Press read(int id, int tradeSlots) {
        if (id < 0) return null;
        if (id >= BUY_BASE) {
            int slot = (id - BUY_BASE) / 2;
            // The low bit is "buy all": BUY_BASE + 7 reads as slot 3, buy all.
            return slot < tradeSlots ? new Press(true, slot, 0, (id - BUY_BASE) % 2 == 1) : null;
        }
        int slot = id / STRIDE;
        // priceButton(2, 500) = 4,194,804, which reads back as slot 2, price 500.
        int price = id % STRIDE;
        return slot < tradeSlots && price <= PRICE_CEILING ? new Press(false, slot, price, false) : null;
    }

    /**
     * How many a buy hands over: one, or the whole stock when buying all, but
     * never more than is stocked or can be carried.
     */
    public static int quantity(boolean buyAll, int stocked, int roomToCarry) {
        // Buying all with 40 stocked and room for 16 gives 16. Empty stock gives 0 either way.
        return Math.max(0, Math.min(buyAll ? stocked : 1, Math.min(stocked, roomToCarry)));
    }

    /** Total price for a quantity, or -1 if it would overflow an int. */
    public static int cost(int price, int quantity) {
        // Multiplying in long catches overflow: 1,000,000 * 3,000 returns -1. A negative quantity
        // counts as 0.
        long owed = (long) clamp(price) * Math.max(0, quantity);
        return owed > Integer.MAX_VALUE ? -1 : (int) owed;
    }

    /** How many were added between two counts, never negative. */
    public static int donated(int headsBefore, int headsAfter) {
        return Math.max(0, headsAfter - headsBefore);
    }

    /**
     * A price in short form: exact below a thousand, then whole thousands ("k")
     * or whole millions ("M").
     */
    public static String shortPrice(int price) {
        if (price < 1_000) return Integer.toString(price);
        // This truncates: 1,999 shows as "1k".
        if (price < 1_000_000) return (price / 1_000) + "k";
        return (price / 1_000_000) + "M";
    }
}
