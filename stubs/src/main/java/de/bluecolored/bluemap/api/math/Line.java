// Stand-in for BlueMap's Line: an open line through points in the world.
package de.bluecolored.bluemap.api.math;

import com.flowpowered.math.vector.Vector3d;

public final class Line {
    private final Vector3d[] points;

    public Line(Vector3d... points) {
        if (points.length < 2) throw new IllegalArgumentException("A line needs at least 2 points, got " + points.length);
        this.points = points.clone();
    }

    public Vector3d[] getPoints() { return points.clone(); }
}
