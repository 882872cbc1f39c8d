// Stand-in for BlueMap's ShapeMarker: a flat outline (with holes) at one height.
package de.bluecolored.bluemap.api.markers;

import com.google.gson.JsonObject;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

public final class ShapeMarker extends Marker {
    private final String detail;
    private final Shape shape;
    private final float shapeY;
    private final Shape[] holes;
    private final Color lineColor;
    private final Color fillColor;
    private final int lineWidth;
    private final boolean depthTest;

    /**
     * Sets no position, unlike BlueMap, which centres a shape marker on its shape at shapeY.
     */
    private ShapeMarker(Builder b) {
        super("shape", b.label);
        if (b.shape == null) throw new IllegalStateException("A shape marker needs a shape");
        detail = b.detail;
        shape = b.shape;
        shapeY = b.shapeY;
        holes = b.holes;
        lineColor = b.lineColor;
        fillColor = b.fillColor;
        lineWidth = b.lineWidth;
        depthTest = b.depthTest;
    }

    public static Builder builder() { return new Builder(); }

    @Override public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.add("shape", shape(shape));
        json.addProperty("shapeY", shapeY);
        json.add("holes", holes(holes));
        outline(json, detail, lineColor, fillColor, lineWidth, depthTest);
        return json;
    }

    public static final class Builder {
        private String label;
        private String detail;
        private Shape shape;
        private float shapeY;
        private Shape[] holes = new Shape[0];
        private Color lineColor;
        private Color fillColor;
        private int lineWidth = 2;
        private boolean depthTest = true;

        private Builder() {}

        public Builder label(String label) { this.label = label; return this; }

        public Builder detail(String detail) { this.detail = detail; return this; }

        public Builder shape(Shape shape, float y) { this.shape = shape; this.shapeY = y; return this; }

        public Builder holes(Shape... holes) { this.holes = holes.clone(); return this; }

        public Builder lineColor(Color color) { this.lineColor = color; return this; }

        public Builder fillColor(Color color) { this.fillColor = color; return this; }

        public Builder lineWidth(int width) { this.lineWidth = width; return this; }

        public Builder depthTestEnabled(boolean enabled) { this.depthTest = enabled; return this; }

        public ShapeMarker build() { return new ShapeMarker(this); }
    }
}
