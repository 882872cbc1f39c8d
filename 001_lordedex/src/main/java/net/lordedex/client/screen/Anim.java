package net.lordedex.client.screen;

import net.minecraft.Util;

/**
 * Small, frame-rate independent motion for the client screens: easing curves,
 * values that settle toward a target, and one-shot progress.
 *
 * <p>Everything here is driven by wall-clock time (Minecraft's millisecond
 * clock), never by per-frame arithmetic, so an animation lasts the same time
 * whatever the frame rate.
 */
public final class Anim {
    /** Half-life in milliseconds for quick motion. */
    public static final float FAST = 55f;
    /** Half-life in milliseconds for medium motion. */
    public static final float MEDIUM = 90f;
    /** Half-life in milliseconds for slow motion. */
    public static final float SLOW = 160f;

    private Anim() {}

    /** Wall-clock time in milliseconds; the only clock the helpers share. */
    public static long now() {
        return Util.getMillis();
    }

    public static float clamp01(float value) {
        return value < 0f ? 0f : value > 1f ? 1f : value;
    }

    /** Cubic ease-out: fast start, gentle landing. */
    public static float easeOut(float t) {
        float u = 1f - clamp01(t);
        return 1f - u * u * u;
    }

    /** Symmetric cubic ease-in-out. */
    public static float easeInOut(float t) {
        float c = clamp01(t);
        // Both halves give 0.5 at c = 0.5, so the curve is continuous.
        return c < 0.5f ? 4f * c * c * c : 1f - (float) Math.pow(-2f * c + 2f, 3) / 2f;
    }

    public static float lerp(float from, float to, float t) {
        return from + (to - from) * clamp01(t);
    }

    public static int lerp(int from, int to, float t) {
        return Math.round(from + (to - from) * clamp01(t));
    }

    /**
     * One animated scalar that settles toward a target.
     *
     * <p>{@link #toward} decays the remaining distance exponentially: no
     * overshoot and the same motion at any frame rate. The half-life is the
     * time the value needs to cover half the remaining distance.
     */
    public static final class Value {
        private float v;
        /**
         * Time of the last step or set; the next step's dt is measured from it.
         */
        private long stamp;

        public Value(float initial) {
            v = initial;
            stamp = now();
        }

        public Value() {
            this(0f);
        }

        /** Moves one frame toward the target and returns the new value. */
        public float toward(float target, float halfLifeMs) {
            long t = now();
            // a hitched frame must not teleport the value: cap the step
            float dt = Math.min(200f, t - stamp);
            stamp = t;
            // A half-life of zero or less snaps straight to the target.
            if (halfLifeMs <= 0f) {
                v = target;
                return v;
            }
            // the remaining error decays by 2^(-dt/halfLife)
            float keep = 1f - (float) Math.pow(2d, -dt / halfLifeMs);
            v += (target - v) * keep;
            // Snaps within 0.002, so the value reaches the target rather than approaching it
            // forever.
            if (Math.abs(target - v) < 0.002f) {
                v = target;
            }
            return v;
        }

        public float value() {
            return v;
        }

        /** Jumps without animating and restarts the clock. */
        public void set(float value) {
            v = value;
            stamp = now();
        }
    }

    /**
     * A one-shot motion over a fixed duration, read as 0&rarr;1 from
     * construction. Build a fresh instance when the element appears.
     */
    public static final class Once {
        private final long start = now();
        private final float durationMs;

        public Once(float durationMs) {
            this.durationMs = durationMs;
        }

        /** Linear progress 0&rarr;1 since construction, clamped. */
        public float progress() {
            // A duration of zero or less is finished at once, with no division by zero.
            if (durationMs <= 0f) {
                return 1f;
            }
            return clamp01((now() - start) / durationMs);
        }

        /** Eased progress using the cubic ease-out curve. */
        public float eased() {
            return easeOut(progress());
        }
    }
}
