/*
 * Models bent north-south lines, each sitting at an x and shifted at every multiple of step in z
 * by a bend clamped to plus or minus one, times the amplitude, with straight pieces between those
 * points. distance finds the nearest piece within a limit, and mayReach is a cheap x-range check a
 * caller can make before paying for distance.
 */
package net.lordedex.ground.war;

import java.util.List;
import java.util.function.DoubleBinaryOperator;

public final class Front {

    private final List<Double> xs;
    private final double amplitude;
    private final double step;
    private final DoubleBinaryOperator bend;

    // each line runs north to south at its x, bent by bend(x, z) times the amplitude, drawn in straight pieces one step long
    public Front(List<Double> xs, double amplitude, double step, DoubleBinaryOperator bend) {
        // Written as a negation so that a NaN amplitude or step is refused as well.
        if (!(amplitude >= 0.0 && step > 0.0)) throw new IllegalArgumentException("a front's amplitude can't be negative nor its step nought: " + amplitude + ", " + step);

        this.xs = List.copyOf(xs);
        this.amplitude = amplitude;
        this.step = step;
        this.bend = bend;
    }

    public int lines() {
        return xs.size();
    }

    /**
     * best starts at the limit and shrinks as pieces are found, which narrows the search for every
     * later line.
     */
    public double distance(double x, double z, double limit) { // limit when no line is nearer
        double best = limit;

        for (int k = 0; k < xs.size(); k++) {
            // No point of line k can come nearer than its x gap less the amplitude, so such lines
            // are skipped.
            if (Math.abs(x - xs.get(k)) - amplitude >= best) continue;

            // With z 0, best 50 and step 8, first is -7 and last is 7, so the vertices at z -56 to
            // 56 cover the reach of 50.
            long first = (long) Math.floor((z - best) / step);
            long last = (long) Math.ceil((z + best) / step);
            // Each vertex carries over as the next piece's start, so it is computed only once per
            // line.
            double ax = at(k, first);
            for (long j = first; j < last; j++) {
                double bx = at(k, j + 1);
                best = Math.min(best, toPiece(x - ax, z - j * step, bx - ax, step));
                ax = bx;
            }
        }

        return best;
    }

    /**
     * Line at 1500 with amplitude 60 spans 1440 to 1560, and the window 1200 to 1300 widened by 50
     * ends at 1350, so the answer is false.
     */
    public boolean mayReach(int k, double fromX, double toX, double west, double east) { // safe bound: the bend never leaves the amplitude
        double x = xs.get(k);

        return x + amplitude >= fromX - west && x - amplitude <= toX + east;
    }

    private double at(int k, long j) {
        double x = xs.get(k);

        // The clamp keeps every vertex within the amplitude, which is the bound mayReach relies
        // on.
        return x + amplitude * Math.max(-1.0, Math.min(1.0, bend.applyAsDouble(x, j * step)));
    }

    private static double toPiece(double px, double pz, double dx, double dz) {
        // The projection onto the piece is clamped to its ends; dz is the step, which is above
        // nought, so the divisor is never zero.
        double t = Math.max(0.0, Math.min(1.0, (px * dx + pz * dz) / (dx * dx + dz * dz)));

        return Math.hypot(px - t * dx, pz - t * dz);
    }

}
