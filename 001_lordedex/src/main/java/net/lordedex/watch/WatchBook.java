package net.lordedex.watch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;
import java.util.stream.Stream;

/** Facade over the watch log: starts and stops the writer, accepts records, and answers queries through {@link LogReader}. */
public final class WatchBook {

    private static final int LEGACY_DAYS = 30;

    private final Path root;
    private final Segments segments;
    private final LogWriter writer;
    private final LogReader reader;
    private final java.util.function.BiConsumer<String, Throwable> warn;

    public WatchBook(Path worldRoot, List<String> worlds,
                     java.util.function.BiConsumer<String, Throwable> warn) {
        // The clock counts whole seconds, the unit every query bound uses.
        this(worldRoot, worlds, warn, () -> System.currentTimeMillis() / 1000);
    }

    WatchBook(Path worldRoot, List<String> worlds,
              java.util.function.BiConsumer<String, Throwable> warn, LongSupplier clock) {
        this.root = worldRoot.resolve("polis-watch");
        this.warn = warn;
        this.segments = new Segments(root);
        // The writer receives the purge as a callback and decides when it runs.
        this.writer = new LogWriter(segments, warn, clock, this::purgeLegacy);
        this.reader = new LogReader(segments, writer, root, worlds, warn, clock);
    }

    /** Starts the writer. */
    public void start() {
        writer.start();
    }

    /** Hands one record to the writer. */
    public void write(Act act) {
        writer.offer(act);
    }

    /** Passes restored sequence numbers on to the writer. */
    public void restored(List<Long> seqs) {
        writer.restored(seqs);
    }

    /** Whether the writer reports that everything has been written. */
    public boolean settled() {
        return writer.settled();
    }

    /** Closes the writer with a bounded wait, then the reader. */
    public void close() {
        writer.close(30_000);
        reader.close();
    }

    /** Runs a query through the reader. */
    public CompletableFuture<List<Act>> find(Query query) {
        return reader.find(query);
    }

    /** The underlying reader. */
    public LogReader reader() {
        return reader;
    }

    /** Acts on the ground of any of the given holders from that second onward. */
    public CompletableFuture<List<Act>> onGroundOf(Set<UUID> holders, long sinceEpochSeconds) {
        // Long.MAX_VALUE leaves the window open-ended.
        return reader.find(Query.of(holders, sinceEpochSeconds, Long.MAX_VALUE));
    }

    /** Acts by one actor on one holder's ground within a time window. */
    public CompletableFuture<List<Act>> by(UUID builder, UUID holder,
                                           long sinceEpochSeconds, long untilEpochSeconds) {
        return reader.find(Query.of(java.util.Set.of(holder), sinceEpochSeconds, untilEpochSeconds)
                .actor(String.valueOf(builder)));
    }

    /** The writer's held count. */
    public int held() {
        return writer.held();
    }

    /** Deletes day logs older than LEGACY_DAYS days from every world folder other than the segment root. */
    private void purgeLegacy(long today) {
        if (!Files.isDirectory(root)) {
            return;
        }
        // Here today is an epoch-day count: with today = 100 the cutoff is the ISO date of epoch
        // day 70.
        String oldest = LocalDate.ofEpochDay(today - LEGACY_DAYS).toString();
        try (Stream<Path> worlds = Files.list(root)) {
            // The listing is collected before deleting, so removal does not run while the
            // directory stream is still being walked.
            for (Path world : worlds.toList()) {
                // The segment folder sits under the same root and holds the current log, so it is
                // never purged here.
                if (!Files.isDirectory(world) || world.equals(segments.root())) {
                    continue;
                }
                try (Stream<Path> days = Files.list(world)) {
                    for (Path day : days.toList()) {
                        String name = day.getFileName().toString();
                        // Stems are compared as text against an ISO date, which sorts like the
                        // calendar for four-digit years. A stem equal to the cutoff is kept, so
                        // only files strictly before it go.
                        if (name.endsWith(".log") && name.substring(0, name.length() - 4).compareTo(oldest) < 0) {
                            Files.deleteIfExists(day);
                        }
                    }
                }
            }
        } catch (IOException cannot) {
            warn.accept("Could not purge the old day-book", cannot);
        }
    }
}
