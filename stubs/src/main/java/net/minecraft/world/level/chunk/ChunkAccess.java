// Stand-in for Minecraft's ChunkAccess: a chunk, loaded or being generated.
package net.minecraft.world.level.chunk;

public abstract class ChunkAccess extends net.neoforged.neoforge.attachment.AttachmentHolder implements net.minecraft.world.level.BlockGetter {
    public abstract net.minecraft.world.level.ChunkPos getPos();
}
