package net.lordedex.atmos.oil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.registry.AtmosAttachments;
import net.lordedex.atmos.registry.AtmosBlocks;
import net.lordedex.atmos.registry.AtmosTags;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deals each well its seeps, landmark, outlying pieces and stubs: on the tick after a new well
 * chunk loads, and on a slow sweep while a player is near.
 */
public final class WellDealer {
    /** Inhabited time after which a chunk counts as settled. */
    public static final long SETTLED_TICKS = 20L * 60L * 60L;

    /**
     * Every landmark and stub name is built by seep() below, so all of them live under one
     * datapack folder.
     */
    public static final ResourceLocation DERRICK = seep("derrick");
    public static final ResourceLocation PLUME = seep("plume");
    public static final List<ResourceLocation> PLUME_APART = List.of(
            seep("plume/doghouse"), seep("plume/rack"), seep("plume/tank"));
    public static final ResourceLocation TRESTLE = seep("trestle");
    public static final ResourceLocation TRESTLE_FLOOR = seep("trestle_floor");
    public static final ResourceLocation CRATER = seep("crater");
    public static final ResourceLocation STUB = seep("stub");
    public static final ResourceLocation WILD_STUB = seep("stub_wild");

    /** The chunk's middle column, where the site is measured. */
    public static final int MIDDLE = 8;
    private static final int SEEP_FLOOR = 4;
    private static final int SEEP_SEARCH = 24;
    private static final int MOST_STANDING = 4;
    /** The sweep runs once a second. */
    private static final int EVERY_TICKS = 20;

    private static final Logger LOGGER = LoggerFactory.getLogger("polis_atmos/oil");

    /**
     * Chunk loads queue positions here and the server tick drains them. The concurrent queue lets
     * the load event add while the tick polls.
     */
    private static final Queue<Long> FRESH = new ConcurrentLinkedQueue<>();
    /**
     * Each key is warned about at most once per server run. Plain well ids mark short taps, and
     * "stubs " + id marks missing stubs.
     */
    private static final Set<String> SAID_SHORT = new HashSet<>();

    private WellDealer() {}

    /**
     * Only newly generated chunks in the list's dimension that hold a well are queued. Dealing
     * waits for the next tick instead of happening inside the load event.
     */
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (event.isNewChunk()
                && event.getLevel() instanceof ServerLevel level
                && event.getChunk() instanceof LevelChunk chunk) {
            var list = Wells.list();
            var pos = chunk.getPos();
            if (list.at(pos.x, pos.z) != null && level.dimension().location().toString().equals(list.dimension())) {
                FRESH.add(pos.toLong());
            }
        }
    }

    public static void onServerStopped(ServerStoppedEvent event) {
        FRESH.clear();
        SAID_SHORT.clear();
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        WellList list = Wells.list();
        if (list.isEmpty()) {
            // With no wells, queued positions are dropped so the queue cannot grow.
            FRESH.clear();
            return;
        }
        ServerLevel level = Wells.level(server);
        if (level == null) {
            return;
        }

        // Drains the whole queue each tick. A chunk that has unloaded since, or was already dealt,
        // is skipped and left to the sweep.
        for (Long packed = FRESH.poll(); packed != null; packed = FRESH.poll()) {
            ChunkPos pos = new ChunkPos(packed);
            Well well = list.at(pos.x, pos.z);
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
            if (well != null && chunk != null && !dealt(chunk)) {
                deal(level, chunk, well);
            }
        }

        // The sweep only runs on its beat and while someone is in the level.
        if (server.getTickCount() % EVERY_TICKS != 0 || level.players().isEmpty()) {
            return;
        }
        // Squared so near() can skip a square root; the long cast keeps a large radius from
        // overflowing int. A radius of 64 gives 4096.
        long reach = (long) AtmosConfig.oilDealRadius() * AtmosConfig.oilDealRadius();
        for (Well well : list.wells()) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(well.chunkX(), well.chunkZ());
            if (chunk == null) {
                continue;
            }
            // Owed neighbour pieces and stubs are retried on every sweep, dealt or not.
            outlying(level, chunk, well);
            stub(level, chunk, well);
            if (!dealt(chunk) && near(level, well, reach)) {
                deal(level, chunk, well);
            }
        }
    }

    /** Whether any player is within the squared reach of the well's centre. */
    private static boolean near(ServerLevel level, Well well, long reach) {
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - well.x();
            double dz = player.getZ() - well.z();
            if (dx * dx + dz * dz <= reach) {
                return true;
            }
        }
        return false;
    }

    public static boolean dealt(LevelChunk chunk) {
        return Boolean.TRUE.equals(chunk.getExistingDataOrNull(AtmosAttachments.WELL_DEALT));
    }

    /** Whether this chunk's landmark is settled, so its stubs may be laid. */
    private static boolean marked(LevelChunk chunk) {
        return Boolean.TRUE.equals(chunk.getExistingDataOrNull(AtmosAttachments.WELL_MARKED));
    }

    /** Deals a chunk: its landmark, outlying pieces, stubs and seeps. Returns how many taps stand. */
    public static int deal(ServerLevel level, LevelChunk chunk, Well well) {
        if (!marked(chunk)
                && (chunk.getInhabitedTime() >= SETTLED_TICKS || landmark(level, chunk, well))) {
            chunk.setData(AtmosAttachments.WELL_MARKED, true);
        }
        outlying(level, chunk, well);
        stub(level, chunk, well);
        int standing = seeps(level, chunk, well);
        // Declared dealt only once every tap stands.
        if (standing >= well.taps()) {
            chunk.setData(AtmosAttachments.WELL_DEALT, true);
        } else if (SAID_SHORT.add(well.id())) {
            LOGGER.warn("oil: {} stands on {} of its {} taps - the rest found no place a pipe can reach",
                    well.id(), standing, well.taps());
        }

        chunk.setUnsaved(true);
        return standing;
    }

    /** Whether the server's map gives this column a layer. */
    private static boolean dark(ServerLevel level, BlockPos pos) {
        String dim = level.dimension().location().toString();
        return PolisApi.server().layerAt(dim, pos.getX(), pos.getZ()) != -1;
    }

    /** Places a seep block for each of the well's cells that finds a place, and counts them. */
    private static int seeps(ServerLevel level, LevelChunk chunk, Well well) {
        BlockState seep = AtmosBlocks.OIL_SEEP.get().defaultBlockState();
        // An unsettled chunk lets any plain solid block host a seep.
        boolean wild = chunk.getInhabitedTime() < SETTLED_TICKS;
        int standing = 0;
        for (int[] cell : well.cells()) {
            int x = chunk.getPos().getMinBlockX() + cell[0];
            int z = chunk.getPos().getMinBlockZ() + cell[1];
            BlockPos at = place(level, chunk, x, z, wild);
            if (at == null) {
                continue;
            }
            // Skips the write when the found place already holds a seep.
            if (!chunk.getBlockState(at).is(AtmosBlocks.OIL_SEEP.get())) {
                level.setBlock(at, seep, 18);
            }
            standing++;
        }
        return standing;
    }

    /** Where a seep may stand in this column, or null: an existing seep, else a host near the
     *  bottom, else the block just above the highest bedrock. */
    private static BlockPos place(ServerLevel level, LevelChunk chunk, int x, int z, boolean wild) {
        int floor = level.getMinBuildHeight();
        int top = floor + SEEP_FLOOR + SEEP_SEARCH;
        // If the range holds no bedrock, the fallback below is the build floor itself.
        int bedrock = level.getMinBuildHeight() - 1;
        // This pass finds seeps anywhere in the range, including below the host search. It also
        // records the highest bedrock, since later matches overwrite earlier ones.
        for (int y = floor; y < top; y++) {
            BlockState here = chunk.getBlockState(new BlockPos(x, y, z));
            if (here.is(AtmosBlocks.OIL_SEEP.get())) {
                return new BlockPos(x, y, z);
            }
            if (here.is(Blocks.BEDROCK)) {
                bedrock = y;
            }
        }
        for (int y = floor + SEEP_FLOOR; y < top; y++) {
            BlockPos at = new BlockPos(x, y, z);
            if (host(chunk, at, chunk.getBlockState(at), wild) && dark(level, at)) {
                return at;
            }
        }
        BlockPos last = new BlockPos(x, bedrock + 1, z);
        BlockState here = chunk.getBlockState(last);
        // The fallback never replaces block entities or blocks tagged as not replaceable by
        // features, and it needs a layer like the host search does.
        if (here.hasBlockEntity() || here.is(BlockTags.FEATURES_CANNOT_REPLACE) || !dark(level, last)) {
            return null;
        }
        return last;
    }

    /**
     * Tagged hosts always qualify. Other blocks qualify only in a wild search, and only when they
     * are a full solid collision block with no fluid, no block entity and not bedrock.
     */
    private static boolean host(LevelChunk chunk, BlockPos at, BlockState here, boolean wild) {
        if (here.is(AtmosTags.Blocks.SEEP_HOSTS)) {
            return true;
        }
        return wild && !here.isAir() && here.getFluidState().isEmpty() && !here.hasBlockEntity()
                && !here.is(BlockTags.FEATURES_CANNOT_REPLACE) && !here.is(Blocks.BEDROCK)
                && here.isCollisionShapeFullBlock(chunk, at);
    }

    /** Stands this well's landmark on its chunk. False, with a warning, if a piece is missing from
     *  the world's datapacks. */
    private static boolean landmark(ServerLevel level, LevelChunk chunk, Well well) {
        int floor = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, MIDDLE, MIDDLE);
        int surface = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, MIDDLE, MIDDLE);
        // Water is read at the block just above the sea floor.
        BlockPos over = new BlockPos(
                chunk.getPos().getMinBlockX() + MIDDLE, floor + 1, chunk.getPos().getMinBlockZ() + MIDDLE);
        boolean sea = SiteRule.sea(floor, surface, chunk.getFluidState(over).is(FluidTags.WATER));
        SiteRule.Design design = SiteRule.design(well.layer(), sea, well.id());
        String people = SiteRule.people(well.layer());
        List<ResourceLocation> apart = design == SiteRule.Design.PLUME ? PLUME_APART : List.of();
        List<ResourceLocation> pieces;
        switch (design) {
            case COMPOUND -> pieces = List.of(DERRICK, seep("compound/" + people + "/yard"));
            case PLUME -> pieces = List.of(DERRICK, PLUME);
            case TRESTLE -> pieces = List.of(TRESTLE, TRESTLE_FLOOR);
            case CRATER -> pieces = List.of(CRATER);
            default -> throw new MatchException(null, null);
        }
        // Every piece is checked before anything is placed, so a missing piece leaves the world
        // untouched.
        for (ResourceLocation piece : concat(pieces, apart)) {
            if (!Landmark.exists(level, piece)) {
                LOGGER.warn("oil: no {} in the world's datapacks - the seep has no landmark until it is", piece);
                return false;
            }
        }
        Landmark site = Landmark.measure(level, chunk, well.cells(), turn(well));
        if (design == SiteRule.Design.TRESTLE) {
            site.stand(TRESTLE, surface, 40, false);
        } else if (design != SiteRule.Design.CRATER) {
            site.stand(DERRICK, Integer.MIN_VALUE, 12, true);
        }
        for (ResourceLocation piece : apart) {
            site.standApart(piece);
        }
        // The drape is always the last listed piece: the yard, plume, trestle floor or crater.
        site.drape(pieces.get(pieces.size() - 1));
        if (design == SiteRule.Design.COMPOUND || design == SiteRule.Design.CRATER) {
            // These two owe pieces to every neighbour chunk.
            chunk.setData(AtmosAttachments.WELL_PIECES, SiteRule.ALL_NEIGHBOURS);
        }
        return true;
    }

    /** Lays this well's stubs once its chunk is marked. An unsettled chunk whose stubs fail to
     *  stand is retried later; a settled one is simply declared stubbed. */
    private static void stub(ServerLevel level, LevelChunk chunk, Well well) {
        if (!marked(chunk) || Boolean.TRUE.equals(chunk.getExistingDataOrNull(AtmosAttachments.WELL_STUBBED))) {
            return;
        }
        if (chunk.getInhabitedTime() < SETTLED_TICKS
                && !Landmark.measure(level, chunk, well.cells(), Rotation.NONE)
                        .stubs(well.wild(), STUB, WILD_STUB)) {
            if (SAID_SHORT.add("stubs " + well.id())) {
                LOGGER.warn("oil: no {} in the world's datapacks - {} has no stubs until it is", STUB, well.id());
            }
            return;
        }
        chunk.setData(AtmosAttachments.WELL_STUBBED, true);
        chunk.setUnsaved(true);
    }

    private static ResourceLocation seep(String name) {
        return ResourceLocation.fromNamespaceAndPath("everdawn", "seep/" + name);
    }

    /** The well's rotation, chosen from its id. */
    private static Rotation turn(Well well) {
        // SiteRule.turn is used as an index into Rotation.values(). outlying() uses the same index
        // for piece names and rotation, so the two must agree.
        return Rotation.values()[SiteRule.turn(well.id())];
    }

    private static List<ResourceLocation> concat(List<ResourceLocation> one, List<ResourceLocation> two) {
        List<ResourceLocation> both = new ArrayList<>(one);
        both.addAll(two);
        return both;
    }

    /**
     * Lays the pieces this well still owes its neighbour chunks, one bit per compass direction, and
     * forgets each only once it lands or the neighbour is settled.
     */
    private static void outlying(ServerLevel level, LevelChunk chunk, Well well) {
        Integer owed = chunk.getExistingDataOrNull(AtmosAttachments.WELL_PIECES);
        if (owed == null || owed == 0) {
            return;
        }
        String family = SiteRule.outlying(well.layer());
        int turn = SiteRule.turn(well.id());
        int left = owed;
        // Each bit indexes SiteRule.COMPASS. Its chunk offset comes from step(), and its piece
        // name from the compass entry that pieceFor picks for this turn.
        for (int bit = 0; bit < SiteRule.COMPASS.size(); bit++) {
            if ((left & (1 << bit)) == 0) {
                continue;
            }
            int[] step = SiteRule.step(bit);
            LevelChunk next = level.getChunkSource().getChunkNow(well.chunkX() + step[0], well.chunkZ() + step[1]);
            if (next == null) {
                // Not loaded yet: it stays owed.
                continue;
            }
            // A settled neighbour is forgiven without anything being placed.
            if (next.getInhabitedTime() >= SETTLED_TICKS || laid(level, next,
                    family + "/" + SiteRule.COMPASS.get(SiteRule.pieceFor(bit, turn)),
                    Rotation.values()[turn])) {
                left &= ~(1 << bit);
                next.setUnsaved(true);
            }
        }
        // Writes back only when a bit was cleared, so an unchanged chunk is not marked dirty every
        // sweep.
        if (left != owed) {
            chunk.setData(AtmosAttachments.WELL_PIECES, left);
            chunk.setUnsaved(true);
        }
    }

    /** Stands a neighbour's outlying piece; true if the drape or any of its stands landed. */
    private static boolean laid(ServerLevel level, LevelChunk chunk, String name, Rotation rotation) {
        Landmark site = Landmark.measure(level, chunk, List.of(), rotation);
        boolean any = false;
        for (int n = 0; n < 4; n++) {
            // All four stands are tried even after one lands.
            any |= site.stand(seep(name + "/stand_" + n), Integer.MIN_VALUE, 12, false);
        }
        // drape() is on the left so it always runs; if the || were swapped, it would be skipped
        // once a stand had landed.
        return site.drape(seep(name + "/drape")) || any;
    }
}
