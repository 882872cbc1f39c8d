package net.lordedex.atmos.seal;

import net.minecraft.core.BlockPos;

/**
 * Cells as packed longs, packed exactly as {@link BlockPos#asLong} packs them, so a cell and a
 * block position are the same number; and the six steps by {@code Direction.ordinal()} (down, up,
 * north, south, west, east), a face bit being {@code 1 << ordinal}.
 */
public final class Cells {
    /** X step of each direction, by ordinal. */
    public static final int[] DX = {0, 0, 0, 0, -1, 1};
    /** Y step of each direction, by ordinal. */
    public static final int[] DY = {-1, 1, 0, 0, 0, 0};
    /** Z step of each direction, by ordinal. */
    public static final int[] DZ = {0, 0, -1, 1, 0, 0};

    private Cells() {
    }

    public static long pack(int x, int y, int z) {
        return BlockPos.asLong(x, y, z);
    }

    public static int x(long cell) {
        return BlockPos.getX(cell);
    }

    public static int y(long cell) {
        return BlockPos.getY(cell);
    }

    public static int z(long cell) {
        return BlockPos.getZ(cell);
    }

    /** The direction facing the other way: down and up, north and south, west and east are pairs. */
    public static int opposite(int d) {
        // The ordinals pair as 0/1, 2/3 and 4/5, so flipping the low bit swaps them. For example,
        // north (2) becomes south (3).
        return d ^ 1;
    }

    /** Whether two cells lie within {@code r} of each other on every axis. */
    public static boolean within(long a, long b, int r) {
        // This checks the greatest axis distance, so r marks out a cube 2r+1 cells wide. With r=0,
        // only the same cell passes.
        return Math.abs(x(a) - x(b)) <= r && Math.abs(y(a) - y(b)) <= r && Math.abs(z(a) - z(b)) <= r;
    }
}
