/*
 * Answers the flood fill's per-cell questions from a server level, using only chunks that are
 * already loaded. faces turns the block state into a closed-face mask through FaceRule, and clamps
 * cells outside the build height. skyHeight reads the motion-blocking heightmap. traits and rating
 * read the same block state to flag leaves, flames and open doors, and to look up the wall rating.
 * All four cell methods reuse one mutable position.
 */
package net.lordedex.atmos.seal;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.AbstractCandleBlock;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/** Reads the world through chunks that are already loaded; it never loads one. */
final class LevelGrid implements Grid {
    private final ServerLevel level;
    /**
     * Each call sets this position before reading it, so no result depends on an earlier call's
     * coordinates.
     */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    LevelGrid(ServerLevel level) {
        this.level = level;
    }

    @Override
    public int faces(int x, int y, int z) {
        // Below the world every face counts as closed, so the fill treats the bottom as a floor;
        // at or above the top limit every face is open.
        if (y < level.getMinBuildHeight()) {
            return FaceRule.ALL;
        }
        if (y >= level.getMaxBuildHeight()) {
            return 0;
        }
        // x >> 4 is floor division, so x = -1 maps to chunk -1; getChunkNow gives null instead of
        // loading the chunk.
        LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        if (chunk == null) {
            return UNLOADED;
        }
        pos.set(x, y, z);
        return FaceRule.mask(level, pos, chunk.getBlockState(pos));
    }

    @Override
    public int skyHeight(int x, int z) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
    }

    @Override
    public int traits(int x, int y, int z) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        if (chunk == null) {
            // Fill only counts traits after faces has found the chunk loaded, so this empty answer
            // is a fallback.
            return 0;
        }
        BlockState state = chunk.getBlockState(pos.set(x, y, z));
        int bits = 0;
        if (living(state)) {
            bits |= Grid.TRAIT_LEAF;
        }
        if (flame(state)) {
            bits |= Grid.TRAIT_FIRE;
        }
        if (openDoor(state)) {
            bits |= Grid.TRAIT_DOOR;
        }
        return bits;
    }

    /** An open door, trapdoor or fence gate. */
    private static boolean openDoor(BlockState state) {
        // A door that lacks the OPEN property, or has it set to false, gives no trait.
        return (state.is(BlockTags.DOORS) || state.is(BlockTags.TRAPDOORS) || state.is(BlockTags.FENCE_GATES))
                && state.hasProperty(BlockStateProperties.OPEN)
                && state.getValue(BlockStateProperties.OPEN);
    }

    @Override
    public int rating(int x, int y, int z) {
        // Below the world counts as rated against every layer.
        if (y < level.getMinBuildHeight()) {
            return EnvelopeRule.RATED_EVERYWHERE;
        }
        LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        if (chunk == null) {
            return UNLOADED;
        }
        return Ratings.of(chunk.getBlockState(pos.set(x, y, z)));
    }

    /** Leaves that are not persistent. */
    private static boolean living(BlockState state) {
        if (!state.is(BlockTags.LEAVES)) {
            return false;
        }
        // Leaves without a PERSISTENT property count as living.
        return !state.hasProperty(LeavesBlock.PERSISTENT) || !state.getValue(LeavesBlock.PERSISTENT);
    }

    private static boolean flame(BlockState state) {
        Block block = state.getBlock();
        // Fire, torches and lanterns always count as flames; campfires and candles count only
        // while LIT.
        return block instanceof BaseFireBlock
                || block instanceof TorchBlock
                || block instanceof LanternBlock
                || (block instanceof CampfireBlock && state.getValue(CampfireBlock.LIT))
                || (block instanceof AbstractCandleBlock && state.getValue(AbstractCandleBlock.LIT));
    }

    @Override
    public int extraCapacity(int x, int y, int z) {
        // No cell here grants extra capacity, so a fill over this grid keeps its starting capacity
        // and never records scrubbers.
        return 0;
    }
}
