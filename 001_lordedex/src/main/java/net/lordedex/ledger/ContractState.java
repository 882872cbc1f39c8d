package net.lordedex.ledger;

/**
 * A contract's life. The closed states are history.
 */
public enum ContractState {

    /** Being written; not yet binding. */
    DRAFT,

    /** Signed and running. */
    ACTIVE,

    /** Closed clean: every term honoured. */
    FULFILLED,

    /** Closed dirty: at least one term broken. */
    BREACHED,

    /** Struck off by the parties. */
    VOID;

    /** Fulfilled, breached or void. */
    public boolean closed() {
        // DRAFT and ACTIVE are the open states. A new closing state must be added here.
        return this == FULFILLED || this == BREACHED || this == VOID;
    }
}
