/*
 * Keeps a versioned snapshot of contracts serialized as bytes, keyed by id. observe diffs a
 * complete new map against the snapshot and bumps the version once per batch of changes. Each
 * removal is logged as a tombstone stamped with that version. since(cursor) returns the ids
 * changed or removed after a cursor, or a full resend when tombstones no longer cover that cursor.
 * forgetGoneUpTo prunes tombstones and raises the lowest cursor that can still get a partial
 * delta.
 */
package net.lordedex.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class ContractArchive {

    private long version;

    private record Held(long at, byte[] written) {}

    public record Delta(long version, boolean whole, List<String> changed, List<String> gone) {}

    private final Map<String, Held> held = new LinkedHashMap<>();
    private final Map<String, Long> gone = new LinkedHashMap<>();
    /**
     * Lowest cursor whose tombstones are still complete. Cursors below it must get a whole resend.
     */
    private long goneFrom;

    public long version() {
        return version;
    }

    public boolean holds(String id) {
        return held.containsKey(id);
    }

    public int size() {
        return held.size();
    }

    public boolean observe(Map<String, byte[]> now) {
        List<String> changed = new ArrayList<>();
        for (Map.Entry<String, byte[]> entry : now.entrySet()) {
            Held was = held.get(entry.getKey());
            // Compares the bytes by content, so a freshly built but identical array does not count
            // as a change.
            if (was != null && Arrays.equals(was.written(), entry.getValue())) continue;
            changed.add(entry.getKey());
        }
        List<String> left = new ArrayList<>();
        for (String id : held.keySet()) {
            if (!now.containsKey(id)) left.add(id);
        }
        // When nothing differs, the version stays put and callers can skip any broadcast.
        if (changed.isEmpty() && left.isEmpty()) return false;
        version++;
        for (String id : left) {
            held.remove(id);
            gone.put(id, version);
        }
        for (String id : changed) {
            // An id that comes back drops its tombstone, so it appears only as changed.
            gone.remove(id);
            held.put(id, new Held(version, now.get(id)));
        }
        return true;
    }

    public boolean drifted(Collection<String> disk, Predicate<String> claims) {
        int mine = 0;
        for (String id : disk) {
            boolean ours = claims.test(id);
            // A mismatch between claims and what is held, for any id on disk, counts as drift
            // right away.
            if (ours != held.containsKey(id)) return true;
            if (ours) mine++;
        }
        // When every disk id agrees but the counts differ, the snapshot holds ids that are not on
        // disk.
        return mine != held.size();
    }

    public boolean knownSince(long cursor) {
        // For example, with goneFrom 3 and version 5, cursors 3 to 5 get deltas, while 2 or 6 get
        // a whole resend.
        return cursor >= goneFrom && cursor <= version;
    }

    public Delta since(long cursor) {
        boolean whole = !knownSince(cursor);
        List<String> changed = new ArrayList<>();
        for (Map.Entry<String, Held> entry : held.entrySet()) {
            // Entries changed in exactly the cursor's version were already seen by that client, so
            // only later stamps are sent.
            if (whole || entry.getValue().at() > cursor) changed.add(entry.getKey());
        }
        List<String> left = new ArrayList<>();
        if (!whole) {
            for (Map.Entry<String, Long> entry : gone.entrySet()) {
                if (entry.getValue() > cursor) left.add(entry.getKey());
            }
        }
        return new Delta(version, whole, changed, left);
    }

    public void forgetGoneUpTo(long oldest) {
        if (oldest <= goneFrom) return;
        // Drops the tombstones stamped at or before oldest, then moves goneFrom up so older
        // cursors fall back to a whole resend.
        gone.values().removeIf(at -> at <= oldest);
        goneFrom = oldest;
    }
}
