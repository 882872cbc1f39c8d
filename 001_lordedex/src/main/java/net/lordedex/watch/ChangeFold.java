package net.lordedex.watch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Squashes something re-writing one place over and over into a count.
 *
 * <p>The first change at a place goes straight through. Every later change at the same place inside
 * {@link #WINDOW_MILLIS} only bumps a counter. When the window runs out, one {@link Folded} is left
 * behind with the count and the first and last repeats.
 *
 * <p>Bounded: past {@link #MAX_WINDOWS} a new place simply is not watched, so the map can never grow
 * without end.
 */
public final class ChangeFold<T> {

    /** Ten minutes. */
    public static final long WINDOW_MILLIS = 10L * 60L * 1000L;

    /**
     * This caps the windows map, not claims or closedEarly.
     */
    public static final int MAX_WINDOWS = 200_000;

    private record Key(String dimension, long pos) {}

    /** The repeats counted at one place until the window closes. */
    private static final class Window<T> {
        final long closes;
        int repeats;
        T first;
        T last;

        Window(long closes) {
            this.closes = closes;
        }
    }

    /** One closed window that took repeats: how many, and the first and last of them. */
    public record Folded<T>(String dimension, long pos, int repeats, T first, T last) {}

    /** Places claimed this tick and the tick before. */
    private Set<Key> claimedNow = new HashSet<>();
    /**
     * A claim holds for the tick it was made and the next one.
     */
    private Set<Key> claimedBefore = new HashSet<>();

    private final Map<Key, Window<T>> windows = new HashMap<>();

    /** Run-out windows replaced by a new offer, returned by the next close. */
    private final List<Folded<T>> closedEarly = new ArrayList<>();

    /** Marks a place as claimed this tick. */
    public void claim(String dimension, long pos) {
        claimedNow.add(new Key(dimension, pos));
    }

    public boolean claimed(String dimension, long pos) {
        Key key = new Key(dimension, pos);
        return claimedNow.contains(key) || claimedBefore.contains(key);
    }

    /** Ages the claims: this tick's become the previous tick's. */
    public void turn() {
        // The cleared old set becomes the new current one, so turning allocates nothing.
        Set<Key> spare = claimedBefore;
        spare.clear();
        claimedBefore = claimedNow;
        claimedNow = spare;
    }

    /**
     * Judges one change: {@code true} when it goes through, {@code false} when it only counted.
     *
     * @param pos the packed position
     */
    public boolean offer(String dimension, long pos, long now, T record) {
        Key key = new Key(dimension, pos);
        Window<T> open = windows.get(key);
        // At now == closes the window counts as run out.
        if (open != null && now < open.closes) {
            open.repeats++;
            open.last = record;
            // The first repeat is also the window's first.
            if (open.first == null) open.first = record;
            return false;
        }
        // A run-out window that close has not reached yet is replaced here. Its tally is parked so
        // the next close still reports it.
        if (open != null) {
            if (open.repeats > 0) {
                closedEarly.add(new Folded<>(dimension, pos, open.repeats, open.first, open.last));
            }
            windows.put(key, new Window<>(now + WINDOW_MILLIS));
            return true;
        }
        // At the cap a new place goes through unwatched, so all its repeats go through too.
        if (windows.size() < MAX_WINDOWS) {
            windows.put(key, new Window<>(now + WINDOW_MILLIS));
        }
        return true;
    }

    /** Closes the windows that have run out, returning one entry for each that took repeats. */
    public List<Folded<T>> close(long now) {
        // Tallies parked by offer come out ahead of the ones closed now.
        List<Folded<T>> out = new ArrayList<>(closedEarly);
        closedEarly.clear();
        Iterator<Map.Entry<Key, Window<T>>> each = windows.entrySet().iterator();
        while (each.hasNext()) {
            Map.Entry<Key, Window<T>> entry = each.next();
            Window<T> window = entry.getValue();
            // Same boundary as offer: still open while now < closes.
            if (now < window.closes) continue;
            each.remove();
            if (window.repeats > 0) {
                out.add(new Folded<>(entry.getKey().dimension(), entry.getKey().pos(), window.repeats, window.first, window.last));
            }
        }
        return out;
    }

    /** Places still being watched. Never more than {@link #MAX_WINDOWS}. */
    public int open() {
        return windows.size();
    }

    /** Forgets every claim and window. */
    public void clear() {
        claimedNow.clear();
        claimedBefore.clear();
        windows.clear();
        closedEarly.clear();
    }
}
