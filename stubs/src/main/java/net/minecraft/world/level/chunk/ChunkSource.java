// Stand-in for Minecraft's ChunkSource: a level's chunks; in the stand-in every chunk is at hand, made (and its load posted) when first
// asked for, or read back from the level's save.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ChunkSource {
    private final Level level;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public ChunkSource(Level level) {
        this.level = level;
    }

    /** New chunks whose load is still to be posted, oldest first; a listener's own new chunks wait their turn. */
    private final java.util.ArrayDeque<LevelChunk> unposted = new java.util.ArrayDeque<>();
    private boolean posting;

    /** The chunk at chunk coordinates, made when first asked for; a server level posts ChunkEvent.Load (new) for it. */
    public LevelChunk getChunkNow(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk != null) return chunk;
        chunk = new LevelChunk(level, new ChunkPos(x, z));
        chunks.put(key, chunk);
        if (!level.isClientSide()) posted(chunk);
        return chunk;
    }

    private void posted(LevelChunk chunk) {
        unposted.add(chunk);
        if (posting) return;
        posting = true;
        try {
            for (LevelChunk next; (next = unposted.poll()) != null; ) {
                net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ChunkEvent.Load(next, true));
            }
        } finally {
            posting = false;
        }
    }

    public Iterable<LevelChunk> loaded() { return chunks.values(); }

    /**
     * The chunks as the level's save keeps them: every chunk made so far (so it loads again as an old one), with the time
     * players spent in it, its blocks, its block entities (each with its kind's id and position) and its saved attachments.
     */
    public CompoundTag save(HolderLookup.Provider registries) {
        ListTag all = new ListTag();
        for (LevelChunk chunk : chunks.values()) {
            CompoundTag saved = new CompoundTag();
            saved.putInt("xPos", chunk.getPos().x);
            saved.putInt("zPos", chunk.getPos().z);
            saved.putLong("InhabitedTime", chunk.getInhabitedTime());
            ListTag blocks = new ListTag();
            chunk.states.forEach((pos, state) -> {
                CompoundTag block = NbtUtils.writeBlockState(state);
                block.putLong("pos", pos);
                blocks.add(block);
            });
            saved.put("blocks", blocks);
            ListTag entities = new ListTag();
            for (BlockEntity entity : chunk.blockEntities.values()) if (!entity.isRemoved()) entities.add(entity.saveWithFullMetadata(registries));
            saved.put("block_entities", entities);
            CompoundTag attachments = chunk.serializeAttachments(registries);
            if (attachments != null) saved.put("neoforge:attachments", attachments);
            all.add(saved);
        }
        CompoundTag root = new CompoundTag();
        root.put("chunks", all);
        return root;
    }

    /**
     * Reads the saved chunks back as the world opens, as the game loads chunks from disk: their blocks set as they were
     * (no block told, no event posted) and their attachments; then each block entity made by its registered kind, put in
     * the level and loaded; then each one's onLoad, and ChunkEvent.Load for each chunk, not new.
     */
    public void load(CompoundTag root, HolderLookup.Provider registries) {
        java.util.List<LevelChunk> read = new java.util.ArrayList<>();
        java.util.List<CompoundTag> kept = new java.util.ArrayList<>();
        for (Tag one : root.getList("chunks", Tag.TAG_COMPOUND)) {
            CompoundTag saved = (CompoundTag) one;
            ChunkPos pos = new ChunkPos(saved.getInt("xPos"), saved.getInt("zPos"));
            LevelChunk chunk = chunks.computeIfAbsent(pos.toLong(), key -> new LevelChunk(level, pos));
            chunk.setInhabitedTime(saved.getLong("InhabitedTime"));
            for (Tag block : saved.getList("blocks", Tag.TAG_COMPOUND)) {
                chunk.setBlockState(BlockPos.of(((CompoundTag) block).getLong("pos")), NbtUtils.readBlockState(BuiltInRegistries.BLOCK, (CompoundTag) block), false);
            }
            if (saved.contains("neoforge:attachments")) chunk.deserializeAttachments(registries, saved.getCompound("neoforge:attachments"));
            for (Tag entity : saved.getList("block_entities", Tag.TAG_COMPOUND)) kept.add((CompoundTag) entity);
            read.add(chunk);
        }
        java.util.List<BlockEntity> loaded = new java.util.ArrayList<>();
        for (CompoundTag tag : kept) {
            BlockPos at = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
            BlockState state = level.getBlockState(at);
            var type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(ResourceLocation.tryParse(tag.getString("id"))).orElse(null);
            BlockEntity made = type == null || !state.hasBlockEntity() ? null : type.create(at, state);
            if (made == null) {
                System.out.println("[game] skipped the block entity " + tag.getString("id") + " at " + at.toShortString());
                continue;
            }
            level.setBlockEntity(made);
            made.loadWithComponents(tag, registries);
            loaded.add(made);
        }
        loaded.forEach(BlockEntity::onLoad);
        for (LevelChunk chunk : read) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ChunkEvent.Load(chunk, false));
    }

    /** The chunk at chunk coordinates; every chunk is full and at hand in the stand-in. */
    public LevelChunk getChunk(int x, int z, net.minecraft.world.level.chunk.status.ChunkStatus status, boolean load) {
        // Status and load are ignored. In the game, with load false, a chunk that is not loaded
        // gives null.
        return getChunkNow(x, z);
    }
}
