/*
 * Keeps, in memory and on disk, when each player last rolled each drift box and how far each
 * player's renewal allowance is spent. The file is a 16-byte header followed by fixed-size ROLL
 * and SPENT records. open reads it, cuts off a torn tail, prunes old entries and hands a snapshot
 * to a daemon writer thread, which first rewrites the file from that snapshot and then appends
 * queued rows in batches. rolled and spent change memory at once and queue a row, so reads never
 * wait on disk; close queues STOP and waits for the writer.
 */
package net.lordedex.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/** Persists first encounters and renewal allowance. */
public final class DriftBook implements AutoCloseable {

    static final String FILE_NAME = "polis-drift.dat";
    /**
     * read rejects any file whose first two ints are not MAGIC and VERSION.
     */
    private static final int MAGIC = 0x504F4C44;
    private static final int VERSION = 1;
    private static final byte ROLL = 1;
    private static final byte SPENT = 2;
    /**
     * Four bytes of magic, four of version and eight of since.
     */
    private static final long HEADER_BYTES = 16L;
    /**
     * An empty array used only as the writer's stop mark; List.remove finds it by identity, since
     * arrays compare that way.
     */
    private static final long[] STOP = new long[0];

    private final Path file;
    private final DriftTable rolls;
    private final Map<UUID, Long> spent = new HashMap<>();
    /**
     * Origin written in the header; DriftRule counts a missing roll as due from here.
     */
    private final long since;
    private final BlockingQueue<long[]> queue = new LinkedBlockingQueue<>();
    private final BiConsumer<String, Throwable> log;
    private final Thread writer;

    private List<long[]> snapshot;
    /**
     * Byte length of the file known to end on a whole record; once the writer starts, only that
     * thread reads or moves it.
     */
    private long end;
        /**
         * Set by close so the writer also stops on finding the queue empty.
         */
        private volatile boolean closing;

    private DriftBook(Path file, DriftTable rolls, long since,
            BiConsumer<String, Throwable> log) {
        this.file = file;
        this.rolls = rolls;
        this.since = since;
        this.log = log;
        this.writer = new Thread(this::write, "Polis drift book");
        this.writer.setDaemon(true);
    }

    /** Opens the book, reads what the file holds and starts its writer. */
    public static DriftBook open(Path dir, long at, long period,
            BiConsumer<String, Throwable> log) {
        Path file = dir.resolve(FILE_NAME);
        DriftTable rolls = new DriftTable(period);
        Map<UUID, Long> spent = new HashMap<>();
        long since = at;
        long end = 0;
        if (Files.exists(file)) {
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(Files.newInputStream(file)))) {
                long[] span = new long[1];
                // span[0] receives the length read cleanly, which becomes end.
                since = read(in, rolls, spent, at, span);
                end = span[0];
            } catch (IOException | IllegalStateException unreadable) {
                log.accept("Polis: the drift book could not be read and starts empty; "
                        + "the old file is kept as " + FILE_NAME + ".bad", unreadable);
                try {
                    Files.move(file, dir.resolve(FILE_NAME + ".bad"),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ignored) {
                    // The fresh book will append from offset zero.
                }
                // An unreadable file leaves nothing half loaded: table, allowance, origin and end
                // all restart.
                rolls = new DriftTable(period);
                spent.clear();
                since = at;
                end = 0;
            }
        }
        if (end > 0) {
            try {
                // Drops bytes past the last whole record so appends follow clean data; if this
                // fails, append truncates to end before it writes.
                cut(file, end);
            } catch (IOException failed) {
                log.accept("Polis: the drift book's torn end could not be cut off; "
                        + "the writer tries again", failed);
            }
        }
        // Pruning precedes the snapshot, so compaction writes only what the table keeps.
        rolls.prune(at);
        DriftBook book = new DriftBook(file, rolls, since, log);
        book.end = end;
        spent.forEach((who, until) -> {
            // Allowance entries ending at or before one week before at are left out of memory and
            // of the rewrite.
            if (until > at - DriftRule.WEEK_MILLIS) {
                book.spent.put(who, until);
            }
        });
        List<long[]> rows = new ArrayList<>(rolls.size() + book.spent.size());
        // Rows mirror the record layout: kind, two longs per UUID, then a time, so ROLL rows hold
        // six values and SPENT rows four.
        rolls.forEach((bh, bl, wh, wl, when) ->
                rows.add(new long[]{ROLL, bh, bl, wh, wl, when}));
        book.spent.forEach((who, until) -> rows.add(new long[]{SPENT,
                who.getMostSignificantBits(), who.getLeastSignificantBits(), until}));
        book.snapshot = rows;
        // Started only after snapshot and end are set, so the writer thread sees both.
        book.writer.start();
        return book;
    }

    /** Returns the book's origin; end[0] gets the length of the cleanly read part. */
    static long read(DataInputStream in, DriftTable rolls, Map<UUID, Long> spent,
            long at, long[] end) throws IOException {
        if (in.readInt() != MAGIC || in.readInt() != VERSION) {
            throw new IllegalStateException("not a drift book");
        }
        long since = in.readLong();
        // end grows only after a record is wholly read, by 41 bytes for ROLL and 25 for SPENT; a
        // header, two rolls and one spend give 16 + 82 + 25 = 123.
        end[0] = HEADER_BYTES;
        try {
            for (;;) {
                int kind = in.read();
                if (kind < 0) {
                    return since;
                }
                if (kind == ROLL) {
                    long bh = in.readLong();
                    long bl = in.readLong();
                    long wh = in.readLong();
                    long wl = in.readLong();
                    rolls.put(bh, bl, wh, wl, in.readLong(), at);
                    end[0] += 1 + 40;
                } else if (kind == SPENT) {
                    UUID who = new UUID(in.readLong(), in.readLong());
                    // Several SPENT records for one player keep the largest until.
                    spent.merge(who, in.readLong(), Math::max);
                    end[0] += 1 + 24;
                } else {
                    // An unknown kind byte ends reading there; end excludes it, so open cuts it
                    // and everything after it.
                    return since;
                }
            }
        } catch (EOFException torn) {
            return since;
        }
    }

    public long since() {
        return since;
    }

    public Long rolledAt(UUID box, UUID who) {
        long at = rolls.get(box, who);
        // Long.MIN_VALUE is treated as absent and mapped to null, which DriftRule reads as never
        // rolled.
        return at == Long.MIN_VALUE ? null : at;
    }

    public void rolled(UUID box, UUID who, long effectiveNow, long at) {
        // Memory is updated first so the next reach sees the roll at once; the writer thread puts
        // it on disk later, and only effectiveNow is stored there.
        rolls.put(box, who, effectiveNow, at);
        queue.offer(new long[]{ROLL, box.getMostSignificantBits(), box.getLeastSignificantBits(),
                who.getMostSignificantBits(), who.getLeastSignificantBits(), effectiveNow});
    }

    public long spentUntil(UUID who) {
        Long until = spent.get(who);
        return until == null ? 0 : until;
    }

    public void spent(UUID who, long until) {
        // Replaces the entry outright; only reading a file merges by maximum.
        spent.put(who, until);
        queue.offer(new long[]{SPENT, who.getMostSignificantBits(), who.getLeastSignificantBits(), until});
    }

    public int size() {
        return rolls.size();
    }

    @Override
    public void close() {
        // closing is set before STOP is queued; the join waits at most ten seconds and the thread
        // is a daemon, so rows still queued when the wait ends may never reach the file.
        closing = true;
        queue.offer(STOP);
        try {
            writer.join(10_000);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void write() {
        // Takes the snapshot once and clears the field; compaction then replaces whatever the file
        // held with these rows.
        List<long[]> rows = snapshot;
        snapshot = null;
        try {
            compact(rows);
        } catch (IOException failed) {
            // If compaction fails, end stays at what open found and later batches append to the
            // old file.
            log.accept("Polis: the drift book could not be rewritten; "
                    + "rows are kept in memory and appended", failed);
        }
        List<long[]> batch = new ArrayList<>();
        boolean stop = false;
        while (!stop) {
            try {
                // The one-second poll lets the closing check run even while nothing arrives.
                long[] first = queue.poll(1, TimeUnit.SECONDS);
                if (first != null) {
                    batch.add(first);
                    queue.drainTo(batch);
                }
            } catch (InterruptedException interrupted) {
                // An interrupt still writes what is already queued, then stops.
                queue.drainTo(batch);
                stop = true;
            }
            // Rows taken in the same batch as STOP are still appended before the loop ends.
            stop |= batch.remove(STOP) || closing && queue.isEmpty();
            if (!batch.isEmpty()) {
                try {
                    append(batch);
                } catch (IOException failed) {
                    // The batch is cleared after a failure too; its rows stay in memory only, and
                    // end keeps its old value so the next append truncates back to it.
                    log.accept("Polis: the drift book could not be appended to", failed);
                }
                batch.clear();
            }
        }
    }

    private void compact(List<long[]> rows) throws IOException {
        // Writes a sibling temp file and moves it over the book, atomically where the file system
        // supports it.
        Path temp = file.resolveSibling(FILE_NAME + ".tmp");
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(Files.newOutputStream(temp)))) {
            header(out);
            for (long[] row : rows) {
                record(out, row);
            }
        }
        // Measure before the move so later appends start at the written length.
        long written = Files.size(temp);
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException notHere) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
        end = written;
    }

    private void append(List<long[]> rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // With no known good length, or no file, a header goes first and writing starts at
            // offset zero.
            if (end == 0 || !Files.exists(file)) {
                end = 0;
                header(out);
            }
            for (long[] row : rows) {
                record(out, row);
            }
        }
        try (FileChannel channel = FileChannel.open(file,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            // Anything past end, such as a torn earlier write, is cut before appending.
            if (channel.size() != end) {
                channel.truncate(end);
            }
            ByteBuffer buffer = ByteBuffer.wrap(bytes.toByteArray());
            long at = end;
            // Positional writes may be partial, so the loop runs until the buffer is drained.
            while (buffer.hasRemaining()) {
                at += channel.write(buffer, at);
            }
            // end moves only after the bytes are forced to the device; if any step throws, end
            // keeps its old value.
            channel.force(false);
            end = at;
        }
    }

    /**
     * since goes into every new header, so the origin survives compaction.
     */
    private void header(DataOutputStream out) throws IOException {
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        out.writeLong(since);
    }

    private static void cut(Path file, long length) throws IOException {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
            // Only shrinks; a file already at or under length is left alone.
            if (channel.size() > length) {
                channel.truncate(length);
            }
        }
    }

    private static void record(DataOutputStream out, long[] row) throws IOException {
        // The kind takes one byte and every following value eight, which is where read's 41 and 25
        // come from.
        out.writeByte((int) row[0]);
        for (int i = 1; i < row.length; i++) {
            out.writeLong(row[i]);
        }
    }

    /** Reads a whole book file. */
    static long readFile(Path file, DriftTable rolls, Map<UUID, Long> spent,
            long now) throws IOException {
        // Reads a file the same way open does, but the clean length is discarded and nothing is
        // cut or moved.
        try (InputStream raw = Files.newInputStream(file);
                DataInputStream in = new DataInputStream(new BufferedInputStream(raw))) {
            return read(in, rolls, spent, now, new long[1]);
        }
    }
}
