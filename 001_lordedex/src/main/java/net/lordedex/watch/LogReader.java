package net.lordedex.watch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * The read side of the archive.  Every question to the sealed files runs on one thread of its own.
 *
 * <p>It reads blocks rather than files: each block of a file carries its own bounds, so a block ruled out
 * by bounds is never decompressed.  Decompressed blocks are held in a small cache so that the same
 * question asked again decompresses nothing.
 */
public final class LogReader {

    /** Blocks held decompressed at once. */
    private static final int BLOCKS_CACHED = 64;

    private final Segments segments;
    private final LogWriter writer;
    private final Path legacyRoot;
    private final List<String> worlds;
    private final BiConsumer<String, Throwable> warn;
    private final LongSupplier clock;
    private final ExecutorService thread;

    /** The headers of files already read, so a file's block bounds are parsed again only when it changes. */
    private final Map<Path, CachedHeaders> headers = new LinkedHashMap<>();

    // Touched only by the reader thread; access order makes it drop the least recently used block.
    @SuppressWarnings("serial")
    private final Map<String, List<Act>> blocks = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, List<Act>> eldest) {
            return size() > BLOCKS_CACHED;
        }
    };

    /**
     * readDay is the loader behind the legacy day cache, so its UncheckedIOException can surface
     * from legacy.matching.
     */
    private final Days legacy = new Days(LogReader::readDay, 16, 1_000_000);
    /** The undo set; it is re-read only when its file's length has changed. */
    private Set<Long> restored = Set.of();
    /**
     * -1 matches no real length, not even the 0 given for a missing file, so the first call to
     * restored() always reads the file.
     */
    private long restoredSize = -1;

    LogReader(Segments segments, LogWriter writer, Path legacyRoot, List<String> worlds,
              BiConsumer<String, Throwable> warn, LongSupplier clock) {
        this.segments = segments;
        this.writer = writer;
        this.legacyRoot = legacyRoot;
        this.worlds = List.copyOf(worlds);
        this.warn = warn;
        this.clock = clock;
        // The headers, blocks and restored fields are plain maps and fields, so every use of them
        // must run on this one thread. The daemon flag keeps an idle reader from holding the JVM
        // open.
        this.thread = Executors.newSingleThreadExecutor(work -> {
            // onThread compares against this exact name, so a rename here must be made there too.
            Thread reader = new Thread(work, "polis-log-reader");
            reader.setDaemon(true);
            return reader;
        });
    }

    /** The question's acts, oldest first. */
    public CompletableFuture<List<Act>> find(Query query) {
        return ask(() -> scan(query));
    }

    /** Run a question there and hand back its answer. */
    public <T> CompletableFuture<T> ask(Supplier<T> work) {
        CompletableFuture<T> answer = new CompletableFuture<>();
        try {
            thread.execute(() -> {
                try {
                    answer.complete(work.get());
                } catch (RuntimeException failed) {
                    warn.accept("A question to the archive failed", failed);
                    answer.completeExceptionally(failed);
                }
            });
        } catch (RejectedExecutionException closed) {
            answer.completeExceptionally(closed);
        }
        return answer;
    }

    /**
     * A question answered now.  Callable from the reader thread only; everywhere else uses {@link #find}.
     */
    public List<Act> scanNow(Query query) {
        onThread();
        return scan(query);
    }

    /** The restore set, answered now; callable from the reader thread only. */
    public Set<Long> restoredNow() {
        onThread();
        return restored();
    }

    private static void onThread() {
        // The check goes by thread name alone, so it holds only while no other thread takes this
        // name.
        if (!"polis-log-reader".equals(Thread.currentThread().getName())) {
            throw new IllegalStateException("the archive is read on its own thread");
        }
    }

    void close() {
        // Interrupts a running question and drops queued ones. Every later ask fails with
        // RejectedExecutionException.
        thread.shutdownNow();
    }

    /** The scan itself, run on the reader thread. */
    List<Act> scan(Query query) {
        long now = clock.getAsLong();
        // Reach back no further than the longest tier keeps, plus a day, and forward no more than a day.
        long from = Math.max(query.from(), now - Tier.longest() * 86_400L - 86_400L);
        long to = Math.min(query.to(), now + 86_400L);

        Map<Long, Act> found = new LinkedHashMap<>();
        List<Act> unnumbered = new ArrayList<>();
        // An empty or inverted range skips the files entirely, but unsealed acts are still matched
        // below.
        if (to >= from) {
            for (Path world : segments.worlds()) {
                // A question about one dimension does not open the others.
                if (query.dims() != null && !wanted(query, world)) {
                    continue;
                }
                // floorDiv puts negative times on the earlier day. Both end days are included.
                for (long day = Math.floorDiv(from, 86_400L); day <= Math.floorDiv(to, 86_400L); day++) {
                    for (Tier tier : Tier.values()) {
                        // Each tier has its own file per day. Absent files are skipped by
                        // readFile.
                        Path file = world.resolve(Segments.dayName(day) + "." + tier.name() + ".act");
                        readFile(file, query, found);
                    }
                }
            }
            readLegacy(query, from, to, unnumbered);
        }
        // A deed written but not yet sealed is still found.
        if (writer != null) {
            for (Act act : writer.unsealed()) {
                if (query.matches(act)) {
                    // Keyed by seq, an act already found in a sealed file is kept over its
                    // unsealed copy and never appears twice.
                    found.putIfAbsent(act.seq(), act);
                }
            }
        }
        List<Act> ordered = new ArrayList<>(found.values());
        // Legacy acts stay out of the map because their numbers are made up per scan and must not
        // collide with real ones.
        ordered.addAll(unnumbered);
        // At the same second, the negative legacy numbers sort before numbered acts.
        ordered.sort(Comparator.comparingLong(Act::at).thenComparingLong(Act::seq));
        return ordered;
    }

    /**
     * The undo set, cached against the file's length: it is re-read whenever the length differs from the
     * remembered one.
     */
    Set<Long> restored() {
        Path file = segments.restoredFile();
        long size;
        try {
            // A missing file counts as length 0.
            size = Files.isRegularFile(file) ? Files.size(file) : 0;
        } catch (IOException unreadable) {
            // The remembered length is left unchanged, so the next call tries again.
            return restored;
        }
        // A rewrite that keeps the same length is not noticed.
        if (size != restoredSize) {
            restored = Segments.readRestored(file);
            restoredSize = size;
        }
        return restored;
    }

    private boolean wanted(Query query, Path world) {
        String folder = world.getFileName().toString();
        for (String dimension : query.dims()) {
            if (Segments.folderOf(dimension).equals(folder)) {
                return true;
            }
        }
        return false;
    }

    private void readFile(Path file, Query query, Map<Long, Act> found) {
        if (!Files.isRegularFile(file)) {
            // The dropped headers are re-parsed if a file of that name reappears, even with the
            // same length.
            headers.remove(file);
            return;
        }
        for (Segments.Header header : headersOf(file)) {
            if (!query.mayHold(header)) {
                continue;                    // bounds rule it out without decompressing a byte
            }
            // Blocks are keyed by file and offset.
            String key = file + "@" + header.offset();
            List<Act> rows = blocks.get(key);
            if (rows == null) {
                rows = Segments.rows(file, header);
                blocks.put(key, rows);
            }
            for (Act act : rows) {
                if (query.matches(act)) {
                    found.putIfAbsent(act.seq(), act);
                }
            }
        }
    }

    /** A file's headers, found again only when its length says it has changed. */
    private List<Segments.Header> headersOf(Path file) {
        long size;
        try {
            size = Files.size(file);
        } catch (IOException unreadable) {
            // An unreadable file yields no blocks and leaves any cached headers in place.
            return List.of();
        }
        CachedHeaders cached = headers.get(file);
        if (cached == null || cached.size() != size) {
            cached = new CachedHeaders(size, Segments.headers(file));
            headers.put(file, cached);
        }
        return cached.headers();
    }

    /** One file's headers, with the length the file had when they were read. */
    private record CachedHeaders(long size, List<Segments.Header> headers) {}

    private void readLegacy(Query query, long from, long to, List<Act> into) {
        // The old day logs are searched by holder only.
        if (query.holders() == null) {
            return;
        }
        if (legacyRoot == null || !Files.isDirectory(legacyRoot)) {
            return;
        }
        List<Path> folders;
        try (Stream<Path> listed = Files.list(legacyRoot)) {
            folders = listed.filter(Files::isDirectory)
                    .filter(path -> !path.getFileName().toString().equals("v2")).toList();
        } catch (IOException cannot) {
            return;
        }
        // The limit is 16 per world folder, at least 16. Three folders give 48.
        legacy.limit(Math.max(16, folders.size() * 16));
        // Old rows carry no sequence number, so they get negative ones of their own.
        long[] number = {-1};
        for (Path folder : folders) {
            String world = worldOf(folder.getFileName().toString());
            for (long day = Math.floorDiv(from, 86_400L); day <= Math.floorDiv(to, 86_400L); day++) {
                Path file = folder.resolve(Segments.dayName(day) + ".log");
                if (Files.isRegularFile(file)) {
                    try {
                        legacy.matching(file, query.holders(), deed -> {
                            Act act = Act.of(deed, world, number[0]--);
                            if (query.matches(act)) {
                                into.add(act);
                            }
                        });
                    } catch (UncheckedIOException unreadable) {
                        // One unreadable day is reported and the rest are still read.
                        warn.accept("The day log " + file + " could not be read", unreadable);
                    }
                }
            }
        }
    }

    private String worldOf(String folder) {
        for (String dimension : worlds) {
            if (Segments.folderOf(dimension).equals(folder)) {
                return dimension;
            }
        }
        // A folder that matches no known dimension keeps its folder name as the world.
        return folder;
    }

    private static List<Deed> readDay(Path file) {
        if (!Files.isRegularFile(file)) {
            return List.of();
        }
        List<Deed> rows = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                Deed deed = Deed.read(line);
                if (deed != null) {
                    rows.add(deed);
                }
            }
            return rows;
        } catch (IOException cannot) {
            // Unchecked, so it can pass through the loader and be caught per file in readLegacy.
            throw new UncheckedIOException(cannot);
        }
    }

    /** The sequence numbers of those given acts that have been restored. */
    Set<Long> restoredAmong(List<Act> acts) {
        // Touches the same cached fields as restoredNow, so it belongs on the reader thread.
        Set<Long> undone = restored();
        Set<Long> among = new HashSet<>();
        for (Act act : acts) {
            if (undone.contains(act.seq())) {
                among.add(act.seq());
            }
        }
        return among;
    }
}
