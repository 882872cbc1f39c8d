package net.lordedex.atmos.oil;

import java.util.Arrays;

/**
 * Per-tap banks for a well: every tap keeps its own bank of up to (buffer x its share), filled at its share of the flow
 * and limited by its share of the weekly cap. Banks are created lazily as taps are seen.
 */
public final class TapBook {

    /**
     * Starting at -1 makes the first call always reset what was granted.
     */
    long weekStart = -1L;
    /** Per tap: banked millibuckets, fractional; -1 for a tap not yet read. */
    double[] banked = new double[0];
    /** Per tap: millibuckets granted this week, against the weekly cap. */
    double[] granted = new double[0];
    /** Per tap: the clock it last filled to. */
    long[] at = new long[0];

    /**
     * Resizes the banks to the well's taps, then fills the given tap for the time since it was last read and returns
     * its banked whole millibuckets. A new week resets what was granted. A tap read for the first time starts full.
     */
    public int available(int tap, int taps, long now, long weekStart, double flowPerHour, double breath, double tapSale, int bufferMb,
                long capMb) {
        // Resizing comes first, so an out-of-range tap reads 0 against the current tap count.
        fit(taps);
        if (tap < 0 || tap >= banked.length) {
            return 0;
        }
        if (this.weekStart != weekStart) {
            this.weekStart = weekStart;
            Arrays.fill(granted, 0.0);
        }
        // Each tap's bank holds its share of the buffer. With bufferMb 1000 and tapSale 0.25, the
        // bank holds 250 mb.
        double cap = bufferMb * Math.max(0.0, tapSale);
        // A first read starts full without counting against the weekly cap.
        if (banked[tap] < 0) {
            banked[tap] = cap;
            at[tap] = now;
            return (int) Math.floor(banked[tap]);
        }
        long elapsed = Math.max(0L, now - at[tap]);
        // Flow is in buckets per hour and the clock is in milliseconds. With flow 2, breath 1,
        // share 0.5 and 1,800,000 ms elapsed, want is 500 mb.
        double want = flowPerHour * Math.max(0.0, breath) * 1000.0 * Math.max(0.0, tapSale) * elapsed / 3_600_000.0;
        double room = Math.max(0.0, cap - banked[tap]);
        double weekRoom = Math.max(0.0, capMb * Math.max(0.0, tapSale) - granted[tap]);
        // Only what fits in both the bank and the weekly room is earned, and only that counts as
        // granted.
        double earned = Math.min(want, Math.min(room, weekRoom));
        banked[tap] = Math.min(cap, banked[tap] + earned);
        granted[tap] += earned;
        at[tap] = now;
        return (int) Math.floor(banked[tap]);
    }

    /** Takes takenMb out of a tap's bank. */
    public void spend(int tap, int takenMb) {
        if (tap >= 0 && tap < banked.length && banked[tap] >= 0 && takenMb > 0) {
            // The bank never goes below 0. Taps not yet read, and amounts of zero or less, are
            // ignored.
            banked[tap] = Math.max(0.0, banked[tap] - takenMb);
        }
    }

    /** A tap's banked whole millibuckets; 0 for a tap never read. */
    public int banked(int tap) {
        return tap >= 0 && tap < banked.length && banked[tap] >= 0 ? (int) Math.floor(banked[tap]) : 0;
    }

    /** Resizes the banks to the tap count, marking new taps as not yet read. */
    private void fit(int taps) {
        int want = Math.max(0, taps);
        if (banked.length == want) {
            return;
        }
        int old = banked.length;
        // Growing keeps the existing banks. Shrinking drops the banks of the trailing taps.
        banked = Arrays.copyOf(banked, want);
        granted = Arrays.copyOf(granted, want);
        at = Arrays.copyOf(at, want);
        for (int i = old; i < want; i++) {
            banked[i] = -1;
        }
    }
}
