package net.lordedex.atmos.seal;

/**
 * The envelope's tally of closed faces by rating bucket, as plain arithmetic.
 */
public final class EnvelopeRule {
    private EnvelopeRule() {}

    /** Rating of a block that no rated tag lists. */
    public static final int RATED_NOWHERE = -1;

    /** Rating that holds against every layer. */
    public static final int RATED_EVERYWHERE = 99;

    /** One bucket for unrated faces, then one per rating; ratings of 7 and up share the last. */
    public static final int BUCKETS = 9;

    /**
     * Rating r lands in bucket r + 1, clamped: -1 goes to 0, 0 to 1, 7 and 99 both go to 8.
     */
    public static int bucket(int rating) {
        return Math.max(0, Math.min(BUCKETS - 1, rating + 1));
    }

    /**
     * Counts the faces rated below {@code layer}, i.e. the buckets up to and including {@code layer}.
     *
     * @param ratedFrom the first layer at which ratings are checked; below it nothing is counted.
     */
    public static int unrated(int[] faces, int layer, int ratedFrom) {
        if (faces == null || layer < 0 || layer < ratedFrom) {
            return 0;
        }
        int total = 0;
        // Bucket b holds rating b - 1, so buckets 0..layer are the faces rated below layer; a
        // layer past the last bucket sums every bucket.
        for (int b = 0; b <= Math.min(layer, faces.length - 1); b++) {
            total += faces[b];
        }
        return total;
    }

    /** Whether this face fails open at this layer. */
    public static boolean unrated(int rating, int layer, int ratedFrom) {
        return layer >= 0 && layer >= ratedFrom && rating < layer;
    }

    public static double perHour(int unrated, double perFace) {
        // Negative inputs count as zero rather than giving a negative rate.
        return Math.max(0, unrated) * Math.max(0.0, perFace);
    }
}
