// Stand-in for BlueMap's LineMarker: an open line through points in the world.
package de.bluecolored.bluemap.api.markers;

import com.flowpowered.math.vector.Vector3d;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Line;

public final class LineMarker extends Marker {
    private final String detail;
    private final Line line;
    private final Color lineColor;
    private final int lineWidth;
    private final boolean depthTest;

    /**
     * Sets no position, unlike BlueMap, which places a line marker at the centre of its line.
     */
    private LineMarker(Builder b) {
        super("line", b.label);
        if (b.line == null) throw new IllegalStateException("A line marker needs a line");
        detail = b.detail;
        line = b.line;
        lineColor = b.lineColor;
        lineWidth = b.lineWidth;
        depthTest = b.depthTest;
    }

    public static Builder builder() { return new Builder(); }

    @Override public JsonObject toJson() {
        JsonObject json = super.toJson();
        JsonArray points = new JsonArray();
        for (Vector3d point : line.getPoints()) points.add(point(point));
        json.add("line", points);
        outline(json, detail, lineColor, null, lineWidth, depthTest);
        return json;
    }

    public static final class Builder {
        private String label;
        private String detail;
        private Line line;
        private Color lineColor;
        private int lineWidth = 2;
        private boolean depthTest = true;

        private Builder() {}

        public Builder label(String label) { this.label = label; return this; }

        public Builder detail(String detail) { this.detail = detail; return this; }

        public Builder line(Line line) { this.line = line; return this; }

        public Builder lineColor(Color color) { this.lineColor = color; return this; }

        public Builder lineWidth(int width) { this.lineWidth = width; return this; }

        public Builder depthTestEnabled(boolean enabled) { this.depthTest = enabled; return this; }

        public LineMarker build() { return new LineMarker(this); }
    }
}
