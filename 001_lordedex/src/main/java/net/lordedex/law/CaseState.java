package net.lordedex.law;

/**
 * Where in the procedure a case stands.
 */
public enum CaseState {
    /**
     * Case.open covers FILED and VOTING. Case.pending adds DORMANT.
     */
    FILED,
    VOTING,
    CONVICTED,
    ACQUITTED,
    LAPSED,
    /** The complainant let it drop before judgement. */
    WITHDRAWN,
    SETTLED,
    VOIDED,
    /** Set aside for now; still pending. */
    DORMANT,
}
