package net.lordedex.client;

import java.lang.ref.WeakReference;

/** The field's vertical bounds, fading and ground cache as small pure helpers. */
public final class HuntField {
    public static final int SPAN = 8;
    public static final float TOP_FADE = 32.0f;
    private static final float VIEW_MARGIN = 64.0f;
    private static final int GROUND_TICKS = 20;
    private static final double SECTION = 16.0;
    private static final Appearance VANILLA = new Appearance(0xE6, 0x96);
    private static final Appearance PACK = new Appearance(0x96, 0x4B);
    private static final double MIN_REACH = 192.0;
    private static final double MIN_FADE = 128.0;

    public record Appearance(int foot, int crest) {}

    private HuntField() {}

    /** The foot and crest values for the pack look or for vanilla. */
    public static Appearance appearance(boolean cylinder) {
        return cylinder ? PACK : VANILLA;
    }

    /** The culling band: the given range, widened to a margin around the camera's section. */
    public static double lowerBound(double floor, double cameraY) {
        // Snaps the camera to its 16-block section, so the band only moves on section crossings.
        // For example, cameraY 70 gives section 64, so upper is at least 64 + 16 + 64 = 144 and
        // lower at most 0.
        return Math.min(floor, Math.floor(cameraY / SECTION) * SECTION - VIEW_MARGIN);
    }

    public static double upperBound(double ceiling, double cameraY) {
        return Math.max(ceiling, Math.floor(cameraY / SECTION) * SECTION + SECTION + VIEW_MARGIN);
    }

    /** The last sampled ground height, reused while the same chunk is loaded and the sample is younger than GROUND_TICKS. */
    public static final class Ground {
        private WeakReference<Object> chunk;
        private long sampledAt;
        private float height;

        public boolean known(Object current, long now) {
            // A clock that ran backwards counts as stale. A sample is reused for fewer than 20
            // ticks.
            return current != null && chunk != null && current == chunk.get()
                    && now >= sampledAt && now - sampledAt < GROUND_TICKS;
        }

        public void sampled(Object current, long now, float fresh) {
            // The reference is weak, so the cache does not hold an unloaded chunk.
            if (chunk == null || chunk.get() != current) chunk = new WeakReference<>(current);
            sampledAt = now;
            height = fresh;
        }

        public float height() {
            return height;
        }

        public void forget() {
            chunk = null;
        }
    }

    public static double reach(int size) {
        // Size 100 gives 208. Sizes below 1 count as 1, and the result never drops under 192.
        return Math.max(MIN_REACH, Math.max(1, size) * 2.0 + SPAN);
    }

    public static double fade(int size) {
        return Math.max(MIN_FADE, (double) size);
    }

    public static float bottom(double cameraY, double worldFloor) {
        return (float) Math.min(worldFloor, cameraY - VIEW_MARGIN);
    }

    public static float top(double cameraY, double worldTop) {
        return (float) Math.max(worldTop, cameraY + VIEW_MARGIN);
    }

    public static float crest(float ground, float top) {
        // Keeps the crest within TOP_FADE of the top. For example, ground 50 and top 100 give 68.
        return Math.min(top, Math.max(ground, top - TOP_FADE));
    }

    public static float presence(double distance, int size) {
        double full = fade(size);
        if (distance <= full) return 1.0f;
        double end = reach(size);
        if (distance >= end) return 0.0f;
        // Reach always exceeds fade, so this never divides by zero. For size 100, full is 128, end
        // is 208, and distance 168 gives 0.5.
        return (float) ((end - distance) / (end - full));
    }
}
