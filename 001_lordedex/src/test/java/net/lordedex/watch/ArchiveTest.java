/*
 * Checks the block log's storage layer. Segments writes acts as blocks, each with a header
 * summarising it, keeps a tail file of records, cuts torn writes and names segment files by day
 * and tier so they expire. LogWriter numbers acts and seals a tail left behind into segments, and
 * LogReader scans the segments with a Query. RestorePlan turns rows into one step per changed
 * block. The act helpers fix the nether, y 64 and z = -x, so only a few fields vary.
 */
package net.lordedex.watch;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.lordedex.law.OffenceKind;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The block log: segment blocks and the power tail on disk, the writer's numbering and recovery, restore plans. */
class ArchiveTest {
    /**
     * Two fixed holders; ANN is the one the scans look for.
     */
    private static final UUID ANN = new UUID(1, 1), BOB = new UUID(2, 2);
    private static final String NETHER = "minecraft:the_nether";
    /**
     * NOW is 3,600 seconds into day DAY.
     */
    private static final long DAY = 20_000, NOW = DAY * 86_400 + 3_600;

    @TempDir
    Path dir;

    private static Act act(long seq, long at, int x, UUID holder, OffenceKind kind, String before, String after,
                           int flags, byte[] payload) {
        // Every act is by Bob, over stone, with amount 1 and visit 3; only time, x, holder, kind,
        // states, flags and payload change.
        return new Act(seq, at, NETHER, x, 64, -x, holder, Actor.player(BOB, "Bob"), kind, before, after,
            "minecraft:stone", 1, 3L, flags, payload);
    }

    private static Act act(long seq, int x, String before, String after) {
        // A plain broken block held by ANN at NOW, with no flags and no payload.
        return act(seq, NOW, x, ANN, OffenceKind.BLOCK_BROKEN, before, after, 0, null);
    }

    /** An act's columns, its payload bytes as a list, for comparing. */
    private static List<Object> cols(Act a) {
        // Payloads are compared as text, since a list compares arrays by identity.
        return Arrays.asList(a.seq(), a.at(), a.dimension(), a.x(), a.y(), a.z(), a.holder(), a.actor(), a.kind(),
            a.before(), a.after(), a.what(), a.amount(), a.visit(), a.flags(),
            a.payload() == null ? null : Arrays.toString(a.payload()));
    }

    @Test
    void blocksReadBackAndATornWriteIsCutBeforeTheNextAppend() throws IOException {
        Segments s = new Segments(dir);
        Path file = s.fileFor(NETHER, DAY, Tier.A);
        List<Act> first = List.of(act(1, NOW - 9, -40, ANN, OffenceKind.FIRE_SET, "a", "b", Act.CHARGED, new byte[] {7, 8}),
            act(2, NOW - 3, 40, null, OffenceKind.ITEM_TAKEN, "", "", 0, null));
        s.append(file, NETHER, first, new HashSet<>());

        Segments.Header h = Segments.headers(file).get(0);
        // The null holder of act 2 is left out of holders, so only ANN is listed.
        assertEquals(List.of(2, NOW - 9, NOW - 3, 1L, 2L, Set.of(ANN)),
            List.of(h.count(), h.tMin(), h.tMax(), h.seqMin(), h.seqMax(), h.holders()));
        // Act 1 at x -40, z 40 lies in chunk (-3, 2), since -40 floored by 16 is -3; act 2 at x
        // 40, z -40 lies in (2, -3).
        assertTrue(h.touches(Act.chunkKey(-3, 2)) && h.touches(Act.chunkKey(2, -3)));
        assertEquals(first.stream().map(ArchiveTest::cols).toList(),
            Segments.rows(file, h).stream().map(ArchiveTest::cols).toList());
        // The header alone rules a block out: a holder it lacks, a time range starting after tMax,
        // or a box away from both chunks; a point at act 2's spot may still hold.
        assertFalse(Query.of(Set.of(BOB), 0, NOW).mayHold(h), "another holder");
        assertFalse(Query.of(null, NOW - 2, NOW).mayHold(h), "later than the block");
        assertFalse(Query.of(null, 0, NOW).box(0, 0, 1, 1).mayHold(h), "outside the box");
        assertTrue(Query.of(null, 0, NOW).at(40, 64, -40).mayHold(h));

        List<Act> more = List.of(act(3, 1, "x", "y"));
        byte[] block = Segments.block(NETHER, more);
        // Half a block appended by hand leaves a torn write at the end of the file.
        Files.write(file, Arrays.copyOf(block, block.length / 2), StandardOpenOption.APPEND);
        assertEquals(1, Segments.headers(file).size(), "the torn block is not read");
        // The append must cut the torn half first, so the new block is the second one read and the
        // file ends where the valid data ends.
        s.append(file, NETHER, more, new HashSet<>());
        List<Segments.Header> both = Segments.headers(file);
        assertEquals(2, both.size());
        assertEquals(3L, Segments.rows(file, both.get(1)).get(0).seq());
        assertEquals(Files.size(file), Segments.validLength(file));
    }

    @Test
    void theTailDropsATornFinalRecordAndKeepsWhatCameBefore() throws IOException {
        Segments s = new Segments(dir);
        try (FileChannel ch = s.openTail()) {
            s.appendTail(ch, List.of(act(1, 1, "a", "b")));
            // Two calls write two records, the second holding acts 2 and 3.
            s.appendTail(ch, List.of(act(2, 2, "a", "b"), act(3, 3, "a", "b")));
        }
        assertEquals(3, Segments.readTail(s.tail()).size());
        try (FileChannel ch = FileChannel.open(s.tail(), StandardOpenOption.WRITE)) {
            // Losing the last byte tears the second record, so acts 2 and 3 both go and only act 1
            // stays.
            ch.truncate(ch.size() - 1);
        }
        assertEquals(List.of(1L), Segments.readTail(s.tail()).stream().map(Act::seq).toList());
    }

    @Test
    void theWriterSealsALeftTailAndNeverReusesANumberAcrossRestarts() throws IOException {
        Segments s = new Segments(dir);
        try (FileChannel ch = s.openTail()) {
            // Act 7 left in the tail is what a crash would leave unsealed.
            s.appendTail(ch, List.of(act(7, NOW - 50, 1, ANN, OffenceKind.BLOCK_BROKEN, "a", "b", 0, null)));
        }
        List<String> warned = new ArrayList<>();
        for (int run = 0; run < 2; run++) {
            // The writer warns through the list, reads the time as NOW and gets a day callback
            // that does nothing.
            LogWriter w = new LogWriter(s, (m, e) -> warned.add(m), () -> NOW, day -> {});
            w.start();
            // The offered acts carry seq 0, and the writer assigns their numbers.
            w.offer(act(0, NOW - 10 + run, 2, ANN, OffenceKind.BLOCK_PLACED, "", "c", 0, null));
            w.offer(act(0, NOW, 3, BOB, OffenceKind.BLOCK_PLACED, "", "c", 0, null));
            // Two runs share the folder, as two starts of the server would.
            w.close(10_000);
        }
        assertEquals(List.of(), warned);
        assertFalse(Files.exists(s.tail()));

        LogReader r = new LogReader(s, null, null, List.of(), (m, e) -> warned.add(m), () -> NOW);
        // Only ANN's acts are asked for: one per run plus the sealed act 7.
        List<Act> found = r.scan(Query.of(Set.of(ANN), NOW - 100, NOW));
        r.close();
        List<Long> seqs = found.stream().map(Act::seq).toList();
        assertEquals(3, seqs.size());
        assertEquals(7L, seqs.get(0), "the crash's tail was sealed");
        assertEquals(8L, seqs.get(1), "numbering resumed above the tail");
        // The second run's number is only known to exceed 9, the highest number the first run
        // used.
        assertTrue(seqs.get(2) > 9L, "a restart numbers above everything reserved before");
    }

    @Test
    void segmentsExpireByTheirTiersWindow() {
        long today = LocalDate.parse("2024-01-20").toEpochDay();
        // A C file eight days old has expired and one seven days old has not. A B file is still
        // kept at eight days, and an unknown tier X or a name without the date pattern does not
        // expire here.
        assertTrue(Segments.expired("2024-01-12.C.act", today));
        assertFalse(Segments.expired("2024-01-13.C.act", today));
        assertFalse(Segments.expired("2024-01-12.B.act", today));
        assertFalse(Segments.expired("2023-01-01.X.act", today));
        assertFalse(Segments.expired("notes-2023-01-01.txt", today));

        // CHARGED makes a placed block tier A even with OWN, OWN alone drops a break to C, and a
        // break with no flags is A.
        assertEquals(Tier.A, act(1, NOW, 0, ANN, OffenceKind.BLOCK_PLACED, "", "", Act.CHARGED | Act.OWN, null).tier());
        assertEquals(Tier.C, act(1, NOW, 0, ANN, OffenceKind.BLOCK_BROKEN, "", "", Act.OWN, null).tier());
        assertEquals(Tier.B, act(1, NOW, 0, ANN, OffenceKind.LOOT_OPENED, "", "", 0, null).tier());
        assertEquals(Tier.A, act(1, NOW, 0, ANN, OffenceKind.BLOCK_BROKEN, "", "", 0, null).tier(), "by hand, with weight");
        assertEquals(Tier.B, act(1, NOW, 0, ANN, OffenceKind.BLOCK_USED, "", "", 0, null).tier());
    }

    @Test
    void aRestorePlanPaintsEachChangedBlockBackToItsFirstState() {
        List<Act> rows = List.of(
            act(2, 1, "dirt", "stone"), act(1, 1, "grass", "dirt"),   // out of order
            act(3, 2, "stone", "air"), act(4, 2, "air", "stone"),     // back as it was
            act(5, 3, "a", "b").withAmount(1, Act.OWN),
            act(6, 4, "a", "b"),                                     // already restored
            act(7, 5, "a", ""),
            act(8, NOW, 6, ANN, OffenceKind.BLOCK_MOVED, "a", "b", 0, null),
            act(9, 100, "a", "b"));                                  // outside the box
        int[] box = {0, -1, 0, -1};
        // Only x 1 gives a step. Its rows sorted by seq run grass, dirt, stone, so one step paints
        // stone back to grass and names seqs 1 and 2. The OWN row, the empty after, the move and
        // the restored seq 6 give no step.
        assertEquals(List.of(new RestorePlan.Step(NETHER, 1, 64, -1, "grass", "stone", List.of(1L, 2L))),
            RestorePlan.of(rows, Set.of(6L), box));
        // With no box and the last flag true, the OWN row at x 3 and the row at x 100 also give
        // steps, so the first seqs are 1, 5 and 9.
        assertEquals(List.of(1L, 5L, 9L), RestorePlan.of(rows, Set.of(6L), null, true).stream()
            .map(step -> step.seqs().get(0)).toList());
    }
}
