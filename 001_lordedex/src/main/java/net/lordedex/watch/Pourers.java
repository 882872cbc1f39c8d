package net.lordedex.watch;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Who poured at a block, per world. Bounded to {@link #CAP} pour spots per
 * world, evicting the least recently used, and a pour older than
 * {@link #KEEP_MILLIS} is forgotten when asked for.
 */
public final class Pourers {

    public static final int CAP = 32768;
    public static final long KEEP_MILLIS = 3_600_000;

    private record Pour(UUID who, long at) {
    }

    /** Per world, one access-ordered map of pour spots. */
    private final Map<Object, LinkedHashMap<Long, Pour>> worlds = new IdentityHashMap<>();
    /**
     * Total pour spots across all worlds; put, at and clear must keep it in step.
     */
    private int size;

    /** Whether no pour is recorded at all. */
    public boolean none() {
        return size == 0;
    }

    public void put(Object world, long pos, UUID who, long now) {
        if (who == null) return;
        LinkedHashMap<Long, Pour> blocks = worlds.computeIfAbsent(world,
                key -> new LinkedHashMap<>(256, 0.75f, true));
        // Re-pouring on a known spot refreshes who and when without changing the count.
        if (blocks.put(pos, new Pour(who, now)) == null) size++;
        // Enforce CAP here so the total size stays in step; the map is in
        // access order, so this evicts the least recently used spot.
        while (blocks.size() > CAP) {
            Long eldest = blocks.keySet().iterator().next();
            blocks.remove(eldest);
            size--;
        }
    }

    public UUID at(Object world, long pos, long now) {
        if (size == 0) return null;
        LinkedHashMap<Long, Pour> blocks = worlds.get(world);
        if (blocks == null) return null;
        Pour pour = blocks.get(pos);
        if (pour == null) return null;
        // Expiry happens only on lookup. A pour exactly KEEP_MILLIS old is still returned, and
        // stale spots stay until asked for or evicted.
        if (now - pour.at() > KEEP_MILLIS) {
            blocks.remove(pos);
            size--;
            return null;
        }
        return pour.who();
    }

    public void clear() {
        worlds.clear();
        size = 0;
    }
}
