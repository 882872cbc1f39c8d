package net.lordedex.api;

/**
 * The line in one week: carts that crossed, carts by train, cargo out, what is
 * mine, and what the crossings owe in mb.
 */
public record LineWeek(long crossed, long byTrain, long out, long mine, long owedMb) {
    /** The empty week. */
    public static final LineWeek NONE = new LineWeek(0, 0, 0, 0, 0);
}
