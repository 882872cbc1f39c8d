// Stand-in for Minecraft's Entity: a thing in a level with a position, an id and NeoForge's persistent data.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity extends net.neoforged.neoforge.attachment.AttachmentHolder {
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
        // the stand-in moves an entity in one step, so where it was at the tick's start is where it now is
        this.xo = x;
        this.yo = y;
        this.zo = z;
    }

    private float xRot, yRot;

    public float getXRot() { return xRot; }

    public float getYRot() { return yRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    /**
     * Every kind gets a player's eye height here; Minecraft takes it from the entity's size and
     * pose.
     */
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

    /** The entity's data, without its id: where it is, its UUID, NeoForge's data and saved attachments, its tags, then its kind's own. */
    public CompoundTag saveWithoutId(CompoundTag into) {
        into.putDouble("x", x);
        into.putDouble("y", y);
        into.putDouble("z", z);
        into.putFloat("yRot", yRot);
        into.putFloat("xRot", xRot);
        into.putUUID("UUID", uuid);
        if (persistentData != null) into.put("NeoForgeData", persistentData.copy());
        CompoundTag attachments = serializeAttachments(registryAccess());
        if (attachments != null) into.put("neoforge:attachments", attachments);
        net.minecraft.nbt.ListTag kept = new net.minecraft.nbt.ListTag();
        for (String tag : tags) kept.add(net.minecraft.nbt.StringTag.valueOf(tag));
        if (!kept.isEmpty()) into.put("Tags", kept);
        addAdditionalSaveData(into);
        return into;
    }

    /** The entity with its kind's id, as a level saves it; false (nothing kept) for one removed. */
    public boolean save(CompoundTag into) {
        // Unlike Minecraft, any removal stops the save, even one whose reason says to save, and
        // passengers save too.
        if (isRemoved()) return false;
        into.putString("id", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(type)));
        saveWithoutId(into);
        return true;
    }

    /** Reads back what saveWithoutId wrote, as the game loads an entity (or a player's data) from disk. */
    public void load(CompoundTag tag) {
        setPos(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
        yRot = tag.getFloat("yRot");
        xRot = tag.getFloat("xRot");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        if (tag.contains("neoforge:attachments")) deserializeAttachments(registryAccess(), tag.getCompound("neoforge:attachments"));
        for (net.minecraft.nbt.Tag kept : tag.getList("Tags", net.minecraft.nbt.Tag.TAG_STRING)) tags.add(kept.getAsString());
        readAdditionalSaveData(tag);
    }

    /** What a kind of entity saves of its own. */
    protected void addAdditionalSaveData(CompoundTag tag) {}

    /** Reads back what addAdditionalSaveData wrote. */
    protected void readAdditionalSaveData(CompoundTag tag) {}

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public Entity getVehicle() { return vehicle; }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    /** Rides the mount, unless the mount event (posted on the server) is cancelled: it becomes the vehicle, and this one of the mount's passengers. */
    public boolean startRiding(Entity mount) {
        if (level != null && !level.isClientSide() && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityMountEvent(this, mount, level, true)).isCanceled()) return false;
        if (vehicle != null) stopRiding();
        this.vehicle = mount;
        mount.passengers.add(this);
        return true;
    }

    /** Gets off, unless the dismount event (posted on the server) is cancelled. */
    public void stopRiding() {
        if (vehicle != null && level != null && !level.isClientSide() && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityMountEvent(this, vehicle, level, false)).isCanceled()) return;
        if (vehicle != null) vehicle.passengers.remove(this);
        this.vehicle = null;
    }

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

    /** Where the entity was at the start of this tick. */
    public double xo, yo, zo;

    /** Set when the server must send the entity's motion to its client. */
    public boolean hurtMarked;

    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean sprinting;

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    public boolean isSprinting() { return sprinting; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    /** The look vector (the stand-in does not interpolate between ticks). */
    public Vec3 getViewVector(float partialTicks) { return getLookAngle(); }

    /** A 0.6 by 1.8 box standing on the entity's position. */
    public net.minecraft.world.phys.AABB getBoundingBox() {
        return new net.minecraft.world.phys.AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    /** Whether a player's aim can pick this entity. */
    public boolean isPickable() { return false; }

    public boolean isSpectator() { return false; }

    /** Whether the two are on one team (the stand-in has no teams). */
    public boolean isAlliedTo(Entity other) { return false; }

    /** Whether the two ride the same vehicle, at any depth. */
    public boolean isPassengerOfSameVehicle(Entity other) {
        return vehicle != null && other.getVehicle() != null && getRootVehicle() == other.getRootVehicle();
    }

    public net.minecraft.world.damagesource.DamageSources damageSources() { return new net.minecraft.world.damagesource.DamageSources(); }

    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }

    public double getEyeY() { return y + getEyeHeight(); }

    public double distanceToSqr(double ox, double oy, double oz) { return position().distanceToSqr(ox, oy, oz); }

    public double distanceToSqr(Entity other) { return position().distanceToSqr(other.position()); }

    /** The living passenger that steers this entity, or null. */
    public LivingEntity getControllingPassenger() {
        // Unlike Minecraft, where a plain entity has no controller, the first living passenger
        // steers any kind.
        for (Entity passenger : passengers) if (passenger instanceof LivingEntity living) return living;
        return null;
    }

    private final java.util.List<Entity> passengers = new java.util.ArrayList<>();

    public java.util.List<Entity> getPassengers() { return passengers; }

    /**
     * Always false here; Minecraft reads the entity's crouching flag.
     */
    public boolean isShiftKeyDown() { return false; }

    public boolean isInLava() { return level != null && level.getFluidState(blockPosition()).is(net.minecraft.world.level.material.Fluids.LAVA); }

    /** The fluid the eyes are in: air unless water or lava is there. */
    public net.neoforged.neoforge.fluids.FluidType getEyeInFluidType() {
        var fluid = level == null ? net.minecraft.world.level.material.FluidState.EMPTY : level.getFluidState(BlockPos.containing(x, getEyeY(), z));
        if (fluid.is(net.minecraft.world.level.material.Fluids.WATER)) return net.neoforged.neoforge.fluids.FluidType.WATER;
        if (fluid.is(net.minecraft.world.level.material.Fluids.LAVA)) return net.neoforged.neoforge.fluids.FluidType.LAVA;
        return net.neoforged.neoforge.fluids.FluidType.EMPTY;
    }

    public boolean canDrownInFluidType(net.neoforged.neoforge.fluids.FluidType type) { return type == net.neoforged.neoforge.fluids.FluidType.WATER; }

    private final java.util.Set<String> tags = new java.util.LinkedHashSet<>();

    public java.util.Set<String> getTags() { return tags; }

    public boolean addTag(String tag) { return tags.add(tag); }

    public boolean removeTag(String tag) { return tags.remove(tag); }

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy, save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }

        public boolean shouldSave() { return save; }
    }

    private RemovalReason removalReason;

    public void remove(RemovalReason reason) {
        this.removalReason = reason;
        discard();
    }

    /** Why it was removed; null while it is in its level. */
    public RemovalReason getRemovalReason() { return isRemoved() ? (removalReason == null ? RemovalReason.DISCARDED : removalReason) : null; }

    /** Drops a stack at the entity's feet (in a server level). */
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty() || !(level instanceof net.minecraft.server.level.ServerLevel server)) return null;
        var dropped = new net.minecraft.world.entity.item.ItemEntity(level, x, y, z, stack);
        server.addFreshEntity(dropped);
        return dropped;
    }

    private boolean invisible;

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }
}
