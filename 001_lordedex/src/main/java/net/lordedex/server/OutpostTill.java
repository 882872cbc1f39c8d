package net.lordedex.server;

/**
 * What the posts are holding until the governing body is paid out of it.
 */
public final class OutpostTill {
    long coins;
    int sales;
    int musters;

    void add(int coin, String kind) {
        // Zero or negative coin changes neither the sum nor the counts.
        if (coin <= 0) return;
        coins += coin;
        if ("sale".equals(kind)) sales++;
        else if ("muster".equals(kind)) musters++;
    }

    /** What the body can take of this, solvency aside. */
    int payable() { return (int) Math.min(coins, Integer.MAX_VALUE); }

    /** The body took this much: deduct it and reset the counts. */
    void paid(int coin) {
        // Negative payments count as zero and coins never go below zero. The counts reset even
        // when only part is paid.
        coins = Math.max(0, coins - Math.max(0, coin));
        sales = 0;
        musters = 0;
    }

    boolean empty() { return coins <= 0; }

    public long coins() { return coins; }
    public int sales() { return sales; }
    public int musters() { return musters; }
}
