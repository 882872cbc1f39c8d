/*
 * Helpers that pick a load share from a load ratio and two thresholds, and weigh a fluid amount
 * from the weight of one full drum.
 */
package net.lordedex.atmos.post;

public final class CargoRule {

    public static final int DRUM_MILLIBUCKETS = 1000;

    private CargoRule() { }

    public static double share(double loadRatio, double reduceAt, double shedAt,
                        double reducedShare, double shedShare) {
        if (loadRatio >= shedAt) {
            // At or past shedAt the smaller of the two shares is returned, so a shedShare above
            // reducedShare never raises the share.
            return Math.min(reducedShare, shedShare);
        }
        if (loadRatio >= reduceAt) {
            return reducedShare;
        }
        return 1.0;
    }

    public static double fluidWeight(long millibuckets, double drumWeight) {
        if (millibuckets <= 0 || drumWeight <= 0) {
            return 0.0;
        }
        // Example: 250 mB with drumWeight 8.0 gives 250 * 8.0 / 1000 = 2.0.
        return millibuckets * drumWeight / DRUM_MILLIBUCKETS;
    }
}
