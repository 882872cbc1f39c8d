// Stand-in for Minecraft's Level: one dimension's blocks, block entities and time.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Registry<Level>> DIMENSION_KEY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION_KEY, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION_KEY, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION_KEY, ResourceLocation.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final ChunkSource chunks = new ChunkSource(this);
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean isClientSide() { return clientSide; }

    public MinecraftServer getServer() { return null; }

    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public ChunkSource getChunkSource() { return chunks; }

    public int getMinBuildHeight() { return -64; }

    public int getMaxBuildHeight() { return 320; }

    public long getGameTime() { return gameTime; }

    /** Moves the level's clock on one tick (the stand-in's tick does this). */
    public void advanceTime() { gameTime++; }

    private final net.minecraft.world.level.border.WorldBorder border = new net.minecraft.world.level.border.WorldBorder();

    public net.minecraft.world.level.border.WorldBorder getWorldBorder() { return border; }

    public LevelChunk getChunk(int chunkX, int chunkZ) { return chunks.getChunkNow(chunkX, chunkZ); }

    /** One above the highest block of the column that is not air (or the bottom when it is all air). */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (!getBlockState(new BlockPos(x, y, z)).isAir()) return y + 1;
        }
        return getMinBuildHeight();
    }

    public LevelChunk getChunkAt(BlockPos at) { return chunks.getChunkNow(at.getX() >> 4, at.getZ() >> 4); }

    public BlockState getBlockState(BlockPos at) { return getChunkAt(at).getBlockState(at); }

    /** Sets a block, dropping a block entity the new block does not keep; false when nothing changed. */
    public boolean setBlock(BlockPos at, BlockState state, int flags) {
        LevelChunk chunk = getChunkAt(at);
        BlockState old = chunk.setBlockState(at, state, false);
        if (old == null) return false;
        if (old.getBlock() != state.getBlock()) {
            chunk.getBlockEntities().remove(at);
            if (state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock maker) {
                BlockEntity made = maker.newBlockEntity(at, state);
                if (made != null) setBlockEntity(made);
            }
        } else if (getBlockEntity(at) != null) {
            getBlockEntity(at).setBlockState(state);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos at, BlockState state) { return setBlock(at, state, 3); }

    /** Every chunk is at hand in the stand-in. */
    public boolean isLoaded(BlockPos at) { return true; }

    public BlockEntity getBlockEntity(BlockPos at) { return getChunkAt(at).getBlockEntity(at); }

    public void setBlockEntity(BlockEntity entity) {
        entity.setLevel(this);
        getChunkAt(entity.getBlockPos()).getBlockEntities().put(entity.getBlockPos(), entity);
    }

    public void removeBlockEntity(BlockPos at) { getChunkAt(at).getBlockEntities().remove(at); }

    /** A sound at a place, for everyone near but the player given; the stand-in has no speakers. */
    public void playSound(net.minecraft.world.entity.player.Player except, BlockPos at, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {}

    /** An entity's status byte for the clients tracking it (hurt, shield broken...); the stand-in shows none. */
    public void broadcastEntityEvent(net.minecraft.world.entity.Entity entity, byte event) {}
}
