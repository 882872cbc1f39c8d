// Stand-in for Minecraft's Vec3i: three int coordinates.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    protected int x, y, z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public double distSqr(Vec3i o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public int distManhattan(Vec3i o) { return Math.abs(x - o.x) + Math.abs(y - o.y) + Math.abs(z - o.z); }

    @Override public boolean equals(Object o) {
        return o instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
    }

    @Override public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override public int compareTo(Vec3i o) {
        return y != o.y ? Integer.compare(y, o.y) : z != o.z ? Integer.compare(z, o.z) : Integer.compare(x, o.x);
    }

    /**
     * This prints [x, y, z], while the game prints the simple class name then {x=1, y=2, z=3};
     * SectionPos inherits this form here.
     */
    @Override public String toString() { return "[" + x + ", " + y + ", " + z + "]"; }

    /** Squared distance from the middle of this block to a point. */
    public double distToCenterSqr(double px, double py, double pz) {
        double dx = x + 0.5 - px, dy = y + 0.5 - py, dz = z + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToCenterSqr(net.minecraft.world.phys.Vec3 point) { return distToCenterSqr(point.x, point.y, point.z); }

    /** Whether the other position is less than distance away (between block corners). */
    public boolean closerThan(Vec3i other, double distance) { return distSqr(other) < distance * distance; }
}
