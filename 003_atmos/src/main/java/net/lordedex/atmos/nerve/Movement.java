package net.lordedex.atmos.nerve;

import java.util.ArrayDeque;

/**
 * How far a player has moved in the last minute, from position samples.
 * A single step longer than {@link #TELEPORT} does not count.
 */
public final class Movement {

    /** A sample spacing bigger than this is not walking. */
    static final double TELEPORT = 64;
    /**
     * In seconds: steps stamped at or before now minus 60 are dropped.
     */
    private static final long WINDOW = 60;

    private record Step(long second, double length) {
    }

    private final ArrayDeque<Step> steps = new ArrayDeque<>();
    private boolean started;
    private double lastX;
    private double lastY;
    private double lastZ;

    public void sample(long second, double x, double y, double z) {
        if (started) {
            double dx = x - lastX;
            double dy = y - lastY;
            double dz = z - lastZ;
            double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Zero-length steps are not kept, so a standing player records nothing. A longer jump
            // is dropped but still moves the reference point.
            if (length <= TELEPORT && length > 0) {
                steps.addLast(new Step(second, length));
            }
        }
        // The first sample only sets the reference point.
        started = true;
        lastX = x;
        lastY = y;
        lastZ = z;
        forget(second);
    }

    public double movedLastMinute(long nowSecond) {
        forget(nowSecond);
        double sum = 0;
        for (Step step : steps) {
            sum += step.length();
        }
        return sum;
    }

    private void forget(long nowSecond) {
        // Steps are appended in time order, so pruning from the front can stop at the first recent
        // one. This assumes non-decreasing seconds.
        while (!steps.isEmpty() && steps.peekFirst().second() <= nowSecond - WINDOW) {
            steps.removeFirst();
        }
    }
}
