package net.lordedex.watch;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;
import java.util.stream.Stream;

import net.lordedex.law.OffenceKind;

/**
 * The single consumer that turns acts into files.
 *
 * <p>Capture ({@link #offer}) only compares and enqueues: nothing is read from
 * or written to disk there, and on a full queue the act is counted instead of
 * kept. This thread, and only this thread, assigns sequence numbers: every
 * offered act is numbered before it touches the tail. Batches are appended to
 * a tail file; each pass forces the tail to disk now and then and seals the
 * unsealed rows into segments when enough have gathered, enough time has
 * passed, the day has changed, or the writer is closing.</p>
 *
 * <p>Failures on disk are reported as warnings and never reach the caller.</p>
 */
public final class LogWriter {

    /** The queue's room; past it offered acts are dropped and counted. */
    static final int QUEUE_MAX = 1_000_000;
    /** Unsealed rows that force a seal, and rows per appended segment block. */
    static final int BLOCK_ROWS = 16384;

    /** Seal at the latest this long after the last seal. */
    private static final long SEAL_SECONDS = 300;
    /** How often the tail is forced to disk. */
    private static final long FORCE_SECONDS = 10;

    /** How many sequence numbers one durable reserve mark covers. */
    private static final long RESERVE = 1_048_576;

    /** The sentinel that wakes the drain loop out of idle (and stays unwritten). */
    private static final Act WAKE = new Act(0, 0, "", 0, 0, 0, null, Actor.server(),
            OffenceKind.NOT_RECORDED, "", "", "", 1, 0, 0, null);

    private final Segments segments;
    private final BiConsumer<String, Throwable> warn;
    private final LongSupplier clock;
    /** Called with each new archive day. */
    private final LongConsumer daily;

    private final LinkedBlockingQueue<Act> queue = new LinkedBlockingQueue<>();
    /**
     * Seqs the writer thread still has to add to the restore list. Callers
     * only enqueue here; the writing happens in {@link #pass}.
     */
    private final LinkedBlockingQueue<Long> restored = new LinkedBlockingQueue<>();
    private final Map<Drop, AtomicInteger> dropped = new ConcurrentHashMap<>();

    // Every count is bumped before the item becomes visible, so the answer
    // "offered N, numbered M" can lag but can never read as a loss.
    private final AtomicLong offeredRows = new AtomicLong();
    private final AtomicLong offeredRestores = new AtomicLong();
    private volatile long numberedRows;
    private volatile long writtenRestores;

    /** Acts on the tail, not yet sealed into a segment, in seq order. */
    private final List<Act> unsealed = new ArrayList<>();
    /** Archive files already checked this run, handed to every append. */
    private final Set<Path> checked = new HashSet<>();

    private final Thread thread;
    private volatile boolean closing;
    /** Recovery has run — before this the archive's frontier is unknown. */
    private volatile boolean recovered;

    // Writer-thread state.
    private long next;
    private long reserved;
    private long sealedUpTo;
    private long lastSeal;
    private long lastForce;
    private long sealedDay;
    private long purgedDay = Long.MIN_VALUE;
    private FileChannel tail;

    LogWriter(Segments segments, BiConsumer<String, Throwable> warn, LongSupplier clock,
            LongConsumer daily) {
        this.segments = segments;
        this.warn = warn;
        this.clock = clock;
        this.daily = daily;
        this.thread = new Thread(this::run, "polis-log-writer");
        this.thread.setDaemon(true);
    }

    void start() {
        thread.start();
    }

    /** Hands an act to the single writer thread; never blocks. */
    public void offer(Act act) {
        // After close starts, offers are ignored outright: they are neither queued nor counted as
        // drops.
        if (closing) return;
        // The size check and the add are separate steps, so concurrent callers can leave the queue
        // slightly past QUEUE_MAX. Only drops are keyed by dimension and holder; the act itself is
        // discarded.
        if (queue.size() >= QUEUE_MAX) {
            dropped.computeIfAbsent(new Drop(act.dimension(), act.holder()),
                    key -> new AtomicInteger()).incrementAndGet();
            return;
        }
        offeredRows.incrementAndGet();
        queue.add(act);
    }

    /**
     * Marks seen-acts as restored. From any thread, never blocks and never
     * touches the disk.
     */
    public void restored(List<Long> seqs) {
        offeredRestores.addAndGet(seqs.size());
        restored.addAll(seqs);
    }

    /** Everything offered has been numbered and every mark written. */
    boolean settled() {
        // Until recovery has run, nothing counts as settled, even with both counters equal.
        return recovered && numberedRows == offeredRows.get()
                && writtenRestores == offeredRestores.get();
    }

    /** A copy of the acts on the tail that are not yet sealed. */
    synchronized List<Act> unsealed() {
        // The lock guards unsealed, which the writer thread changes under the same monitor.
        return new ArrayList<>(unsealed);
    }

    /** Acts held in memory: the unsealed ones plus those still queued. */
    public int held() {
        synchronized (this) {
            return unsealed.size() + queue.size();
        }
    }

    /** Recovery has run. */
    boolean recovered() {
        return recovered;
    }

    public void close(long waitMillis) {
        closing = true;
        // WAKE ends the one-second poll at once instead of letting close wait for it; take() never
        // numbers it.
        queue.add(WAKE);
        try {
            // The thread is a daemon, so if it outlives the wait the JVM can still exit, and the
            // tail may be left unsealed.
            thread.join(waitMillis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    // --- the lane -------------------------------------------------------

    private void run() {
        try {
            recover();
        } catch (IOException | RuntimeException failed) {
            warn.accept("Could not recover the archive's tail", failed);
        }
        // Set even after a failed recovery, so settled() can still become true and offers are
        // still drained.
        recovered = true;
        while (!closing) {
            try {
                // The timed poll is the heartbeat: with nothing to write, a
                // pass still runs once a second.
                Act first = queue.poll(1, TimeUnit.SECONDS);
                if (first != null) {
                    List<Act> batch = new ArrayList<>();
                    batch.add(first);
                    queue.drainTo(batch);
                    take(batch);
                }
                // A pass runs on every loop iteration, whether or not a batch arrived.
                pass(false);
            } catch (InterruptedException stop) {
                // Interruption leaves the loop but still falls through to the final drain, seal
                // and close below.
                break;
            } catch (RuntimeException failed) {
                warn.accept("The archive's writer stumbled", failed);
            }
        }
        // On shutdown, number and append what is still queued, then seal
        // everything and close the tail.
        List<Act> rest = new ArrayList<>();
        queue.drainTo(rest);
        take(rest);
        pass(true);
        closeTail();
    }

    /**
     * Numbers a batch, adds a row for every coalesced drop, and appends it
     * all to the tail.
     */
    private void take(List<Act> batch) {
        List<Act> numbered = new ArrayList<>(batch.size());
        int accepted = 0;
        for (Act act : batch) {
            // WAKE is skipped here, so it never takes a seq and is never counted.
            if (act != WAKE) {
                numbered.add(act.withSeq(next++));
                accepted++;
            }
        }
        // Drop rows are numbered after the batch's own acts. They are not in accepted, so
        // numberedRows keeps matching offeredRows, which counts only offered acts.
        long now = clock.getAsLong();
        // Coalesced drops become one NOT_RECORDED row per dimension and
        // holder, carrying the dropped count.
        for (var hole : dropped.entrySet()) {
            int count = hole.getValue().getAndSet(0);
            if (count > 0) {
                numbered.add(new Act(next++, now,
                        hole.getKey().dimension(), 0, 0, 0, hole.getKey().holder(),
                        Actor.server(), OffenceKind.NOT_RECORDED,
                        "", "", "", count, 0, 0, null));
            }
        }
        // Nothing to append: the tail is not opened and no reserve is taken.
        if (numbered.isEmpty()) return;
        // Unsealed BEFORE numberedRows advances — the settled/checkpoint
        // invariant depends on this order.
        synchronized (this) {
            unsealed.addAll(numbered);
        }
        // Only this thread writes numberedRows, so += on the volatile is enough; readers see it
        // through settled().
        numberedRows += accepted;
        try {
            // The reserve mark is made durable before any new seq reaches the tail, so a crash
            // never leaves a seq on disk above the checkpoint's reserve.
            reserve();
            if (tail == null) tail = segments.openTail();
            segments.appendTail(tail, numbered);
        } catch (IOException failed) {
            warn.accept("Could not write the archive's tail", failed);
        }
    }

    /**
     * One pass of the writer thread: writes the pending restore marks, forces
     * the tail now and then, decides whether to seal, and purges once a day.
     * {@code everything} (close time) forces the seal.
     */
    private void pass(boolean everything) {
        long now = clock.getAsLong();
        // The clock counts seconds, and days count from its zero: now = 172,800 gives day 2.
        // floorDiv keeps times before zero on the earlier day.
        long today = Math.floorDiv(now, 86_400L);
        List<Long> undone = new ArrayList<>();
        restored.drainTo(undone);
        try {
            segments.appendRestored(undone);
            writtenRestores += undone.size();
        } catch (IOException failed) {
            // The marks are put back and writtenRestores is not advanced, so settled() stays false
            // until a later pass writes them. They may come back in a different order.
            restored.addAll(undone);
            warn.accept("Could not write the restore list", failed);
        }
        // Forcing is throttled to once per FORCE_SECONDS, not once per batch.
        if (tail != null && now - lastForce >= FORCE_SECONDS) {
            lastForce = now;
            try {
                tail.force(false);
            } catch (IOException failed) {
                warn.accept("Could not force the archive's tail", failed);
            }
        }
        int waiting;
        synchronized (this) {
            waiting = unsealed.size();
        }
        // Any one trigger is enough: close, a full block, SEAL_SECONDS since the last seal, or a
        // new day.
        if (waiting > 0 && (everything || waiting >= BLOCK_ROWS
                || now - lastSeal >= SEAL_SECONDS || today != sealedDay)) {
            seal();
            lastSeal = now;
            sealedDay = today;
        }
        // purgedDay starts at Long.MIN_VALUE, so the first pass always purges and reports the day.
        if (today != purgedDay) {
            purgedDay = today;
            segments.purge(today);
            daily.accept(today);
        }
    }

    /**
     * Writes the unsealed rows out as segments, then checkpoints and removes
     * the tail — in that order, so recovery can redo an interrupted seal.
     */
    private void seal() {
        List<Act> rows;
        synchronized (this) {
            // Only the writer thread adds rows, so this snapshot is the head of unsealed for the
            // whole seal.
            rows = new ArrayList<>(unsealed);
        }
        if (rows.isEmpty()) return;
        try {
            write(rows);
            long top = rows.get(rows.size() - 1).seq();
            sealedUpTo = Math.max(sealedUpTo, top);
            // The checkpoint goes after the segments and before the tail's removal. A crash before
            // it lets recovery re-seal the tail rows above the old mark; a crash after it makes
            // recovery skip them.
            segments.writeState(new Segments.State(reserved, sealedUpTo));
            closeTail();
            // The channel is closed first, so the file is deleted while no handle is open on it.
            Files.deleteIfExists(segments.tail());
            // Drop only the rows just sealed.
            synchronized (this) {
                // Only the snapshot's length is removed from the head; min() keeps the range valid
                // if the list is shorter.
                unsealed.subList(0, Math.min(rows.size(), unsealed.size())).clear();
            }
            List<Act> left;
            synchronized (this) {
                left = new ArrayList<>(unsealed);
            }
            if (!left.isEmpty()) {
                // Rows still unsealed go to a fresh tail.
                tail = segments.openTail();
                segments.appendTail(tail, left);
            }
        } catch (IOException failed) {
            warn.accept("Could not seal the archive", failed);
        }
    }

    /** Folds, groups by (dimension, day, tier), appends each group in blocks. */
    private void write(List<Act> rows) throws IOException {
        Map<String, List<Act>> groups = new LinkedHashMap<>();
        Map<String, Path> files = new LinkedHashMap<>();
        Map<String, String> worlds = new LinkedHashMap<>();
        for (Act act : Folding.fold(rows)) {
            Tier tier = act.tier();
            // Newlines separate the parts, so different dimension, day and tier triples cannot
            // build the same key.
            String key = act.dimension() + '\n' + act.day() + '\n' + tier.name();
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(act);
            files.computeIfAbsent(key,
                    k -> segments.fileFor(act.dimension(), act.day(), tier));
            worlds.putIfAbsent(key, act.dimension());
        }
        for (var group : groups.entrySet()) {
            List<Act> sorted = new ArrayList<>(group.getValue());
            // Within a group, rows are ordered by holder text (a null holder sorts as "null"),
            // then by chunk, then by seq.
            sorted.sort(Comparator.comparing((Act act) -> String.valueOf(act.holder()))
                    .thenComparingLong(Act::chunk).thenComparingLong(Act::seq));
            // A group is cut into blocks of BLOCK_ROWS: 40,000 rows go out as 16,384 + 16,384 +
            // 7,232.
            for (int from = 0; from < sorted.size(); from += BLOCK_ROWS) {
                List<Act> block = sorted.subList(from, Math.min(sorted.size(), from + BLOCK_ROWS));
                // The same checked set is passed to every append, so each archive file is checked
                // at most once per run.
                segments.append(files.get(group.getKey()), worlds.get(group.getKey()),
                        block, checked);
            }
        }
    }

    // --- recovery ---------------------------------------------------------

    /**
     * Runs once before the lane accepts work: reserves numbers with one
     * durable mark, seals what the tail holds past the checkpoint, and removes
     * the tail.
     */
    private void recover() throws IOException {
        Segments.State state = segments.readState();
        reserved = state.reserved();
        sealedUpTo = state.sealed();
        List<Act> left = Segments.readTail(segments.tail());
        // A reserve of 0 means no checkpoint was read.
        if (reserved == 0) {
            // A missing checkpoint must never mean "restart at 1": start
            // above every seq found in the segments and the tail.
            reserved = Math.max(highestSealed(), highestOf(left)) + 1;
        }
        next = reserved;
        // Here next equals reserved, so this always writes a fresh mark before any act is
        // numbered.
        reserve();
        // Only acts past the sealed mark still need sealing.
        List<Act> unsealedLeft = new ArrayList<>();
        for (Act act : left) {
            // Rows at or below sealedUpTo were sealed before the crash and are skipped, so they
            // are not written twice.
            if (act.seq() > sealedUpTo) unsealedLeft.add(act);
        }
        if (!unsealedLeft.isEmpty()) {
            write(unsealedLeft);
            sealedUpTo = Math.max(sealedUpTo, highestOf(unsealedLeft));
        }
        // Written even when nothing was sealed, so the new reserve is on disk before the tail
        // goes.
        segments.writeState(new Segments.State(reserved, sealedUpTo));
        Files.deleteIfExists(segments.tail());
        long now = clock.getAsLong();
        // Timers start at recovery, so the first time-based seal comes SEAL_SECONDS after startup.
        lastSeal = now;
        lastForce = now;
        sealedDay = Math.floorDiv(now, 86_400L);
    }

    /**
     * Writes a new reserve mark once the next number comes within half a
     * reserve of the current one.
     */
    private void reserve() throws IOException {
        // With reserved = 1,048,576, nothing is written until next reaches 524,288; then the mark
        // moves to next + 1,048,576.
        if (next + RESERVE / 2 < reserved) return;
        reserved = next + RESERVE;
        segments.writeState(new Segments.State(reserved, sealedUpTo));
    }

    /** The highest seq named in any segment header on disk. */
    private long highestSealed() {
        // An empty archive yields 0, so with no tail numbering starts at 1.
        long top = 0;
        for (Path world : segments.worlds()) {
            try (Stream<Path> files = Files.list(world)) {
                for (Path file : files.toList()) {
                    for (Segments.Header header : Segments.headers(file)) {
                        top = Math.max(top, header.seqMax());
                    }
                }
            } catch (IOException skip) {
                // An unreadable directory is skipped.
            }
        }
        return top;
    }

    private static long highestOf(List<Act> rows) {
        long top = 0;
        for (Act act : rows) top = Math.max(top, act.seq());
        return top;
    }

    private void closeTail() {
        // Safe to call with no tail open; seal and shutdown both call it.
        if (tail == null) return;
        try {
            tail.force(false);
            tail.close();
        } catch (IOException failed) {
            warn.accept("Could not close the archive's tail", failed);
        }
        // Cleared even after a failed close, so the next append opens a fresh tail.
        tail = null;
    }

    private record Drop(String dimension, UUID holder) {
    }
}
