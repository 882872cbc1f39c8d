/*
 * Holds one order's changing state: side, owner, item, ordered and filled quantity, unit price,
 * creation time and a seller's running coin totals. Crossing reads remaining(), pricePerUnit() and
 * createdAt() to pick and rank resting orders, and proceeds() and feeBurned() to work out the fee
 * a seller still owes.
 */
package net.lordedex.market;

import java.util.UUID;

/** A buy or sell order for one item type. */
public final class Order {
    private long id;
    private OrderSide side = OrderSide.BUY;
    /**
     * Crossing never matches a resting order whose owner is null or equals the incoming order's
     * owner.
     */
    private UUID owner;
    private String ownerName = "";
    private String itemId = "";
    private int quantity;
    private int filled;
    private int pricePerUnit;
    /**
     * Breaks price ties in Crossing: of two orders at one price, the smaller createdAt is matched
     * first.
     */
    private long createdAt;
    /** Coins this order has earned so far. A buyer leaves it at zero. */
    private long proceeds;
    /**
     * Fee coins burned so far on this order. Together with {@link #proceeds} this
     * is what places the order in the fee schedule.
     */
    private long feeBurned;

    /**
     * Leaves side BUY, owner null and quantity zero, so the order is not open and is skipped by
     * Crossing until its fields are set.
     */
    public Order() {}

    public Order(long id, OrderSide side, UUID owner, String ownerName, String itemId, int quantity, int pricePerUnit, long createdAt) {
        this.id = id;
        this.side = side;
        this.owner = owner;
        this.ownerName = ownerName;
        this.itemId = itemId;
        this.quantity = quantity;
        this.pricePerUnit = pricePerUnit;
        this.createdAt = createdAt;
    }

    public long id() {
        return id;
    }

    public void id(long id) {
        this.id = id;
    }

    public OrderSide side() {
        return side;
    }

    public void side(OrderSide side) {
        this.side = side;
    }

    public UUID owner() {
        return owner;
    }

    public void owner(UUID owner) {
        this.owner = owner;
    }

    public String ownerName() {
        return ownerName;
    }

    public void ownerName(String ownerName) {
        this.ownerName = ownerName;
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

    public int filled() {
        return filled;
    }

    public void filled(int filled) {
        this.filled = filled;
    }

    /**
     * Clamped at zero, so an order with quantity 5 and filled 7 reports 0 rather than -2, and
     * Crossing never takes a negative amount from it.
     */
    public int remaining() {
        return Math.max(0, quantity - filled);
    }

    public int pricePerUnit() {
        return pricePerUnit;
    }

    public void pricePerUnit(int pricePerUnit) {
        this.pricePerUnit = pricePerUnit;
    }

    public long createdAt() {
        return createdAt;
    }

    public void createdAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long proceeds() {
        return proceeds;
    }

    /**
     * Negative totals are stored as zero, so the fee worked out from proceeds and feeBurned never
     * starts from a negative history.
     */
    public void proceeds(long coins) {
        this.proceeds = Math.max(0, coins);
    }

    public long feeBurned() {
        return feeBurned;
    }

    public void feeBurned(long coins) {
        this.feeBurned = Math.max(0, coins);
    }

    /**
     * Openness follows only from unfilled units; there is no separate flag, so raising quantity
     * reopens a filled order.
     */
    public boolean open() {
        return remaining() > 0;
    }
}
