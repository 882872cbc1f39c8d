/*
 * Checks the post package's limits one object at a time. Inbox keeps at most MAX lines, gives up
 * the oldest non-grave line first, folds a repeat into a recent match and counts the lines after a
 * seen mark. DirectQueue caps lines per place, offers per sender and the number of places. Pace
 * admits a fixed count per window for each key, and Waiting turns deadlines into digest keys. Each
 * test builds its own objects, so no state passes between tests.
 */
package net.lordedex.post;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The inbox's bounds, folding and unread line; the direct queue, the pace and the digest. */
class PostLimitsTest {
    /**
     * Used to step to exactly one fold window after the newer line's time of 10, where folding
     * must stop.
     */
    private static final long HOUR = Inbox.FOLD_MILLIS;

    private static Entry entry(long at, String key, boolean grave) {
        // grave returns an Entry, so the helper can mark the entry in the same expression that
        // builds it.
        return new Entry(at, key, List.of(), Link.NONE).grave(grave);
    }

    @Test
    void aFullInboxGivesUpItsOldestNonGraveLineFirst() {
        Inbox inbox = new Inbox();
        Entry grave = entry(0, "grave", true);
        inbox.file(grave);
        // One grave line at 0 plus MAX plain lines at 1..MAX makes MAX + 1 filings, so exactly one
        // line is dropped: k1 goes although the grave line is older.
        for (int i = 1; i <= Inbox.MAX; i++) inbox.file(entry(i, "k" + i, false));
        assertEquals(Inbox.MAX, inbox.entries().size());
        assertEquals(1, inbox.dropped());
        assertTrue(inbox.holds(grave));
        assertEquals("k2", inbox.entries().get(1).key(), "k1 went, the older grave line stayed");

        Inbox allGrave = new Inbox();
        // With MAX + 1 grave lines and no plain line to give up, g0, the oldest, is the one
        // dropped.
        for (int i = 0; i <= Inbox.MAX; i++) allGrave.file(entry(i, "g" + i, true));
        assertEquals("g1", allGrave.entries().get(0).key(), "all grave: the oldest goes");
    }

    @Test
    void aLineFoldsIntoTheNewestMatchWithinAnHourGraveOnesOnlyWithTheSameArgs() {
        Inbox inbox = new Inbox();
        Entry older = new Entry(0, "paid", List.of("5"), "bank:");
        Entry newer = new Entry(10, "paid", List.of("6"), "bank:");
        Entry grave = new Entry(20, "fined", List.of("9"), null).grave(true);
        inbox.file(older);
        inbox.file(newer);
        inbox.file(grave);
        // Both paid lines match the key and link, and the newer one at 10 is returned; for a plain
        // line, differing args (7 against 6) do not stop the match.
        assertSame(newer, inbox.recent("paid", "bank:", List.of("7"), false, 30));
        assertNull(inbox.recent("paid", "", List.of("7"), false, 30), "another link");
        assertNull(inbox.recent("paid", "bank:", List.of("6"), true, 30), "another grade");
        // Now is 10 + HOUR, so newer is a full window old and older is older still, and neither
        // folds.
        assertNull(inbox.recent("paid", "bank:", List.of(), false, 10 + HOUR), "an hour on");
        // A null link matches a null link, and for grave lines the args must match, so 9 folds and
        // 8 does not.
        assertSame(grave, inbox.recent("fined", null, List.of("9"), true, 30));
        assertNull(inbox.recent("fined", null, List.of("8"), true, 30));

        // Folding counts one more repeat, moves the time to 50 and takes the new args.
        newer.fold(50, List.of("7"));
        assertEquals(List.of(1, 50L, List.of("7")), List.of(newer.more(), newer.at(), newer.args()));
        // Filed order was older, newer, grave; raise moves older to the newest end, index 2.
        inbox.raise(older);
        assertSame(older, inbox.entries().get(2));
    }

    @Test
    void unreadCountsLinesAfterTheLastGlanceWhichOnlyMovesForward() {
        Inbox inbox = new Inbox();
        // Five lines at times 1 to 5 are all unread while no glance has been made.
        for (long at = 1; at <= 5; at++) inbox.file(entry(at, "k", false));
        assertEquals(5, inbox.unread());
        inbox.seen(3);
        // The earlier glance at 1 does not move the mark back from 3, so only the lines at 4 and 5
        // stay unread.
        inbox.seen(1);
        assertEquals(3L, inbox.seenAt());
        assertEquals(2, inbox.unread());
    }

    @Test
    void theDirectQueueBoundsEachPlaceEachSenderAndThePlacesWhereGraveLinesWin() {
        // As the offers below show, the limits are two lines per place, three offers per sender
        // and two places.
        DirectQueue<String> q = new DirectQueue<>(2, 3, 2);
        assertTrue(q.offer("ann", "bob", "grave", true));
        assertTrue(q.offer("ann", "bob", "a", false));
        // Place ann holds grave and a, so b evicts a, the oldest plain line, and the evicted offer
        // still counts toward bob's three.
        assertTrue(q.offer("ann", "bob", "b", false), "the oldest non-grave line makes room");
        assertFalse(q.offer("ann", "bob", "c", false), "bob has three lines waiting");
        // A null sender is not held to the sender cap.
        assertTrue(q.offer("ann", null, "sys", false));
        assertTrue(q.offer("cy", null, "c1", false));
        assertFalse(q.offer("dan", null, "d1", false), "no room for a third place");
        // Dan's grave line evicts ann, the eldest place, so ann is absent from the drain.
        assertTrue(q.offer("dan", null, "d1", true), "a grave line opens it over the eldest");

        Map<String, DirectQueue.Batch<String>> out = q.drain();
        // The drained places come out in the order they were opened.
        assertEquals(List.of("cy", "dan"), List.copyOf(out.keySet()));
        assertTrue(q.isEmpty());
        assertTrue(q.offer("ann", "bob", "again", false), "a drain resets the sender counts");

        DirectQueue<String> graves = new DirectQueue<>(1, 9, 9);
        graves.offer("ann", null, "g1", true);
        assertFalse(graves.offer("ann", null, "n", false));
        assertTrue(graves.offer("ann", null, "g2", true));
        DirectQueue.Batch<String> batch = graves.drain().get("ann");
        // The single slot held a grave line, so the plain n was refused, and g2 then replaced g1:
        // two drops in all.
        assertEquals(List.of("g2"), batch.lines());
        assertEquals(2, batch.dropped());
    }

    @Test
    void paceAdmitsSoManyPerWindowAndForgetsTheEldestKeyPastItsCap() {
        // Two admits per window of 1000, and at most two keys remembered.
        Pace<String> pace = new Pace<>(2, 1000, 2);
        assertTrue(pace.admit("a", 0));
        assertTrue(pace.admit("a", 10));
        // At 999 the window opened at 0 is still running and already holds two admits; at 1000 a
        // new window starts.
        assertFalse(pace.admit("a", 999));
        assertTrue(pace.admit("a", 1000), "a new window");
        pace.admit("b", 1001);
        pace.admit("c", 1002);
        // Admitting c as a third key forgets a, the eldest, which leaves b and c.
        assertEquals(2, pace.size());
        // Had a been kept, its window from 1000 would already hold one admit, and the second admit
        // here, at 1004, would be refused.
        assertTrue(pace.admit("a", 1003) && pace.admit("a", 1004), "a was forgotten, so it starts afresh");
    }

    @Test
    void theDigestKeyNamesADueDeadlineFirstThenUrgency() {
        long now = 1_000_000L;
        Waiting none = new Waiting(now);
        assertEquals(Waiting.NOTHING, none.key());
        Waiting plain = new Waiting(now);
        // A deadline of 0 gives the plain key, not an urgent one.
        plain.due(0);
        assertEquals(Waiting.KEY_PLAIN, plain.key());
        Waiting late = new Waiting(now);
        // One millisecond overdue counts as urgent and gives the urgent value for both key and
        // awayKey.
        late.due(now - 1);
        assertEquals(List.of(1, Waiting.KEY_URGENT, Waiting.AWAY_URGENT), List.of(late.urgent(), late.key(), late.awayKey()));
        late.due(now + 2 * Waiting.URGENT_MILLIS);
        // 90,001 ms ahead counts as urgent while 2 × URGENT_MILLIS ahead does not, which makes 2
        // urgent of 3. With deadlines still ahead, the key becomes KEY_DUE, and 90,001 ms, a
        // minute and a half, comes out as 2 minutes to the nearest.
        late.due(now + 90_001L);
        assertEquals(List.of(3, 2, Waiting.KEY_DUE, 2L), List.of(late.count(), late.urgent(), late.key(), late.minutesToNearest()));
    }
}
