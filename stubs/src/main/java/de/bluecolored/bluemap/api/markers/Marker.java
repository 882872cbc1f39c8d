// Stand-in for BlueMap's Marker: the common part of every marker kind (its type and label).
package de.bluecolored.bluemap.api.markers;

import com.flowpowered.math.vector.Vector2d;
import com.flowpowered.math.vector.Vector3d;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

public abstract class Marker {
    private final String type;
    private final String label;

    /**
     * Takes no position, unlike BlueMap, where each marker carries one.
     */
    protected Marker(String type, String label) {
        if (label == null) throw new IllegalStateException("A " + type + " marker needs a label");
        this.type = type;
        this.label = label;
    }

    /** Stand-in only: the marker as written into the world folder; kinds add their own fields. */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("label", label);
        return json;
    }

    static JsonObject color(Color color) {
        JsonObject json = new JsonObject();
        json.addProperty("r", color.getRed());
        json.addProperty("g", color.getGreen());
        json.addProperty("b", color.getBlue());
        json.addProperty("a", color.getAlpha());
        return json;
    }

    static JsonArray shape(Shape shape) {
        JsonArray points = new JsonArray();
        for (Vector2d point : shape.getPoints()) {
            JsonObject json = new JsonObject();
            json.addProperty("x", point.getX());
            json.addProperty("z", point.getY());
            points.add(json);
        }
        return points;
    }

    static JsonArray holes(Shape[] holes) {
        JsonArray json = new JsonArray();
        for (Shape hole : holes) json.add(shape(hole));
        return json;
    }

    static JsonObject point(Vector3d point) {
        JsonObject json = new JsonObject();
        json.addProperty("x", point.getX());
        json.addProperty("y", point.getY());
        json.addProperty("z", point.getZ());
        return json;
    }

    /** The drawing settings the outlined kinds share. */
    static void outline(JsonObject json, String detail, Color lineColor, Color fillColor, int lineWidth, boolean depthTest) {
        if (detail != null) json.addProperty("detail", detail);
        if (lineColor != null) json.add("lineColor", color(lineColor));
        if (fillColor != null) json.add("fillColor", color(fillColor));
        json.addProperty("lineWidth", lineWidth);
        json.addProperty("depthTest", depthTest);
    }
}
