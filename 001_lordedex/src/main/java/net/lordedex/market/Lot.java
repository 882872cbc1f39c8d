package net.lordedex.market;

import java.util.UUID;

/**
 * One unique item for sale. The stack is kept as it was listed, so the buyer
 * receives precisely what was offered.
 */
public final class Lot {

    /**
     * OPEN until sold or returned, and then AWAITING until its collector comes.
     */
    public enum State { OPEN, AWAITING }

    public static final int MAX_OPEN = 16;
    public static final int MAX_WAITING = 32;
    /**
     * 8 * 1024 is 8192 characters.
     */
    public static final int STACK_CHARS = 8 * 1024;

    /** Packs a count and a damage value into one number. */
    public static long fingerprint(int count, int damage) {
        // Count goes in the high 32 bits. Damage is masked to its low 32 so a negative value
        // cannot overwrite them. For example, count 2 with damage -1 keeps 2 in the high half.
        return ((long) count << 32) | (damage & 0xFFFFFFFFL);
    }

    private long id;
    private UUID seller;
    private String sellerName = "";
    private String itemId = "";
    private int count;
    private String stack = "";
    private int price;
    private long listedAt;
    /** A number fixed when the lot is made. */
    private int serial;
    /**
     * A null state reads as OPEN, and null strings read as "".
     */
    private State state = State.OPEN;
    /** Who has to come back for the lot once it is no longer open. */
    private UUID collector;
    private UUID buyer;
    private String buyerName = "";
    private long soldAt;

    public Lot() {}

    public Lot(
            long id,
            UUID seller,
            String sellerName,
            String itemId,
            int count,
            String stack,
            int price,
            long listedAt,
            int serial) {
        this.id = id;
        this.seller = seller;
        this.sellerName = sellerName;
        this.itemId = itemId;
        this.count = count;
        this.stack = stack;
        this.price = price;
        this.listedAt = listedAt;
        this.serial = serial;
    }

    public long id() {
        return id;
    }

    public UUID seller() {
        return seller;
    }

    public String sellerName() {
        return sellerName == null ? "" : sellerName;
    }

    public String itemId() {
        return itemId == null ? "" : itemId;
    }

    public int count() {
        return count;
    }

    public String stack() {
        return stack == null ? "" : stack;
    }

    public int price() {
        return price;
    }

    public void price(int price) {
        this.price = price;
    }

    public long listedAt() {
        return listedAt;
    }

    public int serial() {
        return serial;
    }

    public State state() {
        return state == null ? State.OPEN : state;
    }

    public boolean open() {
        return state() == State.OPEN;
    }

    /** Who has to come for this lot, or null while it is still open. */
    public UUID collector() {
        // While the lot is open any stored collector is ignored.
        return open() ? null : collector;
    }

    public UUID buyer() {
        return buyer;
    }

    public String buyerName() {
        return buyerName == null ? "" : buyerName;
    }

    public long soldAt() {
        return soldAt;
    }

    /** Marks the lot sold; the buyer becomes its collector. */
    public void sold(UUID buyer, String buyerName, long now) {
        // Does not check that the lot is still open, and overwrites any earlier collector.
        this.state = State.AWAITING;
        this.buyer = buyer;
        this.buyerName = buyerName;
        this.soldAt = now;
        this.collector = buyer;
    }

    /** Hands the lot back to its seller to collect. */
    public void returned() {
        this.state = State.AWAITING;
        // Only the collector and state change, so buyer fields from an earlier sale stay as they
        // were.
        this.collector = seller;
    }

    public boolean waitsFor(UUID player) {
        return player != null && player.equals(collector());
    }

    public boolean buyableBy(UUID player) {
        // A seller can never buy their own lot, and a null player never buys.
        return open() && player != null && !player.equals(seller);
    }
}
