// Stand-in for Minecraft's Entity: a thing in a level with a position, an id and NeoForge's persistent data.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final EntityType<?> type;
    private final int id = IDS.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private double x, y, z;
    private boolean onGround = true;
    private Entity vehicle;
    private CompoundTag persistentData;
    private boolean removed;
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public String getStringUUID() { return uuid.toString(); }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vec3 position() { return new Vec3(x, y, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    private float xRot, yRot;

    public float getXRot() { return xRot; }

    public float getYRot() { return yRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getEyeHeight() { return 1.62f; }

    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }

    /** The unit vector the entity looks along, from its pitch and yaw in degrees. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    public net.minecraft.world.level.ChunkPos chunkPosition() { return new net.minecraft.world.level.ChunkPos(blockPosition()); }

    public net.minecraft.server.MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }

    public net.minecraft.util.RandomSource getRandom() { return random; }

    private final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();

    /** The entity's data, without its id. */
    public CompoundTag saveWithoutId(CompoundTag into) {
        into.putDouble("x", x);
        into.putDouble("y", y);
        into.putDouble("z", z);
        into.putUUID("UUID", uuid);
        if (persistentData != null) into.put("NeoForgeData", persistentData.copy());
        return into;
    }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public Entity getVehicle() { return vehicle; }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    /** Gets on a mount, unless the mount event (posted on the server) is cancelled. */
    public boolean startRiding(Entity mount) {
        if (level != null && !level.isClientSide() && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityMountEvent(this, mount, level, true)).isCanceled()) return false;
        this.vehicle = mount;
        return true;
    }

    public void stopRiding() { this.vehicle = null; }

    /** NeoForge's data kept with the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public Component getName() { return Component.translatable(type.getDescriptionId()); }

    public Component getDisplayName() { return getName(); }

    public boolean isRemoved() { return removed; }

    public void discard() { removed = true; }

    public boolean isAlive() { return !removed; }
}
