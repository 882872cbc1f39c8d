package net.lordedex.api;

/**
 * One waybill: the contract term it belongs to, what it carries, where it
 * was issued, its serial and its custody.
 */
public record Waybill(String termId,
        String itemId,
        int count,
        String dimension,
        int x,
        int y,
        int z,
        long serial,
        int custody,
        long issuedAt) {

    /** custody values */
    public static final int GENUINE = 0;
    /**
     * Custody and filing results reuse 0 and 1, so keep the two sets apart.
     */
    public static final int FORGED = 1;
    public static final int COPIED = 2;
    public static final int BROKEN = 3;

    /** filing results */
    public static final int FILED = 0;
    public static final int REFUSED = 1;

    /** the id of a contract's term, counting terms from 1 */
    public static String termId(String contractId, int index) {
        // index counts from 0, so termId("c", 0) is "c/1".
        return contractId + "/" + (index + 1);
    }
}
