package net.lordedex.api;

/**
 * Seep season arithmetic: weeks and seasons, shares, the season's rotation
 * and the weekly breath window. Pure and deterministic.
 */
public final class SeepSeason {

    /** length of the breath window, in hours */
    public static final int BREATH_HOURS = 2;
    /** draw multiplier inside it */
    public static final int BREATH_FLOWS = 2;
    /** the window's start drifts up to this many hours either way, read stably from week and seep */
    public static final int BREATH_JITTER_HOURS = 6;
    public static final int WEEKS_PER_SEASON = 4;
    /** basis points: the whole share a season divides */
    public static final int WHOLE = 10_000;
    public static final long MINUTE_MILLIS = 60_000L;
    public static final long HOUR_MILLIS = 3_600_000L;
    public static final long DAY_MILLIS = 86_400_000L;
    public static final long WEEK_MILLIS = 604_800_000L;

    private static final int DAYS_IN_WEEK = 7;
    /** offset that makes Monday day 1 in dayKey (1970-01-01 was a Thursday) */
    private static final int EPOCH_WEEKDAY = 3;
    private static final long NOON = 12L * HOUR_MILLIS;
    private static final int[] TWO = {6500, 3500};
    private static final int[] THREE = {5000, 2500, 2500};

    private static final long SALT_DAY = 0x6272656174680001L;
    private static final long SALT_HOUR = 0x6272656174680002L;
    private static final long SALT_ORDER = 0x6472696674000003L;

    private SeepSeason() {
    }

    /** the week a moment falls in, as a number (epoch-based, floor) */
    public static long week(long weekStart) {
        // floorDiv puts moments before the epoch in negative weeks instead of week 0. Any moment
        // works here, not only a week's start.
        return Math.floorDiv(weekStart, WEEK_MILLIS);
    }

    /** the season a moment falls in */
    public static long season(long weekStart) {
        return Math.floorDiv(week(weekStart), (long) WEEKS_PER_SEASON);
    }

    /** whether the week is the last one of its season */
    public static boolean lastWeek(long weekStart) {
        // floorMod keeps the index in 0..3 even for negative weeks.
        return Math.floorMod(week(weekStart), (long) WEEKS_PER_SEASON) == WEEKS_PER_SEASON - 1;
    }

    /**
     * basis points each participant gets, largest first. a single seep gets
     * all of it; two or three get the table; from four on every seep after
     * the first gets an equal part and the first gets what is left.
     */
    public static int[] shares(int participants) {
        if (participants <= 0) {
            return new int[0];
        }
        if (participants == 1) {
            return new int[]{WHOLE};
        }
        if (participants == 2) {
            // The table is cloned so callers cannot alter the shared array.
            return TWO.clone();
        }
        if (participants == 3) {
            return THREE.clone();
        }
        int[] shares = new int[participants];
        // With 4 participants, each gets 10000/5 = 2000 and the first gets 10000-6000 = 4000. With
        // 5, each gets 1666 and the first gets 3336. The sum is always WHOLE.
        int each = WHOLE / (participants + 1);
        for (int i = 1; i < participants; i++) {
            shares[i] = each;
        }
        shares[0] = WHOLE - each * (participants - 1);
        return shares;
    }

    /** the season's rotation, a stable permutation of the participants (Fisher-Yates off the hash) */
    public static int[] order(long worldSeed, int layer, long season, int participants) {
        // A negative count gives an empty order.
        int[] order = new int[Math.max(0, participants)];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        long h = hash(worldSeed ^ SALT_ORDER, layer, season);
        for (int i = order.length - 1; i > 0; i--) {
            // This runs from the last index down, with j in 0..i. The same seed, layer and season
            // always give the same order.
            h = mix(h + GOLDEN);
            int j = (int) Math.floorMod(h, (long) (i + 1));
            int held = order[i];
            order[i] = order[j];
            order[j] = held;
        }
        return order;
    }

    /**
     * splits a total by basis-point parts; the units lost to rounding go one
     * each to the parts with the largest remainders.
     */
    public static long[] split(long total, int[] parts) {
        long[] pieces = new long[parts.length];
        long[] left = new long[parts.length];
        long given = 0L;
        for (int i = 0; i < parts.length; i++) {
            // total times parts[i] must fit in a long, so total must stay below Long.MAX_VALUE /
            // 10000.
            long exact = total * parts[i];
            pieces[i] = Math.floorDiv(exact, WHOLE);
            left[i] = Math.floorMod(exact, WHOLE);
            given += pieces[i];
        }
        // Marking a part's remainder -1 means it takes at most one extra unit. Ties go to the
        // lowest index. For example, 10 split by {6500,3500} gives 6 and 3 with equal remainders,
        // so the result is {7,3}.
        for (long rest = total - given; rest > 0L; rest--) {
            int most = 0;
            for (int i = 1; i < parts.length; i++) {
                if (left[i] > left[most]) {
                    most = i;
                }
            }
            pieces[most] += 1L;
            left[most] = -1L;
        }
        return pieces;
    }

    /** the flow multiplier now: two inside this or last week's breath window, else one */
    public static double breath(long worldSeed, int layer, String seepId, long weekStart, long now) {
        // The previous week's window is checked too, so a window begun before weekStart still
        // counts while it runs.
        for (long week = weekStart; week >= weekStart - WEEK_MILLIS; week -= WEEK_MILLIS) {
            long dawn = breathStart(worldSeed, layer, seepId, week);
            if (now >= dawn && now < dawn + BREATH_HOURS * HOUR_MILLIS) {
                return BREATH_FLOWS;
            }
        }
        return 1.0;
    }

    /** the start of the day, picked per layer and week, that holds the breath window */
    public static long breathDay(long worldSeed, int layer, long weekStart) {
        int day = Math.floorMod(hash(worldSeed ^ SALT_DAY, layer, week(weekStart)), DAYS_IN_WEEK);
        // Adding NOON before flooring rounds to the nearest day start. A weekStart up to 12 hours
        // off midnight still lands on the chosen day.
        long dayStart = Math.floorDiv(weekStart + day * DAY_MILLIS + NOON, DAY_MILLIS) * DAY_MILLIS;
        return dayStart;
    }

    /** the window's start on the UTC clock, drifted per seep */
    public static long breathStart(long worldSeed, int layer, String seepId, long weekStart) {
        // There are 721 values, shifted to a drift of -360..+360 minutes.
        long drift = Math.floorMod(hash(worldSeed ^ SALT_HOUR, seepId.hashCode(), week(weekStart)),
                (long) (2 * BREATH_JITTER_HOURS * 60 + 1)) - BREATH_JITTER_HOURS * 60L;
        // The window opens at 11:00 UTC plus the drift, so somewhere from 05:00 to 17:00, and runs
        // BREATH_HOURS.
        return breathDay(worldSeed, layer, weekStart) + NOON + drift * MINUTE_MILLIS - HOUR_MILLIS;
    }

    /** translation key of the UTC weekday, Monday being 1 */
    public static String dayKey(long millis) {
        // Epoch day 0, a Thursday, gives (0+3)%7+1 = 4.
        return "polis.day." + (Math.floorMod(Math.floorDiv(millis, DAY_MILLIS) + EPOCH_WEEKDAY, DAYS_IN_WEEK) + 1);
    }

    // splitmix64's golden-ratio increment
    private static final long GOLDEN = 0x9E3779B97F4A7C15L;

    // splitmix64 finisher: well-mixed 64 bits, no state, no java.util.Random
    static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    static long hash(long seed, long a, long b) {
        // The separate salts keep the day, hour and order draws apart for the same seed.
        return mix(mix(mix(seed) + a) + b);
    }
}
