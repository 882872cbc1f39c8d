package net.lordedex.land;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A cached view of the titles a siege depends on, with a version that changes only when the
 * relevant facts about them change.
 */
public final class SiegeGround {
    /** The facts about one title that matter here. */
    private record Fact(UUID owner, boolean way) {
    }

    private Map<String, Fact> facts = new HashMap<>();
    private Map<UUID, List<Title>> byHolder = new HashMap<>();
    /** Incremented whenever the read facts differ from the previous ones. */
    private long version;

    /** Whether the title's toll is at most 1. */
    public static boolean escape(Title title) {
        return Ways.tollAtMost(title, 1);
    }

    /**
     * Reads the titles afresh, always rebuilding the per-holder index, and returns whether the
     * facts changed since the last read.
     */
    public boolean read(Map<String, Title> titles) {
        Map<String, Fact> now = new HashMap<>();
        Map<UUID, List<Title>> held = new HashMap<>();
        for (Map.Entry<String, Title> entry : titles.entrySet()) {
            Title title = entry.getValue();
            // Only the owner and the escape test are compared. Changes to debt, price or other
            // fields do not bump the version.
            now.put(entry.getKey(), new Fact(title.owner(), escape(title)));
            if (title.owner() != null) {
                held.computeIfAbsent(title.owner(), k -> new ArrayList<>()).add(title);
            }
        }
        // The index is replaced before the comparison, so titlesOf reflects the latest titles even
        // when read returns false.
        byHolder = held;
        if (now.equals(facts)) return false;
        facts = now;
        version++;
        return true;
    }

    public long version() {
        return version;
    }

    /** The titles held by a holder as of the last read; empty if none. */
    public List<Title> titlesOf(UUID holder) {
        // Holders with no titles get an immutable empty list.
        return byHolder.getOrDefault(holder, List.of());
    }
}
