/*
 * Accumulates frame time and render counters only when the flag is set. begin marks a frame's
 * start and clears its quad count, and finish adds that frame to the current window. Once a window
 * spans a minute, finish logs averages and totals, then resets everything. batch relies on begin
 * having reset the per-frame quad count.
 */
package net.lordedex.client;

import net.lordedex.PolisMod;

/**
 * Opt-in render counters for the hunt field, logged once per window when
 * {@code -Dpolis.huntProfile} is set; otherwise each call is a single flag check.
 */
final class HuntStats {
    private static final boolean ENABLED = Boolean.getBoolean("polis.huntProfile");
    private static final long WINDOW_NANOS = 60_000_000_000L;
    private static long window;
    private static long frames;
    private static long elapsed;
    private static long rebuilds;
    private static long samples;
    private static long hits;
    private static long culled;
    private static long quads;
    private static long frameQuads;
    private static long batches;

    private HuntStats() {}

    static long begin() {
        if (!ENABLED) return 0L;
        frameQuads = 0L;
        return System.nanoTime();
    }

    static void finish(long started) {
        if (!ENABLED) return;
        long now = System.nanoTime();
        // Zero means no window is open, so the first finished frame's start time opens one.
        if (window == 0L) window = started;
        frames++;
        elapsed += now - started;
        if (now - window < WINDOW_NANOS) return;
        PolisMod.LOGGER.info("Polis hunt profile: frames={}, render_us/frame={}, rebuilds={},"
                        + " height_reads={}, height_hits={}, culled={}, quads={}, batches={}",
                frames, (elapsed / frames) / 1000, rebuilds, samples, hits, culled, quads, batches);
        // Also resets window to zero, so the next finish opens a fresh window.
        forget();
    }

    static void rebuilt() {
        if (ENABLED) rebuilds++;
    }

    static void sampled() {
        if (ENABLED) samples++;
    }

    static void cacheHit() {
        if (ENABLED) hits++;
    }

    static void culled() {
        if (ENABLED) culled++;
    }

    static void quad() {
        if (ENABLED) {
            quads++;
            frameQuads++;
        }
    }

    static void batch() {
        // A batch is counted only if the current frame has recorded a quad since begin.
        if (ENABLED && frameQuads > 0L) batches++;
    }

    static void forget() {
        window = 0L;
        frames = 0L;
        elapsed = 0L;
        rebuilds = 0L;
        samples = 0L;
        hits = 0L;
        culled = 0L;
        quads = 0L;
        frameQuads = 0L;
        batches = 0L;
    }
}
