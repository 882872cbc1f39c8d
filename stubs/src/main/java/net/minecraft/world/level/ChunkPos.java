// Stand-in for Minecraft's ChunkPos: a chunk's coordinates, packed as the game packs them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int x, z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public ChunkPos(long packed) {
        this((int) packed, (int) (packed >> 32));
    }

    public static long asLong(int x, int z) { return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32; }

    public long toLong() { return asLong(x, z); }

    public int getMinBlockX() { return x << 4; }

    public int getMinBlockZ() { return z << 4; }

    public int getMaxBlockX() { return (x << 4) + 15; }

    public int getMaxBlockZ() { return (z << 4) + 15; }

    @Override public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }

    /**
     * The hash comes from the packed long, so its values differ from the game's own ChunkPos hash.
     */
    @Override public int hashCode() { return Long.hashCode(toLong()); }

    @Override public String toString() { return "[" + x + ", " + z + "]"; }

    public static long asLong(net.minecraft.core.BlockPos pos) { return asLong(pos.getX() >> 4, pos.getZ() >> 4); }
}
