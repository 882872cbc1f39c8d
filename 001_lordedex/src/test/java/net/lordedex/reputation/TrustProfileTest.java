/*
 * Checks how TrustProfile prunes breaches by age and by count, and how it credits play seconds to
 * days while keeping only a rolling fourteen days.
 */
package net.lordedex.reputation;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** How long a breach and a day of play count against and for a player. */
class TrustProfileTest {
    private static final long DAY = Played.DAY_MILLIS;

    @Test
    void breachesOlderThanAYearBeforeTheNewestFallAwayAndAtMost64AreKept() {
        TrustProfile p = new TrustProfile();
        p.breach(new Breach(0L, "c0", false, null));
        p.breach(new Breach(100 * DAY, "c1", true, null));
        // c2 at day 366 is more than a year after c0 at day 0, so c0 falls away; c1, built with
        // true, is the one away breach counted.
        p.breach(new Breach(366 * DAY, "c2", false, null));
        assertEquals(2, p.breaches().size());
        assertEquals(1, p.awayBreachesSince(0L));
        assertEquals(1, p.breachesSince(101 * DAY));
        // Seventy more at day 400 bring the total to 72; c1 is still within the year, so the cap
        // of 64 drops the eight oldest: c1, c2 and n0 to n5.
        for (int i = 0; i < 70; i++) p.breach(new Breach(400 * DAY + i, "n" + i, false, null));
        assertEquals(64, p.breaches().size());
        assertEquals("n6", p.breaches().get(0).contract(), "the oldest go first");
    }

    @Test
    void playIsCreditedToItsDayAndOnlyTheLast14DaysAreKept() {
        TrustProfile p = new TrustProfile();
        long now = 1_000 * DAY + 5;
        p.played(now - 14 * DAY, 1_000);
        p.played(now - 13 * DAY, 100);
        p.played(now - DAY, 10);
        p.played(now, 1);
        // The total of 1,111 keeps the 1,000 from a day no longer held and ignores the negative
        // 50, while the per-day sums leave that day out, giving 1, 11 and 111.
        p.played(now, -50);
        assertEquals(1_111, p.playedSeconds());
        assertEquals(1, p.playedWithin(now, 0), "at least today");
        assertEquals(11, p.playedWithin(now, 2));
        assertEquals(111, p.playedWithin(now, 99), "no further back than is kept");
    }
}
