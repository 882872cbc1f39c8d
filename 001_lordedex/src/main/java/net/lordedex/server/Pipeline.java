package net.lordedex.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A named accounting bucket: filings add millibuckets to its in or out tally for the week.
 */
public final class Pipeline {

    /** How many recent serials are remembered against replays. */
    static final int SERIALS_KEPT = 256;

    /** The normalized pipeline name. */
    public String name = "";

    /** The owner who first filed into it. */
    public UUID keeper;
    public String keeperName = "";

    /** Filing accrued this week. */
    public long weekIn;
    public long weekOut;

    /** Frozen at each cycle boundary. */
    public long lastIn;
    public long lastOut;

    /** Wall-clock millis of the most recent filing (the forgotten sweep keys on it). */
    public long lastFiled;

    /** The serials already credited, oldest first, capped at {@link #SERIALS_KEPT}. */
    public List<Long> serials = new ArrayList<>();

    /**
     * Post a tally and answer whether it landed. A replayed serial lands nothing and answers false;
     * a zero serial skips the replay check. {@code out} selects the bucket.
     */
    boolean write(boolean out, long millibuckets, long serial, long now) {
        // Serial 0 is never remembered, so zero-serial filings can repeat freely.
        if (serial != 0) {
            if (serials.contains(serial)) return false;
            // The serial is recorded before the tally. Once 256 newer serials push it out, the
            // same serial can be credited again.
            serials.add(serial);
            while (serials.size() > SERIALS_KEPT) serials.remove(0);
        }
        if (out) weekOut += millibuckets; else weekIn += millibuckets;
        lastFiled = now;
        return true;
    }

    /** Cycle boundary: keep this week's totals as last week's and zero the live buckets. */
    void turn() {
        // Copy before zeroing; reversing these lines would freeze zeros as last week.
        lastIn = weekIn;
        lastOut = weekOut;
        weekIn = 0;
        weekOut = 0;
    }
}
