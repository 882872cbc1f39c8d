// Stand-in for BlueMap's HtmlMarker: a piece of HTML pinned at a position in the world.
package de.bluecolored.bluemap.api.markers;

import com.flowpowered.math.vector.Vector2i;
import com.flowpowered.math.vector.Vector3d;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class HtmlMarker extends Marker {
    private final Vector3d position;
    private final String html;
    private final Vector2i anchor;
    private final String[] styleClasses;

    private HtmlMarker(Builder b) {
        super("html", b.label);
        if (b.position == null) throw new IllegalStateException("An html marker needs a position");
        if (b.html == null) throw new IllegalStateException("An html marker needs its html");
        position = b.position;
        html = b.html;
        anchor = b.anchor;
        styleClasses = b.styleClasses;
    }

    public static Builder builder() { return new Builder(); }

    @Override public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.add("position", point(position));
        json.addProperty("html", html);
        JsonObject at = new JsonObject();
        at.addProperty("x", anchor.getX());
        at.addProperty("y", anchor.getY());
        json.add("anchor", at);
        JsonArray classes = new JsonArray();
        for (String style : styleClasses) classes.add(style);
        json.add("styleClasses", classes);
        return json;
    }

    public static final class Builder {
        private String label;
        private Vector3d position;
        private String html;
        private Vector2i anchor = Vector2i.ZERO;
        private String[] styleClasses = new String[0];

        private Builder() {}

        public Builder label(String label) { this.label = label; return this; }

        public Builder position(double x, double y, double z) { this.position = new Vector3d(x, y, z); return this; }

        public Builder html(String html) { this.html = html; return this; }

        public Builder anchor(Vector2i anchor) { this.anchor = anchor; return this; }

        public Builder styleClasses(String... styleClasses) { this.styleClasses = styleClasses.clone(); return this; }

        public HtmlMarker build() { return new HtmlMarker(this); }
    }
}
