package net.lordedex.atmos.oil;

/**
 * Pure helpers for the survey write: the progress bar, the seconds left, the page-turn cadence and the room check.
 */
final class SurveyProgress {
    /** Width of the progress bar, in pips. */
    static final int BAR = 20;
    /** Ticks in a second. */
    static final int SECOND = 20;

    private SurveyProgress() {
    }

    /** Filled pips of BAR from the ticks left: empty at the start, full at the end. */
    static int filled(int remainingTicks, int total) {
        // This guards the division. A total of zero or less shows a full bar.
        if (total <= 0) {
            return BAR;
        }
        // Out-of-range counts are clamped into 0..total. With total 100 and 37 ticks left, done is
        // 63, and 63 * 20 / 100 gives 12 pips (rounded down).
        int done = Math.max(0, Math.min(total, total - remainingTicks));
        return done * BAR / total;
    }

    /** Whole seconds left, rounded up. */
    static int secondsLeft(int remainingTicks) {
        // 21 ticks give 2 seconds, 20 ticks give 1, and 0 or fewer give 0.
        return Math.max(0, (remainingTicks + SECOND - 1) / SECOND);
    }

    static int seconds(int ticks) {
        return secondsLeft(ticks);
    }

    /** A page turns once every second of writing. */
    static boolean turnsPage(int remainingTicks, int total) {
        int done = total - remainingTicks;
        return done > 0 && done % SECOND == 0;
    }

    /**
     * Whether the report has somewhere to go: the last page is replaced by the report, a creative player keeps the pad,
     * and otherwise the inventory needs a free slot.
     */
    static boolean roomFor(int padCount, boolean creative, boolean freeSlot) {
        // A pad of one page (or fewer) becomes the report itself, so it always has a place.
        return padCount <= 1 || creative || freeSlot;
    }
}
