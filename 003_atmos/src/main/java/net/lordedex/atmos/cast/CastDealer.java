package net.lordedex.atmos.cast;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.lordedex.api.DarkZone;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.AtmosConfig;

/**
 * Deals the casts into the spawners of newly generated overworld chunks. New chunks are queued as they
 * load and dealt on the next server tick; a spawner written once is marked and stays dealt.
 */
public final class CastDealer {
    /** Marks a spawner as dealt, so it is not touched twice. */
    public static final String DONE = "polis_atmos:cast";

    /**
     * Packed chunk positions, in a concurrent queue so loads can be added while the tick drains
     * it.
     */
    private static final Queue<Long> FRESH = new ConcurrentLinkedQueue<>();

    private CastDealer() {
    }

    /** Only queues the chunk; the deal itself happens on the server tick. */
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Only brand-new overworld level chunks are queued, and only while casts are enabled.
        if (!event.isNewChunk() || !(event.getLevel() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD || !(event.getChunk() instanceof LevelChunk chunk)
                || !AtmosConfig.castsEnabled()) return;
        FRESH.add(chunk.getPos().toLong());
    }

    /**
     * Cleared on stop, so positions queued for one server are never dealt into the next world.
     */
    public static void onServerStopped(ServerStoppedEvent event) { FRESH.clear(); }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (FRESH.isEmpty()) return;
        ServerLevel level = event.getServer().overworld();
        // Polls until empty, so chunks added during the drain are dealt in the same tick.
        for (Long packed = FRESH.poll(); packed != null; packed = FRESH.poll()) {
            ChunkPos pos = new ChunkPos(packed);
            // A chunk that is no longer loaded is dropped here and not queued again.
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
            if (chunk != null) deal(level, chunk);
        }
    }

    static void deal(ServerLevel level, LevelChunk chunk) {
        String dimension = level.dimension().location().toString();
        DarkZone zone = PolisApi.server();
        // The whole dimension is skipped when the zone places it elsewhere.
        if (zone.elsewhere(dimension)) return;
        for (BlockPos at : chunk.getBlockEntitiesPos()) {
            BlockEntity entity = chunk.getBlockEntity(at);
            boolean trial = entity instanceof TrialSpawnerBlockEntity;
            boolean plain = entity instanceof SpawnerBlockEntity;
            // The DONE mark in persistent data keeps each spawner to a single deal, even if its
            // chunk is queued again.
            if ((!plain && !trial) || entity.getPersistentData().getBoolean(DONE)) continue;
            int layer = zone.layerAt(dimension, at.getX(), at.getZ());
            // -1 marks a position that lies in no layer.
            if (layer == -1) continue;

            List<Casts.Entry> cast = present(Casts.of(layer));
            // A cast whose mobs are all missing leaves the spawner unmarked, so it can still be
            // dealt later.
            if (cast.isEmpty()) continue;
            // Plain spawners pass through the rule inside writeSpawner, once the held mob is
            // known; trial spawners ask here with trial set.
            if (plain) writeSpawner(level, (SpawnerBlockEntity) entity, layer, cast);
            else if (CastRule.act(layer, true, false) == CastRule.Act.WRITE) {
                writeTrial(level, (TrialSpawnerBlockEntity) entity, cast);
            }
        }
    }

    private static void writeSpawner(ServerLevel level, SpawnerBlockEntity entity, int layer,
                                     List<Casts.Entry> cast) {
        BlockPos at = entity.getBlockPos();
        // The live spawner's current state, so the mob it already holds can be checked.
        CompoundTag saved = entity.getSpawner().save(new CompoundTag());
        // The rule needs to know about a held sea mob before anything is drawn.
        boolean holdsSea = holdsSea(layer, CastNbt.heldId(saved));
        if (CastRule.act(layer, false, holdsSea) != CastRule.Act.WRITE) return;

        // Hashed rather than drawn, so the same seed always deals the same hand.
        Casts.Entry entry = CastRule.pick(cast, level.getSeed(), at.getX(), at.getY(), at.getZ());
        // Null only when no entry has a positive weight; the spawner is then left unmarked.
        if (entry == null) return;

        entity.getSpawner().load(level, at, CastNbt.spawner(saved, entry));
        done(level, entity);
    }

    private static void writeTrial(ServerLevel level, TrialSpawnerBlockEntity entity, List<Casts.Entry> cast) {
        // A full save and reload, so everything but the replaced potentials carries over.
        CompoundTag saved = entity.saveWithoutMetadata(level.registryAccess());
        entity.loadWithComponents(CastNbt.trial(saved, cast), level.registryAccess());
        done(level, entity);
    }

    /**
     * The mark is written only after a successful write, alongside setChanged so it is saved with
     * the chunk.
     */
    private static void done(ServerLevel level, BlockEntity entity) {
        entity.getPersistentData().putBoolean(DONE, true);
        entity.setChanged();
        BlockState state = entity.getBlockState();
        // The same state is passed as old and new, so only the block entity's data is resent to
        // clients.
        level.sendBlockUpdated(entity.getBlockPos(), state, state, Block.UPDATE_CLIENTS);
    }

    /** Only mobs this install can make, so a missing carrier thins the cast instead of breaking the block. */
    private static List<Casts.Entry> present(List<Casts.Entry> cast) {
        List<Casts.Entry> out = new ArrayList<>(cast.size());
        for (Casts.Entry entry : cast) {
            ResourceLocation id = ResourceLocation.tryParse(entry.id());
            // tryParse gives null for a malformed id, so such entries are dropped as well as
            // unregistered ones.
            if (id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id)) out.add(entry);
        }
        return out;
    }

    /**
     * Whether the spawner already holds a mob from this layer's cast, or one whose spawn placement is
     * in water.
     */
    private static boolean holdsSea(int layer, String held) {
        // An empty id means no mob is set, which never counts as a sea mob.
        if (held.isEmpty()) return false;
        if (Casts.holds(layer, held)) return true;
        ResourceLocation id = ResourceLocation.tryParse(held);
        Optional<EntityType<?>> type = id == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(id);
        return type.isPresent() && SpawnPlacements.getPlacementType(type.get()) == SpawnPlacementTypes.IN_WATER;
    }
}
