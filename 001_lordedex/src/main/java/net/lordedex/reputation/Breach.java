package net.lordedex.reputation;

import java.util.UUID;

/**
 * A moment a contract broke: when, which contract, whether it was away, and
 * who signed it. The time is kept to the millisecond.
 */
public final class Breach {

    private long at;
    private String contract = "";
    private boolean away;
    private UUID signedBy;

    /**
     * Leaves the time at 0, the contract empty, away false and the signer null.
     */
    public Breach() {}

    public Breach(long at, String contract, boolean away, UUID signedBy) {
        this.at = at;
        // A null contract is stored as an empty string.
        this.contract = contract == null ? "" : contract;
        this.away = away;
        this.signedBy = signedBy;
    }

    public long at() { return at; }

    public String contract() { return contract; }

    /** Whether the breach was marked as happening while away. */
    public boolean away() { return away; }

    /** Who signed the side that was broken, as recorded with the breach. */
    public UUID signedBy() { return signedBy; }
}
