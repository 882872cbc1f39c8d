package net.lordedex.atmos.seal;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.gameevent.GameEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.lordedex.atmos.life.GrowLamps;

/** Makes the sealer react to the world: block changes, explosions, fluids, unloads, ticks and spawns. */
public final class SealEvents {
    /** The game events that can change what a room seals. */
    private static final List<Holder.Reference<GameEvent>> MOVES_A_ROOM = List.of(
            GameEvent.BLOCK_OPEN,
            GameEvent.BLOCK_CLOSE,
            GameEvent.BLOCK_PLACE,
            GameEvent.BLOCK_DESTROY,
            GameEvent.BLOCK_CHANGE,
            GameEvent.FLUID_PLACE);

    private SealEvents() {}

    /** A block changed in a way that can move a room: recompute the volumes touching it. */
    @SubscribeEvent
    public static void onGameEvent(VanillaGameEvent event) {
        // Rooms exist only on server levels, so client events are ignored.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        var what = event.getVanillaEvent();
        for (var moves : MOVES_A_ROOM) {
            // One match is enough. Returning at once means the position is never invalidated
            // twice.
            if (what.is(moves.key())) {
                Volumes.invalidate(level, BlockPos.containing(event.getEventPosition()));
                return;
            }
        }
    }

    /** Every block an explosion affects may open a room. */
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Each affected block is invalidated on its own, because a blast can touch several rooms.
        for (var pos : event.getAffectedBlocks()) {
            Volumes.invalidate(level, pos);
        }
    }

    /** A fluid placed a block: recompute the volumes touching it. */
    @SubscribeEvent
    public static void onFluidPlace(BlockEvent.FluidPlaceBlockEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            Volumes.invalidate(level, event.getPos());
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // The level's rooms and lamps are dropped with the level, so no state for it is kept
            // or ticked afterwards.
            Volumes.forget(level);
            GrowLamps.forget(level);
        }
    }

    /** Tag-derived caches go stale when tags reload. */
    @SubscribeEvent
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        // Both caches are rebuilt lazily from the new tags.
        FaceRule.forget();
        Ratings.forget();
    }

    /** Spend the sealers' budget at the end of the server tick. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Running on Post spends the budget after the tick's block changes have queued their
        // invalidations.
        Volumes.tick(event.getServer());
    }

    /** Hostile mobs do not spawn in served air. */
    @SubscribeEvent
    public static void onSpawnCheck(MobSpawnEvent.PositionCheck event) {
        // Only Enemy mobs on server levels are checked. Other spawns keep their normal result.
        if (!(event.getEntity() instanceof Enemy) || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (Volumes.served(level, event.getEntity().blockPosition())) {
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
        }
    }
}
