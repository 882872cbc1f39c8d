/*
 * Handles hidden loot caches at registered block sites outside charted land. reachedFor checks
 * that the site is registered, then refills it for one player through PersonalLoot when that is
 * installed, or refills the shared container otherwise. A per-site stamp in PolisState.caches,
 * measured on the drift clock, gates each refill by a season whose length depends on the depth
 * layer. Wait messages turn drift time into wall time, adding any calm period still running.
 */
package net.lordedex.server;

import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.lordedex.Vanilla;
import net.lordedex.land.Veil;

public final class DarkCache {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    /**
     * Refill season per depth layer, indexed by layer. Its length must equal Veil.bands(), which
     * the constructor checks.
     */
    private static final long[] SEASONS = {
            DAY_MILLIS,
            7 * DAY_MILLIS,
            7 * DAY_MILLIS,
            7 * DAY_MILLIS,
            14 * DAY_MILLIS,
            14 * DAY_MILLIS,
            14 * DAY_MILLIS
    };

    static Component waitOf(long millisLeft) {
        long hours = CacheSeason.hoursOf(millisLeft);
        // Shows hours below 48 and whole days from there up, rounded up. For example, 50 hours
        // shows as 3 days.
        return hours < 48
                ? Component.translatable("polis.chat.cache_hours", hours)
                : Component.translatable("polis.chat.cache_days", (hours + 23) / 24);
    }
    /**
     * Fourteen days with the table above. Stamps older than twice this are pruned.
     */
    private static final long LONGEST_SEASON =
            Arrays.stream(SEASONS).max().orElse(DAY_MILLIS);

    private static final String[] TABLES = {
            "polis:dark_cache",
            "polis:dark_cache_deep",
            "polis:dark_cache_far"
    };

    /**
     * Maps each depth layer to an index into TABLES. Layers 0–1 use the first table, 2–3 the
     * second, and 4–6 the third.
     */
    private static final int[] TIER_OF_LAYER = {0, 0, 1, 1, 2, 2, 2};

    private final PolisState state;
    private final LandService land;

    public DarkCache(PolisState state, LandService land) {
        // Fails at construction if either per-layer table is out of step with the band count, so
        // no later lookup can run past an array.
        if (SEASONS.length != Veil.bands() || TIER_OF_LAYER.length != Veil.bands()) {
            throw new IllegalStateException("DarkCache has "
                    + SEASONS.length + " seasons and " + TIER_OF_LAYER.length
                    + " tiers for " + Veil.bands() + " layers");
        }
        this.state = state;
        this.land = land;
    }

    public enum Reach { NOTHING, MOVED, TAKEN }

    public Reach reachedFor(ServerPlayer who, Level level, BlockPos pos, Direction face) {
        BlockEntity box = level.getBlockEntity(pos);
        if (box == null) return Reach.NOTHING;
        if (who.isSpectator()) return Reach.NOTHING;
        // Sneaking with an item in the main hand returns NOTHING.
        if (who.isSecondaryUseActive() && !who.getMainHandItem().isEmpty()) return Reach.NOTHING;

        String dimension = LandService.dimensionOf(level);
        String key = keyOf(dimension, pos);
        if (!state.cacheSites.contains(key)) return Reach.NOTHING;
        // Sites inside charted land, or in a dimension that land reports as elsewhere, never act
        // as caches even if they are registered.
        if (land.answersAt(dimension, pos.getX(), pos.getZ())) return Reach.NOTHING;
        if (land.elsewhere(dimension)) return Reach.NOTHING;

        long wall = System.currentTimeMillis();
        // The season runs on the drift clock. The wall clock is kept only for the wait shown to
        // the player.
        long now = state.drift.now(wall);
        int layer = layerAt(dimension, pos.getX(), pos.getZ());

        PersonalLoot loot = PersonalLoot.installed();
        return loot.present()
                ? personal(who, level, pos, face, box, loot, layer, key, now, wall)
                : shared(who, box, layer, key, now, wall);
    }

    private Reach shared(ServerPlayer who, BlockEntity box, int layer, String key, long now, long wall) {
        // The season is shared by everyone. Until it runs out, the player is told the wait and
        // nothing opens.
        long season = SEASONS[layer];
        Long opened = state.caches.get(key);
        if (!CacheSeason.ran(opened, now, season)) {
            Herald.chat(who.getUUID(), ChatFormatting.GRAY, "polis.chat.cache_empty",
                    waitOf(wallWait(opened + season - now, wall)));
            return Reach.NOTHING;
        }
        if (!(box instanceof RandomizableContainerBlockEntity fillable)) return Reach.NOTHING;
        // The shared path passes the table name without its "polis:" prefix, while the personal
        // path passes the full id.
        if (!Vanilla.loot(box, TABLES[TIER_OF_LAYER[layer]].substring("polis:".length()), who.getRandom().nextLong())) return Reach.NOTHING;

        // Unpacks the loot at once with this player as context, and marks the block entity changed
        // so it is saved.
        fillable.unpackLootTable(who);
        box.setChanged();
        // The site is stamped only after the loot is set, so a failed refill leaves the season
        // open for another try.
        stamp(key, now);
        Herald.chat(who.getUUID(), ChatFormatting.GOLD, "polis.chat.cache_opened",
                waitOf(wallWait(season, wall)));
        return Reach.MOVED;
    }

    private Reach personal(ServerPlayer who, Level level, BlockPos pos, Direction face, BlockEntity firstSight,
                           PersonalLoot loot, int layer, String key, long now, long wall) {
        long season = SEASONS[layer];
        BlockEntity box = firstSight;
        Long started = state.caches.get(key);
        boolean due = CacheSeason.ran(started, now, season);
        boolean converted = false;

        // A plain container is turned into a personal one only when a refill is due. Otherwise the
        // player just gets the wait.
        if (!loot.isPersonal(box)) {
            if (!due) {
                Herald.chat(who.getUUID(), ChatFormatting.GRAY, "polis.chat.cache_empty",
                        waitOf(wallWait(started + season - now, wall)));
                return Reach.NOTHING;
            }
            if (!loot.convert(level, pos)) return Reach.NOTHING;
            // Fetches the block entity again, since the conversion can leave a different one at
            // this position.
            box = level.getBlockEntity(pos);
            converted = true;
        }

        if (due) {
            // A freshly converted box skips refresh and goes straight to being armed.
            if (!converted) loot.refresh(level, box);
            if (!loot.arm(box, TABLES[TIER_OF_LAYER[layer]], who.getRandom().nextLong())) return Reach.NOTHING;
            stamp(key, now);
            // Resets the start so the message below shows a full season.
            started = now;
        }
        who.displayClientMessage(Component.translatable("polis.chat.cache_own",
                waitOf(wallWait(started + season - now, wall))).withStyle(ChatFormatting.GOLD), true);
        // The converted container is opened for the player directly and reported as TAKEN.
        // Otherwise a due refill gives MOVED and a box that is not due gives NOTHING.
        if (converted) {
            loot.open(who, pos, face);
            return Reach.TAKEN;
        }
        return due ? Reach.MOVED : Reach.NOTHING;
    }

    // Drift time left plus any remaining calm period, in wall-clock millis.
    private long wallWait(long driftLeft, long wall) {
        long calmEnds = state.drift.calmEnds(wall);
        // Clamps a negative drift remainder to zero and adds any calm period still left. For
        // example, 2h of drift plus a calm ending in 3h gives 5h.
        return Math.max(0L, driftLeft) + (calmEnds > 0 ? calmEnds - wall : 0L);
    }

    public boolean isSite(Level level, BlockPos pos) {
        return state.cacheSites.contains(keyOf(LandService.dimensionOf(level), pos));
    }

    public enum Site { ADDED, ALREADY, REMOVED, ABSENT, CHARTED }

    public Site register(Level level, BlockPos pos) {
        String dimension = LandService.dimensionOf(level);
        // Refuses positions inside charted land, so those can never become cache sites.
        if (land.answersAt(dimension, pos.getX(), pos.getZ()) || land.elsewhere(dimension)) return Site.CHARTED;
        return state.cacheSites.add(keyOf(dimension, pos)) ? Site.ADDED : Site.ALREADY;
    }

    public Site unregister(Level level, BlockPos pos) {
        String key = keyOf(LandService.dimensionOf(level), pos);
        BlockEntity box = level.getBlockEntity(pos);
        // Clears the loot setup from the block, if one is there, before the stamp and site are
        // forgotten.
        if (box != null) Vanilla.unloot(box);
        state.caches.remove(key);
        return state.cacheSites.remove(key) ? Site.REMOVED : Site.ABSENT;
    }

    public List<String> sites() {
        // Returns an unmodifiable copy, so callers cannot change the site set.
        return List.copyOf(state.cacheSites);
    }

    private void stamp(String key, long now) {
        state.caches.put(key, now);
        // Each stamp also sweeps out entries older than twice the longest season (28 days), which
        // keeps the map from growing without bound.
        state.caches.values().removeIf(before -> now - before > LONGEST_SEASON * 2);
    }

    private static String keyOf(String dimension, BlockPos p) {
        // For example, "minecraft:overworld;10;64;-5". The y coordinate is part of the key, so
        // stacked containers are separate sites.
        return dimension + ";" + p.getX() + ";" + p.getY() + ";" + p.getZ();
    }

    private int layerAt(String dimension, int blockX, int blockZ) {
        // Clamps the band to the last season index, so a band past the tables uses the deepest
        // layer.
        return Math.min(SEASONS.length - 1,
                Veil.bandOf(land.depthPastLine(dimension, blockX, blockZ)));
    }
}
