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

    @Override public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    private BlockPos spawn = new BlockPos(0, 64, 0);

    public BlockPos getSharedSpawnPos() { return spawn; }

    public void setDefaultSpawnPos(BlockPos pos, float angle) { this.spawn = pos; }

    public Entity getEntity(UUID id) { return entities.get(id); }

    public Iterable<Entity> getAllEntities() { return entities.values(); }

    /** Adds a new entity, unless a mod's join listener keeps it out. */
    public boolean addFreshEntity(Entity entity) {
        var join = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this, false));
        if (join.isCanceled()) return false;
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
        return true;
    }

    public void removeEntity(Entity entity) { entities.remove(entity.getUUID()); }

    private net.minecraft.world.level.storage.DimensionDataStorage dataStorage;

    /** The level's saved data: the world folder's data/ for the overworld, dimensions/NS/PATH/data/ for the others. */
    public net.minecraft.world.level.storage.DimensionDataStorage getDataStorage() {
        if (dataStorage == null) {
            var root = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT);
            var folder = dimension().equals(Level.OVERWORLD) ? root.resolve("data")
                    : root.resolve("dimensions").resolve(dimension().location().getNamespace()).resolve(dimension().location().getPath()).resolve("data");
            dataStorage = new net.minecraft.world.level.storage.DimensionDataStorage(folder, registryAccess());
        }
        return dataStorage;
    }

    @Override public ServerLevel getLevel() { return this; }

    /** Particles seen by the players near them; the stand-in draws none and answers how many were sent. */
    public <T extends net.minecraft.core.particles.ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        return count;
    }

    public <T extends net.minecraft.core.particles.ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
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
