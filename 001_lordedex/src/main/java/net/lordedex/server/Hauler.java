package net.lordedex.server;

/** Running totals for one carrier, overall and for the week in progress. */

public final class Hauler {
    public String name = "";
    public long buckets;
    public int deliveries;
    /**
     * -1 means no depth recorded yet; weekDeepest uses the same marker.
     */
    public int deepest = -1;

    /** The week in progress. */
    public long weekBuckets;
    public int weekDeliveries;
    public int weekDeepest = -1;

    public long[] outMb = LineRule.none();
    public long spareMb;

}
