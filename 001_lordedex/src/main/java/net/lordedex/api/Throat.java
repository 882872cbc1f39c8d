package net.lordedex.api;

/** the read a throat shows: this week's cap and flow, the breath day, and next week's cap and flow. */
public record Throat(int weeklyCap,
        int flowMbPerHour,
        /** -1 when there is none */
        long breathDay,
        /** next week's cap and flow; -1 when not known */
        int nextWeeklyCap,
        int nextFlowMbPerHour,
        int stir) {

    /** the highest stir */
    public static final int MOST_STIR = 3;

    /** drawn volume is kept in millibuckets, sold in whole ones */
    public static final int MB_PER_BUCKET = 1000;

    /** a fixed throat: one face, no breath day, nothing known of next week */
    public static Throat fixed(int weeklyCap, int flowPerHour) {
        // The flow comes in buckets and is stored in millibuckets, so 3 becomes 3000.
        return new Throat(weeklyCap, flowPerHour * MB_PER_BUCKET, -1L, -1, -1, 0);
    }

    /**
     * flow in whole buckets an hour, rounded, never below one while
     * anything flows
     */
    public int flowPerHour() {
        if (flowMbPerHour <= 0) {
            return 0;
        }
        // For example, 400 mb rounds to 0 but shows as 1, and 1500 mb rounds up to 2.
        return Math.max(1, Math.round(flowMbPerHour / (float) MB_PER_BUCKET));
    }
}
