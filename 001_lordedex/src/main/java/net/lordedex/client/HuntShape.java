/*
 * Converts hex corners to world points through Hex.Corner.point. Each point is memoised so that a
 * corner shared by several sides and a pylon maps to one Point. Each side is cut into equal spans,
 * and posts reuse the same points; a pylon corner that no side used gets a fresh one.
 * distanceSquared measures how far a position lies from a side.
 */
package net.lordedex.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lordedex.law.Hex;

/** World-space form of the hunt geometry: each side split into spans of at most HuntField.SPAN along its length, plus one post per corner; shared corners map to the same point. */
public record HuntShape(List<HuntShape.Side> sides, List<HuntShape.Post> posts) {
    public record Point(double x, double z) {}

    /** One piece of a side, with its distance along the side at both ends. */
    public record Span(Point from, Point to, double alongFrom, double alongTo) {}

    public record Side(Point from, Point to, int size, boolean seat,
                       List<HuntShape.Span> spans) {
        /**
         * Projects onto the segment's line, clamps t to [0, 1] and measures to that point. E.g.
         * from (0,0) to (10,0) with (15,3): t = 1.5 clamps to 1, leaving 5² + 3² = 34.
         */
        public double distanceSquared(double x, double z) {
            var dx = to.x() - from.x();
            var dz = to.z() - from.z();
            var reach = dx * dx + dz * dz;
            // A zero-length side measures to its from point.
            var t = reach == 0.0
                    ? 0.0
                    : ((x - from.x()) * dx + (z - from.z()) * dz) / reach;
            t = Math.max(0.0, Math.min(1.0, t));
            var px = x - (from.x() + dx * t);
            var pz = z - (from.z() + dz * t);
            return px * px + pz * pz;
        }
    }

    public record Post(Point at, int size, boolean seat) {}

    public static HuntShape prepare(HuntCells.Geometry geometry) {
        Map<Hex.Corner, Point> points = new HashMap<>();
        List<Side> sides = new ArrayList<>();
        for (var side : geometry.sides()) {
            var from = points.computeIfAbsent(side.from(), HuntShape::point);
            var to = points.computeIfAbsent(side.to(), HuntShape::point);
            int size = side.from().size();
            // Rounds size / SPAN up: size 8 gives 1 span, 9 gives 2, 20 gives 3.
            int count = (size - 1) / HuntField.SPAN + 1;
            var spans = new ArrayList<Span>(count);
            var first = from;
            for (int index = 1; index <= count; index++) {
                double fraction = (double) index / count;
                // The last span ends exactly at to rather than at an interpolated point, so no
                // rounding gap opens at the corner.
                var next = index == count
                        ? to
                        : new Point(from.x() + (to.x() - from.x()) * fraction,
                        from.z() + (to.z() - from.z()) * fraction);
                // Along values are in units of size. For size 20 and 3 spans they run 0 to 6.67,
                // 6.67 to 13.33 and 13.33 to 20.
                spans.add(new Span(first, next, size * (double) (index - 1) / count, size * fraction));
                first = next;
            }
            sides.add(new Side(from, to, size, side.seat(), List.copyOf(spans)));
        }
        var posts = geometry.pylons().stream()
                .map(post -> new Post(points.computeIfAbsent(post.corner(), HuntShape::point),
                        post.corner().size(), post.seat()))
                .toList();
        return new HuntShape(List.copyOf(sides), posts);
    }

    private static Point point(Hex.Corner corner) {
        double[] value = corner.point();
        return new Point(value[0], value[1]);
    }
}
