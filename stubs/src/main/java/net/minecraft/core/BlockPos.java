// Stand-in for Minecraft's BlockPos: a block's position, packed into a long as the game packs it.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;
    private static final int Z_SHIFT = Y_BITS, X_SHIFT = Y_BITS + XZ_BITS;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static long asLong(int x, int y, int z) {
        return ((x & XZ_MASK) << X_SHIFT) | ((z & XZ_MASK) << Z_SHIFT) | (y & Y_MASK);
    }

    public long asLong() { return asLong(x, y, z); }

    public static int getX(long packed) { return (int) (packed << (64 - X_SHIFT - XZ_BITS) >> (64 - XZ_BITS)); }

    public static int getY(long packed) { return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS)); }

    public static int getZ(long packed) { return (int) (packed << (64 - Z_SHIFT - XZ_BITS) >> (64 - XZ_BITS)); }

    public static BlockPos of(long packed) { return new BlockPos(getX(packed), getY(packed), getZ(packed)); }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(Vec3 v) { return containing(v.x, v.y, v.z); }

    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos above() { return offset(0, 1, 0); }

    public BlockPos above(int n) { return offset(0, n, 0); }

    public BlockPos below() { return offset(0, -1, 0); }

    public BlockPos below(int n) { return offset(0, -n, 0); }

    public BlockPos relative(Direction d) { return offset(d.getStepX(), d.getStepY(), d.getStepZ()); }

    public BlockPos relative(Direction d, int n) { return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }

    public BlockPos immutable() { return this; }

    public BlockPos atY(int y) { return new BlockPos(x, y, z); }

    public Vec3 getCenter() { return Vec3.atCenterOf(this); }

    public String toShortString() { return x + ", " + y + ", " + z; }

    @Override public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }

    /** A position that moves: set() changes it in place, for walking columns without making positions. */
    public static class MutableBlockPos extends BlockPos {
        private int mx, my, mz;

        public MutableBlockPos() { super(0, 0, 0); }

        public MutableBlockPos set(int x, int y, int z) {
            this.mx = x;
            this.my = y;
            this.mz = z;
            return this;
        }

        @Override public int getX() { return mx; }

        @Override public int getY() { return my; }

        @Override public int getZ() { return mz; }

        @Override public long asLong() { return asLong(mx, my, mz); }

        @Override public BlockPos immutable() { return new BlockPos(mx, my, mz); }

        @Override public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(mx + dx, my + dy, mz + dz); }

        @Override public BlockPos atY(int y) { return new BlockPos(mx, y, mz); }

        @Override public Vec3 getCenter() { return Vec3.atCenterOf(immutable()); }

        @Override public String toShortString() { return immutable().toShortString(); }

        @Override public String toString() { return immutable().toString(); }

        @Override public boolean equals(Object o) { return o instanceof Vec3i v && v.getX() == mx && v.getY() == my && v.getZ() == mz; }

        @Override public int hashCode() { return immutable().hashCode(); }
    }
}
