// Stand-in for BlueMap's Shape: a closed outline on the map plane, points as (x, z).
package de.bluecolored.bluemap.api.math;

import java.util.Collection;

import com.flowpowered.math.vector.Vector2d;

public final class Shape {
    private final Vector2d[] points;

    public Shape(Vector2d... points) {
        if (points.length < 3) throw new IllegalArgumentException("A shape needs at least 3 points, got " + points.length);
        this.points = points.clone();
    }

    public Shape(Collection<Vector2d> points) {
        this(points.toArray(new Vector2d[0]));
    }

    public Vector2d[] getPoints() { return points.clone(); }
}
