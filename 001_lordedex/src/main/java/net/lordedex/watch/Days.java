package net.lordedex.watch;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

/** Every served day file's deeds held in memory, bounded, so a book answers from RAM instead of reading and parsing the file again. */
final class Days {

    /** Past this the string pool forgets, so names seen once do not pin the heap. */
    private static final int POOL_MAX = 65_536;

    /** Reads a file as the day's whole log. */
    private final Function<Path, List<Deed>> reader;

    /**
     * This caps the total deeds held across all files, checked together with filesMax.
     */
    private final int deedsMax;

    /**
     * A file's log and, beside it, where each holder's deeds sit in that log. Grouped at read time,
     * so answering a question never walks rows it was about to turn down.
     */
    private static final class Day {
        final List<Deed> rows = new ArrayList<>();
        final Map<UUID, Positions> byHolder = new HashMap<>();

        void add(Deed deed) {
            if (deed.holder() != null) {
                // The position is taken before the add, so it is the index the deed is about to
                // get. Deeds with no holder are kept in rows but no lookup ever returns them.
                byHolder.computeIfAbsent(deed.holder(), unused -> new Positions()).add(rows.size());
            }
            rows.add(deed);
        }
    }

    /** Positions in a day, ascending, packed: four bytes a deed. */
    private static final class Positions {
        int[] at = new int[4];
        int size;

        void add(int position) {
            if (size == at.length) {
                // Capacity doubles from 4.
                at = java.util.Arrays.copyOf(at, size * 2);
            }
            at[size++] = position;
        }
    }

    /** Least recently read first. */
    private final Map<Path, Day> days = new LinkedHashMap<>();

    /** File reads intern their names down to these, so one held file costs what its deeds do. */
    private final Map<String, String> names = new HashMap<>();
    private final Map<UUID, UUID> ids = new HashMap<>();

    private int filesMax;
    private long held;

    Days(Function<Path, List<Deed>> reader, int filesMax, int deedsMax) {
        this.reader = reader;
        this.filesMax = filesMax;
        this.deedsMax = deedsMax;
    }

    /** Sets how many files are held, dropping the least recently read past it. */
    void limit(int files) {
        this.filesMax = files;
        trim(null);
    }

    /** The given holders' deeds in one day, in log order, without materialising the whole file into the answer. */
    void matching(Path file, Set<UUID> holders, Consumer<Deed> into) {
        Day day = at(file);
        // One holder's positions are already ascending, so no merge or sort is needed.
        if (holders.size() == 1) {
            Positions positions = day.byHolder.get(holders.iterator().next());
            if (positions != null) {
                for (int i = 0; i < positions.size; i++) {
                    into.accept(day.rows.get(positions.at[i]));
                }
            }
            return;
        }
        // Several holders: merge their positions and walk them in log order.
        int count = 0;
        List<Positions> found = new ArrayList<>();
        for (UUID holder : holders) {
            Positions positions = day.byHolder.get(holder);
            if (positions != null) {
                found.add(positions);
                count += positions.size;
            }
        }
        // Holders come from a Set, so no position appears twice in the merge.
        int[] merged = new int[count];
        int filled = 0;
        for (Positions positions : found) {
            System.arraycopy(positions.at, 0, merged, filled, positions.size);
            filled += positions.size;
        }
        // Ascending positions are the log's own order.
        java.util.Arrays.sort(merged);
        for (int position : merged) {
            into.accept(day.rows.get(position));
        }
    }

    /** The file was appended to; adds the new deeds to what is held of it. */
    void grew(Path file, List<Deed> added) {
        // Only files already held are extended. Any other file is read whole on its next lookup.
        Day day = days.get(file);
        if (day == null) {
            return;
        }
        for (Deed deed : added) {
            day.add(pooled(deed));
        }
        held += added.size();
        trim(file);
    }

    /** The file no longer exists, or no longer exists as itself. */
    void forget(Path file) {
        Day gone = days.remove(file);
        if (gone != null) {
            held -= gone.rows.size();
        }
    }

    int kept() {
        return days.size();
    }

    long deeds() {
        return held;
    }

    private Day at(Path file) {
        // Removing and re-putting moves the entry to the end of the insertion order, making it the
        // most recently read.
        Day cached = days.remove(file);
        if (cached != null) {
            days.put(file, cached);
            return cached;
        }
        Day read = new Day();
        for (Deed deed : reader.apply(file)) {
            read.add(pooled(deed));
        }
        days.put(file, read);
        held += read.rows.size();
        trim(file);
        return read;
    }

    private void trim(Path keep) {
        // Least recently read first. The file on hand is never taken: its own deeds are what the
        // reader asked for.
        Iterator<Map.Entry<Path, Day>> oldest = days.entrySet().iterator();
        // The file being kept is skipped, so a single file over deedsMax stays held and the limit
        // is then exceeded.
        while ((days.size() > filesMax || held > deedsMax) && oldest.hasNext()) {
            Map.Entry<Path, Day> entry = oldest.next();
            if (entry.getKey().equals(keep)) {
                continue;
            }
            held -= entry.getValue().rows.size();
            oldest.remove();
        }
    }

    private Deed pooled(Deed deed) {
        // Past the cap the pools are emptied wholesale. Deeds already held keep their instances;
        // only later sharing starts over.
        if (names.size() > POOL_MAX) names.clear();
        if (ids.size() > POOL_MAX) ids.clear();
        return new Deed(deed.at(), id(deed.who()), name(deed.whoName()), id(deed.holder()),
                deed.kind(), deed.x(), deed.y(), deed.z(), name(deed.what()), deed.amount());
    }

    /** Interns names so equal strings across rows share one instance. */
    private String name(String name) {
        // The first instance seen is returned for every equal string after it.
        return name == null ? null : names.computeIfAbsent(name, same -> same);
    }

    private UUID id(UUID id) {
        return id == null ? null : ids.computeIfAbsent(id, same -> same);
    }
}
