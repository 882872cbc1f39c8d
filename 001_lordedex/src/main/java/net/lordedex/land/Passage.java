package net.lordedex.land;

import java.util.UUID;

/**
 * A record of passage over another holder's ground: how many chunks were crossed, what is
 * owed for them, and how much has been paid.
 */
public final class Passage {
    private long id;
    /** Who owes for the passage. */
    private UUID payer;
    private String payerName = "";
    /** Whose ground was crossed. */
    private UUID holder;
    private String holderName = "";
    /** How many chunks were crossed. */
    private int chunks;
    /** What remains owed. */
    private int owed;
    private long firstAt;
    private long lastAt;
    private boolean settled;
    private boolean lapsed;

    public Passage() {
    }

    public Passage(long id, UUID payer, String payerName, UUID holder, String holderName, long now) {
        this.id = id;
        this.payer = payer;
        this.payerName = payerName;
        this.holder = holder;
        this.holderName = holderName;
        // Both times start equal; lastAt moves on every add and pay.
        this.firstAt = now;
        this.lastAt = now;
    }

    public long id() {
        return id;
    }

    public UUID payer() {
        return payer;
    }

    public String payerName() {
        return payerName;
    }

    public UUID holder() {
        return holder;
    }

    public String holderName() {
        return holderName;
    }

    public int chunks() {
        return chunks;
    }

    public int owed() {
        return owed;
    }

    public long firstAt() {
        return firstAt;
    }

    public long lastAt() {
        return lastAt;
    }

    public boolean settled() {
        return settled;
    }

    public boolean lapsed() {
        return lapsed;
    }

    public void lapsed(boolean lapsed) {
        this.lapsed = lapsed;
    }

    /** Adds crossed chunks and their charge; negative values count as zero. */
    public void add(int chunks, int owed, long now) {
        this.chunks += Math.max(0, chunks);
        this.owed += Math.max(0, owed);
        this.lastAt = now;
    }

    /** Pays down what is owed, marking the passage settled once nothing remains. */
    public void pay(int amount, long now) {
        // A negative payment counts as zero, and overpaying only brings owed down to 0. For
        // example, owed 5 and paying 8 leaves 0, and the extra 3 is not kept.
        this.owed = Math.max(0, this.owed - Math.max(0, amount));
        this.lastAt = now;
        // Once set, settled is never cleared here; add() does not reset it. A pay of any amount
        // while nothing is owed also marks it settled.
        if (this.owed == 0) this.settled = true;
    }
}
