// Stand-in for Minecraft's Level: one dimension's blocks, block entities and time.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Registry<Level>> DIMENSION_KEY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION_KEY, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION_KEY, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION_KEY, ResourceLocation.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final ChunkSource chunks = new ChunkSource(this);
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.isClientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean isClientSide() { return clientSide; }

    public MinecraftServer getServer() { return null; }

    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public ChunkSource getChunkSource() { return chunks; }

    /**
     * Overworld bounds for every dimension; in the game the dimension type sets them, as it does
     * the sea level.
     */
    public int getMinBuildHeight() { return -64; }

    public int getMaxBuildHeight() { return 320; }

    public long getGameTime() { return gameTime; }

    /** Moves the level's clock on one tick (the stand-in's tick does this). */
    public void advanceTime() { gameTime++; }

    private final net.minecraft.world.level.border.WorldBorder border = new net.minecraft.world.level.border.WorldBorder();

    public net.minecraft.world.level.border.WorldBorder getWorldBorder() { return border; }

    public LevelChunk getChunk(int chunkX, int chunkZ) { return chunks.getChunkNow(chunkX, chunkZ); }

    /** One above the highest block of the column that is not air (or the bottom when it is all air). */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored and any non-air block counts; the game keeps a separate
        // heightmap for each type.
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (!getBlockState(new BlockPos(x, y, z)).isAir()) return y + 1;
        }
        return getMinBuildHeight();
    }

    public LevelChunk getChunkAt(BlockPos at) { return chunks.getChunkNow(at.getX() >> 4, at.getZ() >> 4); }

    public BlockState getBlockState(BlockPos at) { return getChunkAt(at).getBlockState(at); }

    /**
     * Sets a block; false when nothing changed. A new block is told so (onRemove of the old, onPlace of the new), the old
     * block entity goes, and a block that keeps one gets a fresh one (onLoad).
     */
    public boolean setBlock(BlockPos at, BlockState state, int flags) {
        LevelChunk chunk = getChunkAt(at);
        BlockState old = chunk.setBlockState(at, state, false);
        if (old == null) return false;
        // onRemove and onPlace run only when the block itself changes; the game calls them on
        // every state change.
        if (old.getBlock() != state.getBlock()) {
            old.onRemove(this, at, state, false);
            removeBlockEntity(at);
            if (state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock maker) {
                BlockEntity made = maker.newBlockEntity(at, state);
                if (made != null) {
                    setBlockEntity(made);
                    made.onLoad();
                }
            }
            state.onPlace(this, at, old, false);
        } else if (getBlockEntity(at) != null) getBlockEntity(at).setBlockState(state);
        if ((flags & net.minecraft.world.level.block.Block.UPDATE_NEIGHBORS) != 0) {
            // Neighbours are told in Direction order, down first; the game updates west, east,
            // down, up, north, south.
            for (net.minecraft.core.Direction side : net.minecraft.core.Direction.values()) {
                BlockPos next = at.relative(side);
                getBlockState(next).neighborChanged(this, next, state.getBlock(), at, false);
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos at, BlockState state) { return setBlock(at, state, 3); }

    /** Every chunk is at hand in the stand-in. */
    public boolean isLoaded(BlockPos at) { return true; }

    public BlockEntity getBlockEntity(BlockPos at) { return getChunkAt(at).getBlockEntity(at); }

    public void setBlockEntity(BlockEntity entity) {
        entity.setLevel(this);
        getChunkAt(entity.getBlockPos()).getBlockEntities().put(entity.getBlockPos(), entity);
    }

    public void removeBlockEntity(BlockPos at) {
        BlockEntity gone = getChunkAt(at).getBlockEntities().remove(at);
        if (gone != null) gone.setRemoved();
    }

    public final boolean isClientSide;

    /** An entity's status byte for the clients tracking it (hurt, shield broken...); the stand-in shows none. */
    public void broadcastEntityEvent(net.minecraft.world.entity.Entity entity, byte event) {}

    /** NeoForge's block capabilities: what the block entity here gives, or null. */
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, context);
    }

    /** Capabilities are looked up afresh each time in the stand-in, so there is nothing to forget. */
    public void invalidateCapabilities(BlockPos pos) {}

    public final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();

    public net.minecraft.util.RandomSource getRandom() { return random; }

    /** A particle on this side; the stand-in draws none. */
    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    /** Ticks every block entity whose block gives a ticker for this side (the stand-in's tick calls this). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        for (LevelChunk chunk : getChunkSource().loaded()) {
            for (BlockEntity entity : new java.util.ArrayList<>(chunk.getBlockEntities().values())) {
                if (entity.isRemoved() || !(entity.getBlockState().getBlock() instanceof net.minecraft.world.level.block.EntityBlock maker)) continue;
                var ticker = maker.getTicker(this, entity.getBlockState(), (net.minecraft.world.level.block.entity.BlockEntityType) entity.getType());
                if (ticker != null) ticker.tick(this, entity.getBlockPos(), entity.getBlockState(), entity);
            }
        }
    }

    protected long dayTime;

    public long getDayTime() { return dayTime; }

    public void setDayTime(long time) { this.dayTime = time; }

    /** Day while the sun is up: the first half of each 24000-tick day, less dusk. */
    public boolean isDay() { return Math.floorMod(dayTime, 24000L) < 12542L; }

    /** Tells the clients a block changed; the stand-in's clients read the level directly. */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}

    /** Comparators beside pos read their block again; the stand-in's comparators read on demand. */
    public void updateNeighbourForOutputSignal(BlockPos pos, net.minecraft.world.level.block.Block block) {}

    /** Whether a neighbour powers this position: a powered lever, button or plate beside it. */
    public boolean hasNeighborSignal(BlockPos pos) {
        // Only a POWERED property counts here; the game reads redstone signals from wire, torches
        // and powered blocks.
        for (net.minecraft.core.Direction side : net.minecraft.core.Direction.values()) {
            BlockState beside = getBlockState(pos.relative(side));
            var powered = net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED;
            if (beside.hasProperty(powered) && beside.getValue(powered)) return true;
        }
        return false;
    }

    public net.minecraft.world.level.material.FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    public int getSeaLevel() { return 63; }

    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight(); }

    /** Every chunk is at hand and ticking in the stand-in. */
    public boolean isAreaLoaded(BlockPos center, int range) { return true; }

    public boolean isPositionEntityTicking(BlockPos pos) { return true; }

    /** Breaks a block: air in its place, and its item dropped when asked. */
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        // The block itself drops as one item; the game rolls the block's loot table.
        if (drop && state.getBlock().hasLootTable()) net.minecraft.world.level.block.Block.popResource(this, pos, new net.minecraft.world.item.ItemStack(state.getBlock()));
        return setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
    }

    /** A game event (a block placed, broken, changed...): on the server NeoForge posts VanillaGameEvent; the stand-in has no vibration listeners. */
    public void gameEvent(net.minecraft.world.entity.Entity cause, net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event, BlockPos pos) {
        if (!isClientSide) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.VanillaGameEvent(this, event, net.minecraft.world.phys.Vec3.atCenterOf(pos), cause));
    }

    /** A world event (sounds and particles of a breaking block...); the stand-in shows none. */
    public void levelEvent(int type, BlockPos pos, int data) {}

    /** Sounds are heard by nobody in the stand-in. */
    public void playSound(net.minecraft.world.entity.player.Player except, BlockPos pos, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {}

    public void playSound(net.minecraft.world.entity.player.Player except, net.minecraft.world.entity.Entity at, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {}

    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
            float volume, float pitch, boolean distanceDelay) {}

    /** The entities this level looks among (a server level's entities and players). */
    protected Iterable<? extends net.minecraft.world.entity.Entity> entitiesForLookup() { return java.util.List.of(); }

    public java.util.List<net.minecraft.world.entity.Entity> getEntities(net.minecraft.world.entity.Entity except, net.minecraft.world.phys.AABB box,
            java.util.function.Predicate<? super net.minecraft.world.entity.Entity> test) {
        java.util.List<net.minecraft.world.entity.Entity> found = new java.util.ArrayList<>();
        for (var entity : entitiesForLookup()) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && test.test(entity)) found.add(entity);
        }
        return found;
    }

    public <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntitiesOfClass(Class<T> type, net.minecraft.world.phys.AABB box,
            java.util.function.Predicate<? super T> test) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (var entity : entitiesForLookup()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && test.test(type.cast(entity))) found.add(type.cast(entity));
        }
        return found;
    }

    public <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntitiesOfClass(Class<T> type, net.minecraft.world.phys.AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public net.minecraft.world.entity.player.Player getPlayerByUUID(java.util.UUID id) {
        for (var entity : entitiesForLookup()) if (entity instanceof net.minecraft.world.entity.player.Player player && player.getUUID().equals(id)) return player;
        return null;
    }

    public boolean hasNearbyAlivePlayer(double x, double y, double z, double range) {
        for (var entity : entitiesForLookup()) {
            // A negative range never matches here, whereas the game treats it as any distance.
            if (entity instanceof net.minecraft.world.entity.player.Player player && player.isAlive() && !player.isSpectator()
                    && player.distanceToSqr(x, y, z) < range * range) return true;
        }
        return false;
    }

    /**
     * Light of one kind: sky light is full where nothing stands above (the stand-in's sky is open or not), block light
     * spreads from light-giving blocks, one less per block of distance.
     */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return pos.getY() >= getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) ? 15 : 0;
        int light = 0;
        // Light passes through every block here; in the game opaque blocks stop it.
        for (int dx = -14; dx <= 14; dx++) for (int dy = -14 + Math.abs(dx); dy <= 14 - Math.abs(dx); dy++) {
            int reach = 14 - Math.abs(dx) - Math.abs(dy);
            for (int dz = -reach; dz <= reach; dz++) {
                int emitted = getBlockState(pos.offset(dx, dy, dz)).getLightEmission() - Math.abs(dx) - Math.abs(dy) - Math.abs(dz);
                if (emitted > light) light = emitted;
            }
        }
        return light;
    }

    /** Sky light darkened by the time of day (none at day, 11 at night), or block light, the greater. */
    public int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - skyDarken, getBrightness(LightLayer.BLOCK, pos));
    }

    public int getMaxLocalRawBrightness(BlockPos pos) { return getRawBrightness(pos, isDay() ? 0 : 11); }
}
