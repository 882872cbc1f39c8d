package net.lordedex.market;

/** Direction of a market order: buying from sellers or selling to buyers. */
public enum OrderSide {
    /**
     * Crossing matches each side only against the other. Order defaults to BUY.
     */
    BUY,
    SELL
}
