// Stand-in for BlueMap's BlueMapWorld: one dimension of the game, with the maps drawn of it.
package de.bluecolored.bluemap.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class BlueMapWorld {
    private final String id;
    private final List<BlueMapMap> maps = new ArrayList<>();

    BlueMapWorld(String id) {
        this.id = id;
    }

    /** The dimension id, e.g. "minecraft:overworld". */
    public String getId() { return id; }

    public Collection<BlueMapMap> getMaps() { return Collections.unmodifiableList(maps); }

    BlueMapMap addMap(String mapId) {
        BlueMapMap map = new BlueMapMap(mapId, this);
        maps.add(map);
        return map;
    }
}
