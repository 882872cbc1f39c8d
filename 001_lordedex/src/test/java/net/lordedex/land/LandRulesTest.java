/*
 * Checks the land rules as plain static calls on hand-built titles: tolls changed mid-journey,
 * when a chunk falls derelict and becomes takeable, the chunk line, enclosed pockets, parcel
 * grouping and ring tracing. The title helper builds an overworld chunk with a given holder and
 * parcel name, which is all the setup most checks need.
 */
package net.lordedex.land;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Tolls, tenure, the chunk line, enclosures, parcels and their outlines. */
class LandRulesTest {
    private static final UUID ANN = new UUID(1, 1), BOB = new UUID(2, 2);

    private static Title title(UUID owner, int x, int z, String parcel) {
        Title t = new Title("minecraft:overworld", x, z, owner, "n", 0L);
        t.parcel(parcel);
        return t;
    }

    @Test
    void aTollChangedMidJourneyChargesTheLowerOfOldAndNew() {
        Title way = title(ANN, 0, 0, "");
        way.way(true);
        // Each retoll records the toll and the time it was set: 5 from 100, then 9 from 200.
        way.retoll(5, 100L);
        way.retoll(9, 200L);
        assertEquals(9, Ways.tollOf(way));
        // A journey begun at 150, while 5 was in force, pays the lower of 5 and the current 9.
        assertEquals(5, Tenure.fareFor(way, 9, 150L), "raised after the journey began");
        assertEquals(9, Tenure.fareFor(way, 9, 250L), "journey began after the raise");
        way.retoll(2, 300L);
        assertEquals(2, Tenure.fareFor(way, 2, 250L), "lowered: the new toll is the lower");
        way.retoll(2, 400L);
        assertEquals(300L, way.tollSince(), "setting the same toll is no change");
        // A negative toll charges nothing.
        assertEquals(0, Tenure.fareFor(way, -3, 0L));

        way.way(false);
        assertEquals(0, Ways.tollOf(way), "only a way charges a toll");
        // maxToll(0) gives 64, not zero, and maxToll(3) gives 192.
        assertEquals(64, Ways.maxToll(0));
        assertEquals(192, Ways.maxToll(3));
    }

    @Test
    void derelictChunksAreTakeableOnlyUnpledgedAndPastTheirTime() {
        long hour = 3_600_000L;
        // As the messages name the cases, a debt of 10 under a threshold of 20 never falls, and
        // neither does a zero third argument.
        assertFalse(Tenure.fallsDerelict(10, 20, 1L, 999, 10 * hour, 60, hour), "debt below threshold");
        assertFalse(Tenure.fallsDerelict(30, 20, 0L, 999, 10 * hour, 60, hour), "no arrears recorded");
        assertTrue(Tenure.fallsDerelict(30, 20, 1L, 60, 2L, 60, hour), "online long enough");
        assertTrue(Tenure.fallsDerelict(30, 20, 1L, 0, 1L + hour, 60, hour), "arrears reached the cap");
        // One short of 60 on the fourth argument, with the fifth at an hour rather than 1 plus an
        // hour, and the chunk does not fall.
        assertFalse(Tenure.fallsDerelict(30, 20, 1L, 59, hour, 60, hour));

        Title t = title(ANN, 0, 0, "");
        t.seizableAt(500L);
        assertFalse(Tenure.takeable(t, 600L), "not derelict");
        // takeable needs a derelict time set, the time at or past seizableAt (500 passes, 499
        // fails) and no pledge.
        t.derelictAt(100L);
        assertFalse(Tenure.takeable(t, 499L));
        assertTrue(Tenure.takeable(t, 500L));
        t.pledgedTo("bank");
        assertFalse(Tenure.takeable(t, 600L), "a pledged chunk is not taken");
    }

    @Test
    void chunkLineStepsOneEdgeAtATimeToTheTargetTiesOnX() {
        for (int tx = -3; tx <= 3; tx++) {
            for (int tz = -3; tz <= 3; tz++) {
                // For every target in the 7 by 7 square around the origin, the line leaves out the
                // start, has one step per unit of Manhattan distance and ends on the target; for
                // 0, 0 it is empty.
                List<int[]> line = ChunkLine.between(0, 0, tx, tz);
                assertEquals(Math.abs(tx) + Math.abs(tz), line.size());
                int x = 0, z = 0;
                for (int[] c : line) {
                    assertEquals(1, Math.abs(c[0] - x) + Math.abs(c[1] - z), "edge-adjacent step");
                    x = c[0];
                    z = c[1];
                }
                assertEquals(List.of(tx, tz), List.of(x, z));
            }
        }
        // From 4, 4 to 3, 3 the tie goes to x first: 3, 4 and then 3, 3.
        List<int[]> diag = ChunkLine.between(4, 4, 3, 3);
        assertArrayEquals(new int[] {3, 4}, diag.get(0));
        assertArrayEquals(new int[] {3, 3}, diag.get(1));
    }

    @Test
    void aWalledPocketIsEnclosedAndItsCorridorCrossesTheThinnestWall() {
        // A wall three chunks thick around (0,0), but east only (1,0) stands between the pocket and open land.
        Enclosure.Ground ground = (x, z) -> {
            // Ring is the Chebyshev distance from 0, 0. Rings 1 to 3 are wall except where the gap
            // cuts x 2 and 3 on z 0.
            int ring = Math.max(Math.abs(x), Math.abs(z));
            boolean gap = z == 0 && (x == 2 || x == 3);
            return ring == 0 || ring > 3 || gap;
        };
        Enclosure.Pocket pocket = Enclosure.around(ground, List.of(new int[] {0, 0}));
        assertTrue(pocket.enclosed());
        // The corridor to open land is the single cell 1, 0, the thinnest crossing.
        assertEquals(1, pocket.corridor().size());
        assertArrayEquals(new int[] {1, 0}, pocket.corridor().get(0));
        assertEquals(4, pocket.wall().size());

        // Making 1, 0 standable joins the pocket to the gap, so it is no longer enclosed.
        Enclosure.Ground breached = (x, z) -> ground.standable(x, z) || (x == 1 && z == 0);
        assertFalse(Enclosure.around(breached, List.of(new int[] {0, 0})).enclosed());
        // With no seed chunks there is no pocket to enclose.
        assertFalse(Enclosure.around(ground, List.of()).enclosed());
    }

    @Test
    void parcelsGroupNamedChunksWholeAndUnnamedByEdgeAdjacency() {
        List<Title> ground = new ArrayList<>(List.of(
            title(ANN, 0, 0, "Farm"), title(ANN, 10, 10, "Farm"),
            title(ANN, 5, 5, ""), title(ANN, 5, 6, ""), title(ANN, 7, 7, ""), title(ANN, 8, 8, ""),
            title(BOB, 5, 7, ""), title(null, 6, 6, "")));
        Set<Set<String>> found = new HashSet<>();
        for (Parcels.Parcel p : Parcels.of(ground)) found.add(new HashSet<>(p.keys()));
        String d = "minecraft:overworld;";
        // Named chunks group whole by name however far apart they lie. Unnamed 5, 5 and 5, 6 share
        // an edge, while 7, 7 and 8, 8 touch only at a corner and stand alone. Bob's 5, 7 is its
        // own parcel, and the unheld 6, 6 falls in none. Keys are dimension;x;z.
        assertEquals(Set.of(
            Set.of(d + "0;0", d + "10;10"),
            Set.of(d + "5;5", d + "5;6"),
            Set.of(d + "7;7"), Set.of(d + "8;8"),
            Set.of(d + "5;7")), found);
    }

    @Test
    void chunksTouchingOnlyAtACornerAreRingedApart() {
        // Corner-touching chunks give two separate rings of four points each, neither a hole.
        List<Contour.Ring> rings = Contour.trace(Set.of(Contour.key(0, 0), Contour.key(1, 1)));
        assertEquals(2, rings.size());
        for (Contour.Ring ring : rings) {
            assertEquals(4, ring.points().size());
            assertFalse(ring.hole());
        }
    }
}
