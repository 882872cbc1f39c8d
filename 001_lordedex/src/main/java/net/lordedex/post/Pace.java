package net.lordedex.post;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How fast a key is allowed to ask: a count in a window. Expired keys are pruned on every admit and
 * the tracking never grows past its cap.
 *
 * @param <T> the kind of thing remembered
 */
public final class Pace<T> {

    private final int most;

    private final long window;

    private final int cap;

    private final Map<String, Run<T>> runs = new LinkedHashMap<>();

    /**
     * @param most how many admits a key gets in a window, at least one
     * @param window how long a run of admits is counted together, in milliseconds, at least one
     * @param cap the memory bound on tracked keys, at least one
     */
    public Pace(int most, long window, int cap) {
        // The clamps keep the eviction loop finite and its iterator non-empty.
        this.most = Math.max(1, most);
        this.window = Math.max(1L, window);
        this.cap = Math.max(1, cap);
    }

    /**
     * Asks for one admit, expired keys are forgotten first.
     *
     * @param key the key that asks
     * @param now the current time in milliseconds
     * @return true if admitted, false when the key is over its window
     */
    public boolean admit(String key, long now) {
        // Pruning first frees expired keys before any live key is evicted for room. Every admit
        // walks all tracked runs.
        this.prune(now);
        Run<T> run = this.runs.get(key);
        if (run == null) {
            // evict the eldest keys to make room for the newcomer
            while (this.runs.size() >= this.cap) {
                Iterator<String> eldest = this.runs.keySet().iterator();
                this.runs.remove(eldest.next());
            }
            // A new run starts with count 1, so this first admit is already counted.
            this.runs.put(key, new Run<T>(now));
            return true;
        }
        // The window is fixed from the first admit and is not sliding. With most = 3 the first
        // three asks pass and the fourth is refused until the run is pruned.
        if (run.count >= this.most) {
            return false;
        }
        run.count++;
        return true;
    }

    /** Remembers something for a tracked key. */
    public void left(String key, T thing) {
        // Only tracked keys remember. What is remembered goes when the run is pruned or evicted.
        Run<T> run = this.runs.get(key);
        if (run != null) {
            run.last = thing;
        }
    }

    /** @return what was last remembered for the key, or null */
    public T last(String key) {
        Run<T> run = this.runs.get(key);
        return run == null ? null : run.last;
    }

    /** @return how many keys are currently tracked */
    public int size() {
        return this.runs.size();
    }

    /** Forgets every run. */
    public void clear() {
        this.runs.clear();
    }

    /** Drops every key whose window has passed. */
    private void prune(long now) {
        for (Iterator<Run<T>> each = this.runs.values().iterator(); each.hasNext(); ) {
            // A run exactly one window old is dropped.
            if (now - each.next().since >= this.window) each.remove();
        }
    }

    /**
     * One running count in its window.
     */
    private static final class Run<T> {

        /** When the current window began. */
        private final long since;

        /** Admits counted inside the window. */
        private int count = 1;

        /** The last thing remembered for the key. */
        private T last;

        private Run(long since) {
            this.since = since;
        }
    }
}
