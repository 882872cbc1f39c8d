// Stand-in for Minecraft's ChunkStatus: how far a chunk is generated; the stand-in's chunks are all full.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    public static final ChunkStatus FULL = new ChunkStatus("full");

    @Override public String toString() { return name; }
}
