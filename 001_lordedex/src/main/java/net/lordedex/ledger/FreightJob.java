package net.lordedex.ledger;

import java.util.UUID;

/** A freight job for one term: where it is placed, and the fee posted for it. */
public final class FreightJob {

    private String termId = "";
    private String dimension = "";
    private int x, y, z;
    private boolean shown;
    private int fee;

    /**
     * Null until a fee is posted, and again after unpost.
     */
    private UUID payer;

    public FreightJob() {}

    public FreightJob(String termId) {
        this.termId = termId;
    }

    public String termId() {
        return termId;
    }

    public boolean placed() {
        // An empty dimension means unplaced, so placing with a null dimension leaves the job
        // unplaced.
        return !dimension.isEmpty();
    }

    public String dimension() {
        return dimension;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int z() {
        return z;
    }

    public void place(String where, int atX, int atY, int atZ, boolean show) {
        dimension = where == null ? "" : where;
        x = atX;
        y = atY;
        z = atZ;
        shown = show;
    }

    public boolean shown() {
        return shown;
    }

    public boolean at(String where, int atX, int atY, int atZ) {
        // A null where never matches.
        return dimension.equals(where) && x == atX && y == atY && z == atZ;
    }

    public void unplace() {
        // Coordinates and shown are left as they were. placed() still reads false.
        dimension = "";
    }

    /** The fee posted for the job. */
    public int fee() {
        return fee;
    }

    /** The party who pays the fee. */
    public UUID payer() {
        return payer;
    }

    /** Sets the fee and the party who pays it. */
    public void post(UUID who, int coins) {
        payer = who;
        // Neither value is checked here. unpost resets both together.
        fee = coins;
    }

    /** Clears the fee and its payer. */
    public void unpost() {
        fee = 0;
        payer = null;
    }
}
