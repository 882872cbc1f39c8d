// Stand-in for BlueMap's MarkerSet: a labelled, toggleable group of markers by id.
package de.bluecolored.bluemap.api.markers;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonObject;

public final class MarkerSet {
    private final String label;
    private final boolean toggleable;
    private final boolean defaultHidden;
    private final Map<String, Marker> markers = new LinkedHashMap<>();

    public MarkerSet(String label, boolean toggleable, boolean defaultHidden) {
        this.label = label;
        this.toggleable = toggleable;
        this.defaultHidden = defaultHidden;
    }

    /** The markers by id; change it to change the set. */
    public Map<String, Marker> getMarkers() { return markers; }

    /** Stand-in only: the set as written into the world folder. */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("label", label);
        json.addProperty("toggleable", toggleable);
        json.addProperty("defaultHidden", defaultHidden);
        JsonObject all = new JsonObject();
        markers.forEach((id, marker) -> all.add(id, marker.toJson()));
        json.add("markers", all);
        return json;
    }
}
