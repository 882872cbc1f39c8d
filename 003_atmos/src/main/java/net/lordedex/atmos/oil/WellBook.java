package net.lordedex.atmos.oil;

/**
 * One well's weekly ledger, pure and side-less. Each look takes the store read from the well, grants it flow up to the
 * buffer and the weekly cap, and closes the week when the week changes or a close was asked for.
 */
public final class WellBook {
    /**
     * drawnMb is the week's grant plus the starting store minus the store at close, never below 0.
     */
    public record Closed(long weekStart, long drawnMb, long dryMillis, long fullMillis) {}

    /** One look's answer: the store to write back (-1 for none) and the week that closed, or null. */
    public record Look(int write, Closed closed) {}

    /**
     * A weekStart or lastStore of -1 means no look has been taken yet.
     */
    long weekStart = -1;
    /** Millibuckets granted this week. */
    long grantedMb;
    long storeAtStart;
    /** The fractional part of the grant, carried to the next look. */
    double carry;
    /** Time this week spent with less than a bucket in store. */
    long dryMillis;
    /** Time this week spent with a full store. */
    long fullMillis;
    /** The store after the last look, -1 before the first. */
    int lastStore = -1;
    /** The clock of the last look. */
    long lastMillis = -1;
    /** A close was asked for; the next look closes the week. */
    private boolean closing;
    /** The well's stir level, 0..3. */
    int stir;
    /** The clock of the boss's last visit to this well, -1 for none. */
    long bossAt = -1;

    /** The store to start from: the full buffer before any look, otherwise the last store within the buffer. */
    public int startingStore(int buffer) {
        // With buffer 1000, a last store of 1200 starts at 1000 and a last store of -5 starts
        // full.
        return lastStore < 0 ? buffer : Math.max(0, Math.min(lastStore, buffer));
    }

    public Look look(int read, long now, double perHour, int buffer, long weekCap, long weekStart) {
        return look(read, now, perHour, 0, buffer, weekCap, weekStart);
    }

    public Look look(int read, long now, double perHour, int taps, int buffer, long weekCap, long weekStart) {
        return look(read, now, perHour, 1.0, taps, buffer, weekCap, weekStart);
    }

    public Look look(int read, long now, double perHour, double seasonBreath, int taps, int buffer, long weekCap, long weekStart) {
        // A negative read counts as an empty store. Reads above the buffer are cut to it.
        int store = read < 0 ? 0 : Math.min(read, buffer);
        if (this.weekStart < 0 || lastStore < 0) {
            // The first look seeds the baseline.
            this.weekStart = weekStart;
            storeAtStart = store;
            lastStore = store;
            lastMillis = now;
        }
        // A buffer that shrank below the last store: drop the excess without counting it as drawn.
        if (lastStore > buffer) {
            // Lowering the baseline by the same excess keeps the drawn total unchanged.
            storeAtStart -= lastStore - buffer;
            lastStore = buffer;
        }
        // A rise in the store, or a fall larger than the taps could have drawn, is not counted as drawn.
        if (store > lastStore) {
            // Drawn is granted + storeAtStart - store. Moving the baseline with rises and with
            // unexplained falls keeps drawn to what the taps took. For example, 500 at start, 300
            // granted and 200 now give 600 drawn.
            storeAtStart += store - lastStore;
        } else if (taps > 0 && lastStore - store > WellRule.mostDrawnMb(perHour, taps, now - lastMillis)) {
            storeAtStart -= lastStore - store;
        }
        Closed shut = null;
        // The closing week is summed with the old weekStart and the current store. The new week
        // then starts from that store.
        if (weekStart != this.weekStart || closing) {
            closing = false;
            shut = new Closed(this.weekStart, Math.max(0L, grantedMb + storeAtStart - store), dryMillis, fullMillis);
            this.weekStart = weekStart;
            grantedMb = 0;
            storeAtStart = store;
            dryMillis = 0;
            fullMillis = 0;
        }
        // This is elapsed milliseconds since the last look, never negative.
        long minutes = Math.max(0L, now - lastMillis);
        // At most five seconds are counted towards dry and full time per look.
        long observed = Math.min(minutes, 5000L);
        // Dry is tested before the grant, against one bucket. Full is tested after the grant.
        if (store < 1000) {
            dryMillis += observed;
        }
        // The fractional part of the grant is carried from look to look, so small grants are not
        // lost to rounding.
        WellRule.Grant granted = WellRule.grant(store, carry, minutes, perHour, seasonBreath, buffer, grantedMb, weekCap);
        carry = granted.carry();
        grantedMb += granted.add();
        int visible = store + granted.add();
        if (visible >= buffer) {
            fullMillis += observed;
        }
        lastStore = visible;
        lastMillis = now;
        // -1 means the store already matches the read, so nothing needs writing back.
        return new Look(visible != read ? visible : -1, shut);
    }

    /** Millibuckets drawn so far this week. */
    public long drawnThisWeek() {
        if (lastStore < 0) {
            return 0;
        }
        // This is the same sum as a close, using the store after the last look.
        return Math.max(0, grantedMb + storeAtStart - lastStore);
    }

    public long grantedMb() { return grantedMb; }
    public int lastStore() { return lastStore; }
    public long weekStart() { return weekStart; }
    public long dryMillis() { return dryMillis; }
    public long fullMillis() { return fullMillis; }
    /** The well's stir level, 0..3. */
    public int stir() { return stir; }
    /** Moves the stir level after a week, from what was drawn against the cap. */
    public void settleStir(long drawnMb, long capMb, double raiseShare, double lowerShare) {
        stir = WellRule.stirAfter(stir, drawnMb, capMb, raiseShare, lowerShare);
    }
    /** Sets the stir level, clamped to 0..3. */
    public void stir(int level) { stir = Math.max(0, Math.min(3, level)); }
    /** The clock of the boss's last visit to this well, -1 for none. */
    public long bossAt() { return bossAt; }
    /** Records a visit of the boss. */
    public void bossCame(long now) { bossAt = now; }
    /** Asks the next look to close the week. */
    public void endWeek() { closing = true; }
}
