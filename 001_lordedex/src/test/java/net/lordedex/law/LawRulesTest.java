/*
 * Checks the law arithmetic as direct calls: per-kind caps on an offence's marks and the tariff
 * summed over visits, sentence fines and bans, seating across council terms with quorum and seat
 * counts, the hex grid's nearest-centre rule, and how a lost named arm is reported when seen.
 */
package net.lordedex.law;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Marks and their caps, the sentence tariff, the council's terms, the hex grid and named arms found again. */
class LawRulesTest {
    private static final UUID ANN = new UUID(1, 1), BOB = new UUID(2, 2), CY = new UUID(3, 3);

    @Test
    void capsBindPerVisitAndSumAcrossVisits() {
        Offence one = new Offence(), two = new Offence();
        one.record(OffenceKind.BLOCK_BROKEN, 15);  // 45 raw, capped at 30
        one.record(OffenceKind.ENTRY, 1);          // 2
        one.record(OffenceKind.WORKSTATION_USED, 9);
        two.record(OffenceKind.BLOCK_BROKEN, 2);   // 6
        // 32 is the capped 30 plus 2 for the entry, so the nine workstation uses add nothing to
        // the raw marks.
        assertEquals(32, one.rawMarks());
        one.forgiven(40);
        assertEquals(0, one.marks(), "forgiveness never goes below zero");

        // The tariff takes both visits' lines without the forgiveness, and the cap of 30 binds
        // each visit, not the sum.
        CaseTariff tariff = CaseTariff.of(List.of(one, two), 30);
        CaseTariff.Line broken = tariff.lines().get(0);
        assertEquals(OffenceKind.BLOCK_BROKEN, broken.kind(), "heaviest line first");
        // Broken blocks count 15 + 2 = 17 and score 30 + 6 = 36. Capped is set because the first
        // visit hit its cap.
        assertEquals(List.of(17, 36, true), List.of(broken.count(), broken.points(), broken.capped()));
        assertEquals(8, tariff.timeOff(), "38 points less the 30 assessed");

        // The re-read keeps the known lines and drops the one naming no kind; the time off read
        // from "x" comes out 0.
        CaseTariff read = CaseTariff.read(tariff.encodeLines() + "|NO_SUCH_KIND,1,1,1,0", "x", 30);
        assertEquals(tariff.lines(), read.lines(), "an unknown line is skipped");
        assertEquals(0, read.timeOff());
        // Empty lines read as no tariff at all.
        assertNull(CaseTariff.read("", "0", 0));
    }

    @Test
    void sentencesFineFromTheFirstMarkAndBanByCaseOrRecord() {
        Tariff.Sentence small = Tariff.of(10, 0);
        // Ten marks with no priors fine 80 and ban nothing.
        assertEquals(80, small.fine());
        assertFalse(small.bans());
        // Two priors take the same case to 240, three times 80.
        assertEquals(240, Tariff.of(10, 2).fine(), "priors multiply the fine");
        assertEquals(90, Tariff.of(10, 2).banMinutes(), "two priors ban even a small case");
        assertEquals(120, Tariff.of(40, 0).banMinutes(), "a case at the threshold bans");
        assertEquals(Tariff.MAX_BAN_MINUTES, Tariff.of(1000, 3).banMinutes());
        // Permanent eligibility needs 200 marks or four priors; 199 marks with three priors has
        // neither.
        assertFalse(Tariff.of(199, 3).permanentEligible());
        assertTrue(Tariff.of(200, 0).permanentEligible());
        assertTrue(Tariff.of(1, 4).permanentEligible());
        // Negative marks and priors fine nothing.
        assertEquals(0, Tariff.of(-5, -1).fine());
        assertEquals(2, Tariff.marksForDebt(23));
    }

    @Test
    void aNewTermKeepsARenewedMembersSeniorityAndCountsEveryTerm() {
        Parliament p = new Parliament();
        // seat returns true only for a seat not yet held.
        assertTrue(p.seat(ANN, "Ann", 10L));
        assertFalse(p.seat(ANN, "Ann the Just", 20L), "already seated: only the name changes");
        assertEquals(1, p.termsServed(ANN));
        p.seat(BOB, "Bob", 15L);

        Map<UUID, String> winners = new LinkedHashMap<>();
        winners.put(ANN, "Ann");
        winners.put(CY, "Cy");
        // Ann and Cy win the term at 100, and Bob does not.
        p.newTerm(winners, 100L);
        // A returning member keeps the time first seated, a newcomer starts at the term's time,
        // and one not returned reads 0.
        assertEquals(10L, p.seatedSince(ANN));
        assertEquals(100L, p.seatedSince(CY));
        assertEquals(0L, p.seatedSince(BOB));
        // Terms served count every term seated, and Bob keeps his one after losing the seat.
        assertEquals(List.of(2, 1, 1), List.of(p.termsServed(ANN), p.termsServed(BOB), p.termsServed(CY)));
        assertEquals(1L, p.term());

        assertEquals(3, Parliament.quorum(2));
        assertEquals(6, Parliament.quorum(10));
        assertEquals(7, Seats.judges(100, 3, 5), "held to the ceiling");
        assertEquals(3, Seats.judges(4, 3, 5), "held to the floor");
        assertEquals(4, Seats.reapers(6, 3, 5, 2));
    }

    @Test
    void everyBlockFallsInTheHexWithTheNearestCentreAndNeighboursShareCorners() {
        int size = 40;
        int[][] around = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, -1}, {-1, 1}};
        // Samples x in steps of 7 and z in steps of 11 over -300 to 300. Each block's own hex
        // centre must be no farther than the centre of any of the six axial neighbours, within
        // 1e-9.
        for (int x = -300; x <= 300; x += 7) {
            for (int z = -300; z <= 300; z += 11) {
                Hex h = Hex.of(x, z, size);
                double own = Math.hypot(x - h.centreX(), z - h.centreZ());
                for (int[] d : around) {
                    Hex n = new Hex(h.q() + d[0], h.r() + d[1], size);
                    assertTrue(own <= Math.hypot(x - n.centreX(), z - n.centreZ()) + 1e-9, x + "," + z);
                }
            }
        }
        Hex a = new Hex(2, -1, size);
        // A hex centre cut to whole blocks falls back in the same hex.
        assertEquals(a, Hex.of((int) a.centreX(), (int) a.centreZ(), size));
        Hex east = new Hex(3, -1, size);
        // The east neighbour, one step on q, shares a's corners 0 and 1 as its corners 4 and 3.
        assertEquals(a.corner(0), east.corner(4));
        assertEquals(a.corner(1), east.corner(3));
        // row() splits on semicolons and reads back from index 0 as an equal hex.
        assertEquals(a, Hex.read(a.row().split(";"), 0));
    }

    @Test
    void aLostArmNeverSpokenOfComesOutWhenSeenAndASpokenOneIsFound() {
        NamedArms.Book book = new NamedArms.Book();
        NamedArm arm = NamedArms.issue(book, "kill:minecraft:zombie", "ember", 1, "a kill", null, 0L, 0, false).get(0);
        // The last flag of lost is false on this first loss, and the next sighting reports the arm
        // OUT.
        NamedArms.lost(book, arm.serial(), "dropped", 1L, false);
        NamedArms.Sight byAnn = new NamedArms.Sight("ember", arm.serial(), ANN, "Ann", true, false, 0);
        assertEquals(NamedArms.Said.OUT, NamedArms.seen(book, List.of(byAnn), 2L, weapon -> false).perSight().get(0).said());

        // Lost again with the flag true, a sighting reports it FOUND.
        NamedArms.lost(book, arm.serial(), "dropped", 3L, true);
        NamedArms.Sight byBob = new NamedArms.Sight("ember", arm.serial(), BOB, "Bob", true, false, 0);
        assertEquals(NamedArms.Said.FOUND, NamedArms.seen(book, List.of(byBob), 4L, weapon -> false).perSight().get(0).said());
    }
}
