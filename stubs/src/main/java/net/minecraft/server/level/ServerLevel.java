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

public class ServerLevel extends Level {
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

    /** The entities of the class in this level (players too) whose boxes meet the box, and that pass the test. */
    public <T extends Entity> java.util.List<T> getEntitiesOfClass(Class<T> type, net.minecraft.world.phys.AABB box,
            java.util.function.Predicate<? super T> test) {
        java.util.Set<Entity> here = new java.util.LinkedHashSet<>(entities.values());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) if (player.level() == this) here.add(player);
        java.util.List<T> found = new java.util.ArrayList<>();
        for (Entity entity : here) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && test.test(type.cast(entity))) found.add(type.cast(entity));
        }
        return found;
    }
}
