// Stand-in for Minecraft's SectionPos: a 16-block cube's coordinates, and the block-to-section shifts.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    public SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static int blockToSectionCoord(int block) { return block >> 4; }

    public static int sectionToBlockCoord(int section) { return section << 4; }

    public static SectionPos of(BlockPos pos) {
        return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    /** Packs as the game does: 22 bits x, 22 bits z, 20 bits y. */
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    public long asLong() { return asLong(x, y, z); }

    public static int x(long packed) { return (int) (packed << 0 >> 42); }

    public static int y(long packed) { return (int) (packed << 44 >> 44); }

    public static int z(long packed) { return (int) (packed << 22 >> 42); }

    public int x() { return x; }

    public int y() { return y; }

    public int z() { return z; }

    public static int blockToSectionCoord(double block) { return (int) Math.floor(block) >> 4; }
}
