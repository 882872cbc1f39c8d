/*
 * Checks a term's clock and kinds, a contract's signing, print and capped event log, and the text
 * form of a destination, all as direct calls. Times are milliseconds and term lengths minutes,
 * hence MIN.
 */
package net.lordedex.ledger;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;
import net.lordedex.api.Outpost;
import org.junit.jupiter.api.Test;

/** A term's clock, what it binds, a contract's signing and fingerprint, and where goods are owed. */
class TermRulesTest {
    private static final UUID ANN = new UUID(1, 1), BOB = new UUID(2, 2);
    private static final long MIN = 60_000L;

    @Test
    void aTermsClockRunsFromStartAndWarnsWithinATenthButAtLeastFiveMinutes() {
        Term pay = Term.pay(ANN, BOB, 50, 120);
        pay.startClock(1_000L);
        // A 120-minute term started at 1000 falls due 7,200,000 ms later.
        long due = 1_000L + 120 * MIN;
        assertEquals(due, pay.deadline());
        // The warning lead is a tenth of the term, 12 minutes.
        assertEquals(12 * MIN, pay.lead());
        // Exactly the lead before the deadline is not yet near; one millisecond later the term is
        // closing.
        assertFalse(pay.nearDeadline(due - 12 * MIN));
        assertTrue(pay.closing(due - 12 * MIN + 1));
        assertFalse(pay.overdue(due));
        // A term is overdue only strictly after its deadline.
        assertTrue(pay.overdue(due + 1));
        assertFalse(pay.closing(due + 1), "past the deadline is overdue, not closing");
        pay.warned(true);
        assertFalse(pay.closing(due - MIN), "warned once");
        pay.state(TermState.FULFILLED);
        assertFalse(pay.overdue(due + 1) || pay.nearDeadline(due + 1), "only a pending term runs late");

        // A 30-minute term's tenth would be 3 minutes, raised to the five-minute floor.
        assertEquals(5 * MIN, Term.pay(ANN, BOB, 1, 30).lead());

        Term open = Term.deliver(ANN, BOB, "minecraft:wheat", 9, 0);
        open.startClock(0L);
        assertFalse(open.overdue(Long.MAX_VALUE), "no deadline, never late");

        Term wait = Term.deliver(ANN, BOB, "minecraft:wheat", 9, 10);
        // Waiting for notice sets noticeBy, here 1 from a start of 0. Starting the clock ends the
        // wait and zeroes noticeBy.
        wait.awaitNotice(0L);
        assertTrue(wait.awaiting());
        assertEquals(1L, wait.noticeBy());
        wait.startClock(5L);
        assertFalse(wait.awaiting());
        assertEquals(0L, wait.noticeBy());
    }

    @Test
    void aGuardIsPayableOnlyOnceItsFeeFallsDue() {
        Term guard = Term.guard(ANN, BOB, "seep-1", 20, -4);
        // A negative threshold reads as 0.
        assertEquals(0, guard.threshold());
        assertFalse(guard.payable() || guard.performed());
        // Once its fee falls due, the guard is both payable and performed.
        guard.feeDue(60);
        assertTrue(guard.payable() && guard.performed());
        assertTrue(Term.chart(ANN, BOB, "s", 5).performed());
        assertFalse(Term.collateral(ANN, BOB, "k").performed());
        assertTrue(Term.ceasefire(ANN, BOB, 60, 10, true).pastTheWallOnly());
        assertFalse(Term.ceasefire(ANN, BOB, 60, 10, false).pastTheWallOnly());
        // A custom term with no counterparty cannot be answered.
        assertFalse(Term.custom(ANN, null, "x").answerable());
        assertTrue(Term.custom(ANN, BOB, "x").answerable());
    }

    @Test
    void aContractIsFullySignedByEveryPartyAndItsPrintFollowsTheTextNotTheSignatures() {
        Contract c = new Contract("c1", "Grain", ANN, "Ann", 0L);
        c.parties().put(BOB, "Bob");
        c.terms().add(Term.deliver(BOB, ANN, "minecraft:wheat", 64, 60));
        int print = c.print();
        c.signatures().add(ANN);
        assertFalse(c.fullySigned());
        c.signatures().add(BOB);
        assertTrue(c.fullySigned());
        // Signatures leave the print unchanged; raising a term's amount from 64 to 65 changes it.
        assertEquals(print, c.print());
        c.terms().get(0).amount(65);
        assertNotEquals(print, c.print());

        // Forty events go into a cap of 32, so the first is kept and the newest 31, e9 to e39,
        // follow it.
        for (int i = 0; i < 40; i++) c.log("e" + i);
        assertEquals(32, c.events().size());
        assertTrue(c.events().get(0).endsWith("|e0"), "the first line is kept");
        assertTrue(c.events().get(1).endsWith("|e9"));
    }

    private static Outpost outpost(boolean open) {
        // An overworld outpost named Dock at 10, 64, -5; the last argument sets whether it is
        // open.
        return new Outpost("minecraft:overworld", 10, 64, -5, "Dock", null, Outpost.SERVED, 0, 0L, open);
    }

    @Test
    void aDestinationIsAPlainNameOrANameAtABlock() {
        Outpost open = outpost(true);
        Destination at = Destination.of(open, "Dock");
        // At an open outpost the destination writes name, dimension and x, y, z joined by bars.
        assertEquals("Dock|minecraft:overworld|10|64|-5", at.write());
        assertEquals(at, Destination.read(at.write()));
        assertTrue(at.at(open));
        Destination closed = Destination.of(outpost(false), "Dock");
        // At a closed outpost only the name is written, so it reads back as a plain name and is
        // not at the open one.
        assertEquals(Destination.named("Dock"), Destination.read(closed.write()));
        assertFalse(closed.at(open));
        // Blank text, a missing coordinate, an empty dimension and a non-numeric x each read as
        // null.
        assertNull(Destination.read(" "));
        assertNull(Destination.read("Dock|minecraft:overworld|10|64"));
        assertNull(Destination.read("Dock||10|64|-5"));
        assertNull(Destination.read("Dock|w|ten|64|-5"));
    }
}
