/*
 * Tracks a timed window per group in which every station of that group's set must arm. The first
 * arm in a group opens a window whose set is a snapshot of setOf(group) plus the arming station.
 * Later arms add their station to the armed set. When the armed set covers the whole set, the
 * window is removed and COMPLETE is returned. Expiry is checked lazily by every query through
 * live().
 */
package net.lordedex.atmos.post;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.LongSupplier;

public final class Keys<G, S> {

    public enum Turn {ARMED, COMPLETE}

    /**
     * Read on every check rather than stored once, so a changed limit also applies to windows
     * already open.
     */
    private final LongSupplier window;
    private final Function<G, ? extends Collection<S>> setOf;
    private final Map<G, Window<S>> open = new HashMap<>();

    public Keys(long windowMillis, Function<G, ? extends Collection<S>> setOf) {
        this(() -> windowMillis, setOf);
    }

    public Keys(LongSupplier windowMillis, Function<G, ? extends Collection<S>> setOf) {
        this.window = windowMillis;
        this.setOf = setOf;
    }

    public Turn arm(G group, S station, long now) {
        Window<S> current = live(group, now);
        if (current == null) {
            // Copied into a new set with the arming station added, so the first station is always
            // a member even if setOf leaves it out.
            Set<S> set = new HashSet<>(setOf.apply(group));
            set.add(station);
            current = new Window<>(now, set, new HashSet<>());
            open.put(group, current);
        }
        // A station that joined the group after the snapshot is not in the set, so it cannot arm
        // this window. Arming the same station twice counts once because armed is a set.
        if (current.set.contains(station)) {
            current.armed.add(station);
        }
        // Example: set {A, B}. Arming A returns ARMED. Arming B returns COMPLETE and drops the
        // window, so the next arm opens a fresh one.
        if (current.armed.containsAll(current.set)) {
            open.remove(group);
            return Turn.COMPLETE;
        }
        return Turn.ARMED;
    }

    public boolean open(G group, long now) {
        return live(group, now) != null;
    }

    public int armed(G group, long now) {
        Window<S> current = live(group, now);
        return current == null ? 0 : current.armed.size();
    }

    public void reset(G group) {
        open.remove(group);
    }

    // A window left open longer than the limit is dropped and counts as absent.
    private Window<S> live(G group, long now) {
        Window<S> current = open.get(group);
        // The comparison is strict, so a window is still live at exactly windowMillis after it
        // opened.
        if (current != null && now - current.openedAt > window.getAsLong()) {
            open.remove(group);
            return null;
        }
        return current;
    }

    private record Window<S>(long openedAt, Set<S> set, Set<S> armed) { }
}
