// Stand-in for Minecraft's ServerLevel: a level run by the server, with its entities.
package net.minecraft.server.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level implements net.minecraft.world.level.ServerLevelAccessor {
    private final MinecraftServer server;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }

    /**
     * Always empty here; Minecraft gives the server's registries.
     */
    @Override public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    private BlockPos spawn = new BlockPos(0, 64, 0);

    public BlockPos getSharedSpawnPos() { return spawn; }

    /**
     * The angle is dropped here; Minecraft keeps it with the spawn.
     */
    public void setDefaultSpawnPos(BlockPos pos, float angle) { this.spawn = pos; }

    public Entity getEntity(UUID id) { return entities.get(id); }

    public Iterable<Entity> getAllEntities() { return entities.values(); }

    /** Adds a new entity, unless a mod's join listener keeps it out. */
    public boolean addFreshEntity(Entity entity) { return add(entity, false); }

    private boolean add(Entity entity, boolean fromDisk) {
        var join = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this, fromDisk));
        if (join.isCanceled()) return false;
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
        return true;
    }

    public void removeEntity(Entity entity) { entities.remove(entity.getUUID()); }

    private net.minecraft.world.level.storage.DimensionDataStorage dataStorage;

    /** The level's folder: the world folder for the overworld, dimensions/NS/PATH/ in it for the others. */
    private java.nio.file.Path folder() {
        var root = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT);
        return dimension().equals(Level.OVERWORLD) ? root
                : root.resolve("dimensions").resolve(dimension().location().getNamespace()).resolve(dimension().location().getPath());
    }

    /** The level's saved data, in data/ of its folder. */
    public net.minecraft.world.level.storage.DimensionDataStorage getDataStorage() {
        if (dataStorage == null) dataStorage = new net.minecraft.world.level.storage.DimensionDataStorage(folder().resolve("data"), registryAccess());
        return dataStorage;
    }

    /**
     * Saves the level as the game's save does: its saved data, its chunks (region/chunks.dat: blocks, block entities,
     * attachments) and the entities it keeps, players aside, each through its own save (entities/entities.dat).
     */
    public void save() {
        getDataStorage().save();
        var kept = new net.minecraft.nbt.ListTag();
        for (Entity entity : entities.values()) {
            var tag = new net.minecraft.nbt.CompoundTag();
            if (!(entity instanceof net.minecraft.world.entity.player.Player) && entity.save(tag)) kept.add(tag);
        }
        var root = new net.minecraft.nbt.CompoundTag();
        root.put("Entities", kept);
        try {
            net.minecraft.nbt.NbtIo.write(getChunkSource().save(registryAccess()), folder().resolve("region/chunks.dat"));
            net.minecraft.nbt.NbtIo.write(root, folder().resolve("entities/entities.dat"));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Reads back what save wrote, as the world opens: the chunks, then the entities, each made by its kind and joining from disk. */
    public void load() {
        try {
            var chunks = net.minecraft.nbt.NbtIo.read(folder().resolve("region/chunks.dat"));
            if (chunks != null) getChunkSource().load(chunks, registryAccess());
            var kept = net.minecraft.nbt.NbtIo.read(folder().resolve("entities/entities.dat"));
            if (kept == null) return;
            for (var tag : kept.getList("Entities", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
                net.minecraft.world.entity.EntityType.create((net.minecraft.nbt.CompoundTag) tag, this).ifPresent(entity -> add(entity, true));
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Override public ServerLevel getLevel() { return this; }

    /** Particles seen by the players near them; the stand-in draws none and answers how many were sent. */
    public <T extends net.minecraft.core.particles.ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        // Returns count here; Minecraft returns how many players it reached.
        return count;
    }

    public <T extends net.minecraft.core.particles.ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Always true here; Minecraft answers false for a player out of range.
        return true;
    }

    private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structures =
            new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager();

    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureManager() { return structures; }

    @Override protected Iterable<? extends Entity> entitiesForLookup() {
        java.util.List<Entity> all = new java.util.ArrayList<>(entities.values());
        for (ServerPlayer player : players()) if (!entities.containsKey(player.getUUID())) all.add(player);
        return all;
    }

    /** The players standing in this level. */
    public java.util.List<ServerPlayer> players() {
        java.util.List<ServerPlayer> here = new java.util.ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) if (player.level() == this) here.add(player);
        return here;
    }

    private long seed;

    /** The world seed (the stand-in's start sets it). */
    public long getSeed() { return seed; }

    public void setSeed(long seed) { this.seed = seed; }

    /** Every chunk's entities are loaded in the stand-in. */
    public boolean areEntitiesLoaded(long chunk) { return true; }
}
