package net.lordedex.atmos.seal;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.lordedex.atmos.registry.AtmosTags;

/**
 * What a block offers the fill at each of its six faces, read from its collision shape.
 *
 * <p>The mask is cached per state. Dynamic shapes and blocks with block entities are read fresh
 * every time.
 */
public final class FaceRule {
    private FaceRule() {}

    /** The mask with every face closed. */
    public static final int ALL = 0b111111;

    /** For {@code Direction.ordinal()}. Hoisted because {@link Direction#values()} allocates. */
    private static final Direction[] DIRECTIONS = Direction.values();

    /** Keyed by state identity, guarded by its own lock. */
    private static final Map<BlockState, Integer> CACHE = new IdentityHashMap<>();

    /** A bit per direction: set means that face is closed. */
    public static int maskOf(VoxelShape shape) {
        int mask = 0;
        for (Direction d : DIRECTIONS) {
            if (Block.isFaceFull(shape, d)) {
                // The bit index is Direction.ordinal(), the layout Grid.faces documents.
                mask |= 1 << d.ordinal();
            }
        }
        return mask;
    }

    public static int mask(BlockGetter level, BlockPos pos, BlockState state) {
        // Checked before SEALS, so a state in both tags counts as open.
        if (state.isAir() || state.is(AtmosTags.Blocks.AIR_PASSES)) {
            return 0;
        }
        if (state.is(AtmosTags.Blocks.SEALS)) {
            return ALL;
        }
        // Water and lava sources close every face.
        FluidState fluid = state.getFluidState();
        if (fluid.isSource() && (fluid.getType() == Fluids.WATER || fluid.getType() == Fluids.LAVA)) {
            return ALL;
        }
        // A dynamic shape depends on the position, so it cannot be cached per state; neither is a
        // block carrying a block entity.
        if (state.getBlock().hasDynamicShape() || state.hasBlockEntity()) {
            return maskOf(state.getCollisionShape(level, pos));
        }
        // IdentityHashMap is not thread-safe, so the lookup and the insert share one lock.
        synchronized (CACHE) {
            Integer known = CACHE.get(state);
            if (known != null) {
                return known;
            }
            int computed = maskOf(state.getCollisionShape(level, pos));
            CACHE.put(state, computed);
            return computed;
        }
    }

    /** Clears the cached masks. */
    public static void forget() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }
}
