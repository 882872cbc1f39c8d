// Stand-in for Minecraft's ClientLevel: the client's copy of a dimension; in the stand-in it reads blocks, chunks and time through to the integrated server's level.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level implements BlockAndTintGetter {
    private final ServerLevel server;

    public ClientLevel(ServerLevel server) {
        super(server.dimension(), true);
        this.server = server;
    }

    /** The server's level this one mirrors (stand-in). */
    public ServerLevel serverLevel() { return server; }

    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }

    @Override public ChunkSource getChunkSource() { return server.getChunkSource(); }

    @Override public int getMinBuildHeight() { return server.getMinBuildHeight(); }

    @Override public int getMaxBuildHeight() { return server.getMaxBuildHeight(); }

    @Override public long getGameTime() { return server.getGameTime(); }

    @Override public LevelChunk getChunk(int chunkX, int chunkZ) { return server.getChunk(chunkX, chunkZ); }

    @Override public LevelChunk getChunkAt(BlockPos at) { return server.getChunkAt(at); }

    /** One above the column's topmost block, read from its chunk. */
    @Override public int getHeight(Heightmap.Types type, int x, int z) {
        return Math.max(getMinBuildHeight(), getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1);
    }

    @Override public BlockState getBlockState(BlockPos at) { return server.getBlockState(at); }

    @Override public BlockEntity getBlockEntity(BlockPos at) { return server.getBlockEntity(at); }

    /** Every chunk is at hand in the stand-in. */
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    /** The dimension's kind: the nether has a roof. */
    public DimensionType dimensionType() { return new DimensionType(dimension() == Level.NETHER); }

    /** Whether nothing but air and water is above the block up to the top of the world. */
    public boolean canSeeSkyFromBelowWater(BlockPos pos) {
        for (int y = pos.getY() + 1; y < getMaxBuildHeight(); y++) {
            BlockState above = getBlockState(new BlockPos(pos.getX(), y, pos.getZ()));
            if (!above.isAir() && above.blocksMotion()) return false;
        }
        return true;
    }

    /** Plains sky by day, dark by night. */
    public Vec3 getSkyColor(Vec3 at, float partialTick) {
        // The game also weighs the biome's sky colour and the weather; here only day or night
        // counts.
        float dark = getSkyDarken(partialTick);
        return new Vec3(0.47 * dark, 0.65 * dark, 1.0 * dark);
    }

    /** How lit the sky is: 1 at day, 0.2 at night (the server level's day). */
    public float getSkyDarken(float partialTick) { return server.isDay() ? 1.0F : 0.2F; }

    @Override public boolean isDay() { return server.isDay(); }

    @Override public long getDayTime() { return server.getDayTime(); }

    private final java.util.Map<String, Integer> particles = new java.util.HashMap<>();

    /** A particle shown: none is drawn, each is counted by its kind. */
    @Override public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        particles.merge(particle.toString(), 1, Integer::sum);
    }

    /** How many particles of a kind (its id, e.g. minecraft:ash) were shown in this level so far. */
    public int particles(String kind) { return particles.getOrDefault(kind, 0); }

    /** Every place is plains in the stand-in. */
    public Holder<Biome> getBiome(BlockPos pos) { return Holder.direct(Biome.PLAINS); }
}
