package net.lordedex.server;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Makes the registry reach the disk without the server's main thread holding still to wait for it.
 *
 * <p>Each write goes to the scratch file, is forced to disk, and then replaces the file, whose
 * previous copy is moved to the backup. A failed write is set aside beside the scratch file under
 * a fresh name instead of being thrown away.
 *
 * <p>Writes are latest-wins: one thread writes, and while it is busy a newer image waits in
 * its place and any older waiting one is overtaken. Anyone who needs the disk to have caught
 * up waits for it with {@link #await()} or {@link #close()}.
 */
public final class SaveWriter implements AutoCloseable {

    /** Where a failure is reported: the sentence, where the bytes were at, and why. */
    public interface Complaint {
        void failed(String sentence, Path where, Throwable cause);
    }

    private final Path file;
    private final Path scratch;
    private final Path backup;
    private final int keptFailed;
    private final Complaint complaint;
    private final AtomicReference<byte[]> waiting = new AtomicReference<>();
    /**
     * The executor has one thread, so tasks run strictly in the order they were submitted.
     */
    private final ExecutorService thread = Executors.newSingleThreadExecutor(work -> {
        Thread writer = new Thread(work, "polis-save");
        // A daemon thread does not hold the JVM open. A waiting image reaches disk only if await
        // or close runs first.
        writer.setDaemon(true);
        return writer;
    });

    public SaveWriter(Path file, Path scratch, Path backup, int keptFailed, Complaint complaint) {
        this.file = file;
        this.scratch = scratch;
        this.backup = backup;
        this.keptFailed = keptFailed;
        this.complaint = complaint;
    }

    /** Queue the registry's latest bytes for the disk; a newer image always takes the place of an older one. */
    public void write(byte[] image) {
        // While the old value is non-null, a drain is queued that has not taken it yet. That drain
        // will pick up this newer image, so a second task is not needed.
        if (waiting.getAndSet(image) != null) return; // the writer already has one coming
        try {
            thread.execute(this::drain);
        } catch (RejectedExecutionException closed) { // a late save after close: write right here
            // Once shut down, the write runs on the caller's thread and blocks it.
            drain();
        }
    }

    /** Hold still until everything handed over so far is on the disk. */
    public void await() {
        try {
            // With one FIFO thread, this empty task finishes only after every earlier drain has.
            thread.submit(() -> { }).get();
        } catch (RejectedExecutionException closed) {
            // already shut down: nothing is left queued
        } catch (ExecutionException cannot) {
            complaint.failed("Waiting for the Polis registry to be written failed at {}", file, cannot);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** Land whatever is waiting, then stop. A write in progress is finished, not abandoned. */
    @Override
    public void close() {
        // The wait comes before shutdown, so a failure is reported through the complaint rather
        // than left in the queue.
        await();
        thread.shutdown();
        try {
            if (!thread.awaitTermination(1, TimeUnit.MINUTES)) {
                complaint.failed("The Polis registry was still being written at {} after a minute", file, new IllegalStateException("save thread did not finish"));
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void drain() {
        byte[] image = waiting.getAndSet(null); // the newest bytes - older ones never reach the disk
        if (image != null) writeNow(image);
    }

    private void writeNow(byte[] image) {
        try {
            // Durable before it is trusted: forced to disk, then swapped in.
            Files.write(scratch, image);
            // force(true) flushes both the content and the metadata before the file is swapped in.
            try (FileChannel channel = FileChannel.open(scratch, StandardOpenOption.WRITE)) {
                channel.force(true);
            }
            // The old file moves to the backup before the scratch file replaces it. If the second
            // move fails, no file remains at the main path, but the backup holds the previous
            // copy.
            if (Files.exists(file)) move(file, backup);
            move(scratch, file);
        } catch (IOException failed) {
            complaint.failed("Failed to save the Polis registry - what was written is at {}", setAside(scratch, keptFailed), failed);
        } catch (RuntimeException broken) {
            // An unexpected failure still cost us the write, so the bytes are set aside too.
            complaint.failed("Could not write the Polis registry - what was written is at {}", setAside(scratch, keptFailed), broken);
        }
    }

    /** Set the failed attempt aside under a fresh name, so no later failure can overwrite it. */
    static Path setAside(Path scratch, final int keptFailed) {
        // The name takes the form <scratch name>.failed-<millis>, then -1, -2 and so on, up to
        // keptFailed tries.
        String stem = scratch.getFileName() + ".failed-" + System.currentTimeMillis();
        Path failed = scratch.resolveSibling(stem);
        int again = 1;
        for (; Files.exists(failed) && again <= keptFailed; again++) failed = scratch.resolveSibling(stem + "-" + again);
        try {
            // There is no REPLACE_EXISTING here. If every candidate name is taken, the move
            // throws, and the bytes stay at scratch for the next write to overwrite.
            return Files.move(scratch, failed);
        } catch (IOException cannot) {
            // The complaint then reports scratch as where the bytes are.
            return scratch;
        }
    }

    static void move(Path from, Path to) throws IOException {
        try {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException notAtomic) {
            // Where an atomic move is not supported, fall back to a plain replacing move.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
