/*
 * Gives each x, z point a heat between 0 and 1 from its depth (x minus base) and its distance to
 * the front lines. Depths before the lookback or within wallBand of a wall are cold. Elsewhere the
 * heat is the largest of the belt ramps, the heart ramp and a ramp that rises toward the fronts.
 * mayBeWarm gives a loose answer for a whole x span.
 */
package net.lordedex.ground.war;

import java.util.List;

public final class Heat {

    public record Belt(double low, double high) {
    }

    public record Bands(double frontFull, double frontGone, List<Belt> belts, double beltEdge,
                        double heartFrom, double heartEdge, double lookback, List<Double> walls, double wallBand) {

        public Bands {
            belts = List.copyOf(belts);
            walls = List.copyOf(walls);
        }

        public String fault() {
            if (!(frontFull >= 0.0 && frontGone > frontFull)) return "a front's heat has to fall to nought further out than it is full: " + frontFull + ", " + frontGone;
            if (!(beltEdge > 0.0)) return "a belt's edge has to be positive: " + beltEdge;
            for (Belt belt : belts) {
                if (!(belt.high() - belt.low() > 2.0 * beltEdge)) return "a belt has to be wider than both its edges: " + belt;
            }
            if (!(heartEdge > 0.0 && lookback >= 0.0 && wallBand >= 0.0)) return "the Heart's edge, the lookback and the wall band have to be positive";
            return null;
        }
    }

    private final Front front;
    private final double base;
    private final Bands bands;

    public Heat(Front front, int base, Bands bands) {
        if (bands.fault() != null) throw new IllegalArgumentException(bands.fault());

        this.front = front;
        this.base = base;
        this.bands = bands;
    }

    public Bands bands() {
        return bands;
    }

    /**
     * Cold zones win over everything, the front included, and a heat of 1 returns early, so the
     * front is only queried when it could raise the result.
     */
    public double at(double x, double z) {
        double depth = x - base;

        if (cold(depth)) return 0.0;

        double heat = Math.max(belt(depth), heart(depth));
        if (heat >= 1.0) return 1.0;

        // heat potential increases close to frontiers
        double gone = bands.frontGone();
        double distance = front.distance(x, z, gone);
        // With frontGone 64 and frontFull 16, a distance of 40 gives (64 - 40) / 48 = 0.5, and any
        // distance up to 16 gives 1.
        if (distance < gone) heat = Math.max(heat, Math.min(1.0, (gone - distance) / (gone - bands.frontFull())));

        return heat;
    }

    public boolean mayBeWarm(double fromX, double toX) { // safe bound: warm only where this says maybe
        double from = fromX - base;
        double to = toX - base;

        if (to < bands.lookback()) return false;
        if (to > bands.heartFrom()) return true;

        // Walls are not consulted, so a span may count as maybe warm although at returns 0 there;
        // mayReach gets raw x values, not depths.
        for (Belt belt : bands.belts()) if (to > belt.low() && from < belt.high()) return true;
        for (int k = 0; k < front.lines(); k++) {
            if (front.mayReach(k, fromX, toX, bands.frontGone(), bands.frontGone())) return true;
        }

        return false;
    }

    private boolean cold(double depth) {
        if (depth < bands.lookback()) return true;

        for (double wall : bands.walls()) {
            if (Math.abs(depth - wall) < bands.wallBand()) return true;
        }

        return false;
    }

    private double belt(double depth) {
        double best = 0.0;
        double edge = bands.beltEdge();

        for (Belt belt : bands.belts()) {
            // in is the distance to the nearer belt bound: with low 10, high 30 and edge 5, depth
            // 12 gives in 2 and heat 0.4.
            double in = Math.min(depth - belt.low(), belt.high() - depth);
            if (in > 0.0) best = Math.max(best, Math.min(1.0, in / edge));
        }

        return best;
    }

    private double heart(double depth) {
        // With heartFrom 100 and heartEdge 20, depth 110 gives 0.5, depth 130 or more gives 1, and
        // depth below 100 gives 0.
        return Math.max(0.0, Math.min(1.0, (depth - bands.heartFrom()) / bands.heartEdge()));
    }

}
