package net.lordedex.law;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One row of the realm atlas: an instance that has been closed, who was in it,
 * and the name this realm may have given it.
 */
public final class AtlasEntry {

    private int strike;
    private String rift;
    private String name;
    private UUID namedBy;

    private List<UUID> crew = new ArrayList<>();
    private List<String> crewNames = new ArrayList<>();

    private long closedAt;
    private int layer;

    public AtlasEntry() {}

    public AtlasEntry(int strike, String rift, List<UUID> crew, List<String> crewNames, long closedAt, int layer) {
        this.strike = strike;
        this.rift = rift;
        // Both lists are copied, so later changes to the caller's lists do not reach this entry. A
        // null list throws here.
        this.crew = new ArrayList<>(crew);
        this.crewNames = new ArrayList<>(crewNames);
        this.closedAt = closedAt;
        this.layer = layer;
    }

    public int strike() { return strike; }

    /**
     * The rift this entry belongs to, or an empty string when none is recorded.
     */
    public String rift() {
        return rift == null ? "" : rift;
    }

    /** The name granted, or {@code null}. */
    public String name() { return name; }

    /** Who granted the name, or {@code null}. */
    public UUID namedBy() { return namedBy; }

    /**
     * Reads a null field as an empty, immutable list. Otherwise this returns the live list, so
     * changes a caller makes to it change the entry.
     */
    public List<UUID> crew() { return crew == null ? List.of() : crew; }

    public List<String> crewNames() { return crewNames == null ? List.of() : crewNames; }

    public long closedAt() { return closedAt; }

    public int layer() { return layer; }

    /**
     * Name and namer are always set and cleared together.
     */
    void named(String name, UUID by) {
        this.name = name;
        this.namedBy = by;
    }

    void unnamed() {
        this.name = null;
        this.namedBy = null;
    }
}
