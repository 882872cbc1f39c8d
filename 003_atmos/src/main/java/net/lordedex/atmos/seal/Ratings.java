package net.lordedex.atmos.seal;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.lordedex.atmos.registry.AtmosTags;

/**
 * What a wall can deny, as an ordinal: the deepest rated tag layer a block state belongs to.
 */
public final class Ratings {
    private Ratings() {}

    /** Keyed by state identity. */
    private static final Map<BlockState, Integer> CACHE = new IdentityHashMap<>();

    public static int of(BlockState state) {
        // IdentityHashMap is not thread-safe, so the lookup and the insert share one lock.
        synchronized (CACHE) {
            Integer known = CACHE.get(state);
            if (known != null) {
                return known;
            }
            int deepest = EnvelopeRule.RATED_NOWHERE;
            // Later layers overwrite earlier ones, so a state in layers 0 and 2 rates 2; a state
            // in none rates RATED_NOWHERE.
            for (int layer = 0; layer < AtmosTags.Blocks.RATED.size(); layer++) {
                if (state.is(AtmosTags.Blocks.RATED.get(layer))) {
                    deepest = layer;
                }
            }
            CACHE.put(state, deepest);
            return deepest;
        }
    }

    /** Clears the cached ratings. */
    public static void forget() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }
}
