// Stand-in for BlueMap's BlueMapMap: one map of a world, holding its marker sets by id.
package de.bluecolored.bluemap.api;

import java.util.LinkedHashMap;
import java.util.Map;

import de.bluecolored.bluemap.api.markers.MarkerSet;

public final class BlueMapMap {
    private final String id;
    private final BlueMapWorld world;
    private final Map<String, MarkerSet> markerSets = new LinkedHashMap<>();

    BlueMapMap(String id, BlueMapWorld world) {
        this.id = id;
        this.world = world;
    }

    public String getId() { return id; }

    public BlueMapWorld getWorld() { return world; }

    /** The marker sets by id; put or remove to change what the map shows. */
    public Map<String, MarkerSet> getMarkerSets() { return markerSets; }
}
