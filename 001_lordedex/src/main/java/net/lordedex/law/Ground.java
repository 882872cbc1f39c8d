package net.lordedex.law;

/** Why a case was brought. */
public enum Ground {

    /** A trespass. */
    TRESPASS,

    /** A debt owed and not paid. */
    DEBT,

    /** A promise broken — never tariffed. */
    PROMISE,

    /** A provocation — never tariffed and never recorded. */
    PROVOCATION;

    /** Whether a case on this ground is tariffed. */
    public boolean tariffed() {
        // Only TRESPASS and DEBT are tariffed. A new constant is tariffed unless it is excluded
        // here.
        return this != PROMISE && this != PROVOCATION;
    }

    /**
     * Whether a clearing upon this ground is kept in the record; every
     * ground but {@link #PROVOCATION} is.
     */
    public boolean recorded() {
        // A new constant is recorded unless it is excluded here.
        return this != PROVOCATION;
    }
}
