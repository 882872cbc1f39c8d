package net.lordedex.atmos.oil;

import java.util.function.IntPredicate;

/**
 * The arithmetic of an oil well's flow: tank grants, tap allowances, shares, stir levels, spawn
 * chances and the weekly reset. Every function takes its time as an argument.
 */
public final class WellRule {
    public static final int MB_PER_BUCKET = 1000;

    public static final long SECOND_MILLIS = 1000L;
    public static final long HOUR_MILLIS = 60L * 60L * 1000L;
    public static final long DAY_MILLIS = 24L * HOUR_MILLIS;
    public static final long WEEK_MILLIS = 7L * DAY_MILLIS;

    /** A cap at or over this counts as infinite. */
    public static final int INFINITE_MB = 10000000;
    public static final int DRY_BELOW_MB = MB_PER_BUCKET;

    public static final long MOST_COUNTED_MILLIS = 5 * SECOND_MILLIS;

    public static final int PLANT_FLOWS = 2;

    /** A well with no wild tap. */
    public static final int NO_WILD = -1;

    /** How long a tap's allowance takes to fill to full. */
    public static final long TAP_WINDOW_MILLIS = 60000L;

    /** 1970-01-01 was a Thursday, ISO day 4. */
    private static final int EPOCH_ISO_DAY = 4;
    private static final int DAYS_IN_WEEK = 7;
    private static final int HOURS_IN_DAY = 24;

    private WellRule() {}

    /** The tank size for this many hours of flow, at least one mb and below the infinite mark. */
    public static int bufferMb(double flowPerHour, double bufferHours) {
        // Example: 2.5 buckets an hour for 4 hours gives 10000 mb. The result is clamped to 1 ..
        // 9,999,999.
        long mb = Math.round(flowPerHour * MB_PER_BUCKET * bufferHours);
        return (int) Math.max(1L, Math.min(mb, INFINITE_MB - 1L));
    }

    /** The start of the current reset week for the given UTC instant. */
    public static long weekStart(long now, int isoDay, int hourUtc) {
        // day is how many days after a Thursday the reset falls. floorMod keeps it in 0..6 for any
        // isoDay and keeps the hour in 0..23.
        int day = Math.floorMod(isoDay - EPOCH_ISO_DAY, DAYS_IN_WEEK);
        long anchor = day * DAY_MILLIS + Math.floorMod(hourUtc, HOURS_IN_DAY) * HOUR_MILLIS;
        // floorDiv rounds toward negative infinity, so instants before the anchor still map to the
        // week that contains them. Example: Monday 06:00 gives an anchor of 4 days plus 6 hours.
        return anchor + Math.floorDiv(now - anchor, WEEK_MILLIS) * WEEK_MILLIS;
    }

    /**
     * What a grant adds to the tank, in whole mb, and the fraction carried to the next one.
     */
    public record Grant(int add, double carry) {}

    /**
     * @param store         mb in the tank now
     * @param grantedMb     mb handed out since the last reset
     * @param capMb         weekly ceiling
     */
    public static Grant grant(int store, double carry, long elapsedMillis,
                              double flowPerHour, int bufferMb, long grantedMb, long capMb) {
        return grant(store, carry, elapsedMillis, flowPerHour, 1.0, bufferMb, grantedMb, capMb);
    }

    /**
     * @param breath scales the flow; below zero counts as zero
     */
    public static Grant grant(int store, double carry, long elapsedMillis, double flowPerHour,
                              double breath, int bufferMb, long grantedMb, long capMb) {
        long elapsed = Math.max(0L, elapsedMillis);
        // Example: 3 buckets an hour for 90 s with a carry of 0.4 gives 75.4 mb. That adds 75 and
        // carries 0.4. A negative elapsed counts as zero.
        double flowed = carry + flowPerHour * Math.max(0.0, breath) * MB_PER_BUCKET
                * elapsed / (double) HOUR_MILLIS;
        long whole = (long) Math.floor(flowed);
        long header = Math.max(0L, (long) bufferMb - store);
        long week = Math.max(0L, capMb - grantedMb);
        long add = Math.min(whole, Math.min(header, week));
        // The fraction is carried only when nothing was cut off by the tank or the cap.
        double owed = add == whole ? flowed - whole : 0.0;
        return new Grant((int) add, owed);
    }

    /** The rate, in mb per hour, at which one of {@code taps} even taps may draw. */
    public static double tapCeilingMb(double flowPerHour, int taps) {
        // PLANT_FLOWS lets all taps together draw twice the well's flow. Example: 3 buckets an
        // hour over 4 taps gives 1500 mb an hour each. Taps at or below zero count as one.
        return PLANT_FLOWS * flowPerHour * MB_PER_BUCKET / Math.max(1, taps);
    }

    /** As {@link #tapCeilingMb}, for a given share of the well rather than an even one. */
    public static double shareCeilingMb(double flowPerHour, double share) {
        return PLANT_FLOWS * flowPerHour * MB_PER_BUCKET * Math.max(0.0, share);
    }

    /** A tap's share of the well: the wild tap takes {@code wildShare}, the others split the rest
     *  evenly; with no valid wild tap every tap gets an even share. */
    public static double tapShare(int tap, int taps, int wild, double wildShare) {
        // Taps at or below zero count as one. A tap index outside the range gets nothing.
        int all = Math.max(1, taps);
        if (tap < 0 || tap >= all) {
            return 0.0;
        }
        if (wild < 0 || wild >= all || all == 1) {
            return 1.0 / all;
        }
        double open = Math.max(0.0, Math.min(1.0, wildShare));
        // Example: 4 taps with wildShare 0.4 gives the wild tap 0.4 and each other tap 0.2.
        return tap == wild ? open : (1.0 - open) / (all - 1);
    }

    /**
     * A tap's allowance after a draw, and how much was drawn. Negative {@code tokens} means the tap
     * was never opened, and it starts full.
     */
    public record Tap(double tokens, int draw) {}

    public static Tap tap(double tokens, long elapsedMillis, double flowPerHour, int taps, int want, int store) {
        return tapFilling(tokens, elapsedMillis, tapCeilingMb(flowPerHour, taps), want, store);
    }

    /** As {@link #tap}, at a given share of the well. */
    public static Tap tapAt(double tokens, long elapsedMillis, double flowPerHour,
                            double share, int want, int store) {
        return tapFilling(tokens, elapsedMillis, shareCeilingMb(flowPerHour, share), want, store);
    }

    private static Tap tapFilling(double tokens, long elapsed, double rate, int want, int store) {
        // A full allowance is one window of flow: 1500 mb an hour over 60 s gives 25 mb.
        double full = rate * TAP_WINDOW_MILLIS / HOUR_MILLIS;
        double have = tokens < 0.0 ? full : Math.min(full, tokens + rate * Math.max(0L, elapsed) / HOUR_MILLIS);
        // A negative want draws nothing. Only whole mb are drawn.
        int draw = (int) Math.min(Math.max(0, want), Math.floor(have));
        // Only what the tank actually holds is taken from the allowance.
        int taken = Math.min(draw, Math.max(0, store));
        return new Tap(have - taken, draw);
    }

    /** The most all taps together could have drawn over the elapsed time plus one full window. */
    public static long mostDrawnMb(double flowPerHour, int taps, long elapsedMillis) {
        // Rounded up so the bound is never below any real total.
        double each = tapCeilingMb(flowPerHour, taps) * (Math.max(0L, elapsedMillis) + TAP_WINDOW_MILLIS)
                / HOUR_MILLIS;
        return (long) Math.ceil(each * taps);
    }

    /** A share of a yield, at least one when the yield is positive. */
    public static int shareOf(int yield, double share) {
        if (yield <= 0 || share >= 1.0) {
            return yield;
        }
        // Example: a yield of 3 at share 0.1 rounds to 0 and is raised to 1. A negative share
        // counts as zero.
        return (int) Math.max(1L, Math.round(yield * Math.max(0.0, share)));
    }

    /**
     * The next stir level from how much of its cap the last period drew: one step up at or past
     * {@code raiseShare}, one step down below {@code lowerShare}. Kept between zero and three.
     */
    public static int stirAfter(int stir, long drawnMb, long capMb, double raiseShare, double lowerShare) {
        // Out-of-range levels are clamped first. A cap at or below zero leaves the level
        // unchanged.
        int now = Math.max(0, Math.min(3, stir));
        if (capMb <= 0) {
            return now;
        }
        double share = (double) drawnMb / capMb;
        if (share >= raiseShare) {
            return Math.min(3, now + 1);
        }
        if (share < lowerShare) {
            return Math.max(0, now - 1);
        }
        return now;
    }

    /**
     * Chance that at least one spawn happened in the elapsed time: 1 - e^(-rate * minutes).
     */
    public static double spawnChance(double perMinute, long elapsedMillis) {
        double minutes = Math.max(0L, elapsedMillis) / 60000.0;
        // Example: 2 a minute over 30 s gives 1 - e^-1, about 0.632. Negative rates and times
        // count as zero.
        return 1.0 - Math.exp(-Math.max(0.0, perMinute) * minutes);
    }

    /** Walks down from {@code top} while {@code passes} holds, stopping at {@code floor}. */
    public static int groundBelow(int top, int floor, IntPredicate passes) {
        int y = top;
        // Returns the first y that fails, or floor. A top at or below floor comes back unchanged
        // without being tested.
        while (y > floor && passes.test(y)) {
            y--;
        }
        return y;
    }


    /**
     * Whether a boss is due: never spawned, or at least {@code everyMillis} since the last.
     */
    public static boolean bossDue(long lastBossAt, long now, long everyMillis) {
        // A clock that reads before the last boss never counts as due.
        return lastBossAt < 0L || (now >= lastBossAt && now - lastBossAt >= everyMillis);
    }
}
