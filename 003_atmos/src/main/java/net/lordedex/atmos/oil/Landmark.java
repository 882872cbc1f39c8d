package net.lordedex.atmos.oil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.FluidState;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.registry.AtmosTags;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ground a well's structures stand on, measured once for the chunk being laid.
 *
 * <p>{@link #stand} and {@link #standApart} lay a landmark on the chunk's middle column, {@link
 * #drape} lays a cloth over the ground in place, and {@link #stubs} lays a stub on every tap.
 */
final class Landmark {
    /** How far below the ground a cloth template's bottom layer reaches. */
    static final int DRAPE_SINK = 16;

    /** A chunk's width in blocks. */
    private static final int CHUNK = 16;

    /** How far around the kept columns logs are felled. */
    private static final int FELL_LOGS = 2;

    /** How far around the kept columns leaves are felled. */
    private static final int FELL_LEAVES = 5;

    /** How far above the highest kept block the felling reaches. */
    private static final int FELL_ABOVE = 8;

    /** A tree's height above the ground, reached by the felling over a cloth's cuts. */
    private static final int TREE_HEIGHT = 24;

    private static final Logger LOGGER = LoggerFactory.getLogger("polis_atmos/oil");

    private final ServerLevel level;
    private final LevelChunk chunk;
    private final List<int[]> taps;
    private final Rotation rotation;
    /**
     * Local [x][z] ground heights, filled by measure.
     */
    private final int[][] ground = new int[CHUNK][CHUNK];

    private Landmark(ServerLevel level, LevelChunk chunk, List<int[]> taps, Rotation rotation) {
        this.level = level;
        this.chunk = chunk;
        this.taps = taps;
        this.rotation = rotation;
    }

    /** Measures the ground of every column of the chunk. */
    static Landmark measure(ServerLevel level, LevelChunk chunk, List<int[]> taps, Rotation rotation) {
        Landmark site = new Landmark(level, chunk, taps, rotation);
        for (int x = 0; x < CHUNK; x++) {
            for (int z = 0; z < CHUNK; z++) {
                site.ground[x][z] = site.groundAt(x, z);
            }
        }
        return site;
    }

    private BlockPos at(int localX, int y, int localZ) {
        return new BlockPos(chunk.getPos().getMinBlockX() + localX, y,
                chunk.getPos().getMinBlockZ() + localZ);
    }

    private int groundAt(int localX, int localZ) {
        // OCEAN_FLOOR skips water and MOTION_BLOCKING_NO_LEAVES skips leaves, so the lower of the
        // two starts the walk below both.
        int top = Math.min(chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, localX, localZ),
                chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, localX, localZ));
        // The walk down passes logs, leaves and any block whose top face is not sturdy.
        return WellRule.groundBelow(top, chunk.getMinBuildHeight(), y -> {
            BlockPos pos = at(localX, y, localZ);
            BlockState here = chunk.getBlockState(pos);
            return tree(here) || !here.isFaceSturdy(chunk, pos, Direction.UP);
        });
    }

    /** Whether a structure by this id is in the manager. */
    static boolean exists(ServerLevel level, ResourceLocation id) {
        return level.getStructureManager().get(id).isPresent();
    }

    private static boolean tree(BlockState here) {
        return here.is(BlockTags.LEAVES) || here.is(BlockTags.LOGS);
    }

    private static boolean open(BlockState here) {
        return here.isAir() || here.canBeReplaced();
    }

    private static boolean natural(BlockState here) {
        return here.is(AtmosTags.Blocks.WELL_GROUND);
    }

    /** Whether the server has a layer at this column. */
    private boolean dark(BlockPos pos) {
        // -1 from the server means no layer at this column.
        return PolisApi.server().layerAt(level.dimension().location().toString(),
                pos.getX(), pos.getZ()) != -1;
    }

    /** Whether the block above or any beside this one holds fluid. */
    private boolean wetBeside(BlockPos pos) {
        // The block below is never checked.
        for (Direction side : new Direction[] {Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.EAST,
                Direction.WEST}) {
            if (!chunk.getFluidState(pos.relative(side)).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Places a landmark from a template centred on the chunk's middle column (8,8).
     *
     * @param y       the anchor height, or {@link Integer#MIN_VALUE} to take it from the ground
     * @param footing how deep a foot is carried down below the landmark
     * @param locked  lay the feet even on columns the taps refuse them
     */
    boolean stand(ResourceLocation id, int y, int footing, boolean locked) {
        Optional<StructureTemplate> found = template(id);
        if (found.isEmpty()) {
            return false;
        }
        standing(found.get(), new Plan(id, false, y, locked, footing, 8, 8, false, rotation, false));
        return true;
    }

    /**
     * Places a landmark centred on the chunk's middle column, and leaves it off whole if any of its
     * solid blocks would stand on a column too near a tap.
     */
    boolean standApart(ResourceLocation id) {
        Optional<StructureTemplate> found = template(id);
        if (found.isEmpty()) {
            return false;
        }
        standing(found.get(), new Plan(id, false, Integer.MIN_VALUE, false,
                12, 8, 8, false, rotation, true));
        return true;
    }

    /**
     * Lays the open stub on the wild tap and the capped stub on every other tap; false if either
     * template is missing.
     */
    boolean stubs(int wild, ResourceLocation capped, ResourceLocation open) {
        if (!exists(level, capped) || !exists(level, open)) {
            return false;
        }
        for (int tap = 0; tap < taps.size(); tap++) {
            int x = taps.get(tap)[0];
            int z = taps.get(tap)[1];
            // This is measured again because a cloth or landmark laid earlier may have changed the
            // column since measure.
            ground[x][z] = groundAt(x, z);
            // A wild index outside the tap list lays capped stubs on every tap.
            ResourceLocation id = tap == wild ? open : capped;
            // Stubs are centred on their tap, unrotated, locked so their feet go down even on tap
            // columns, and laid with a known shape.
            template(id).ifPresent(found -> standing(found,
                    new Plan(id, false, Integer.MIN_VALUE, true,
                            12, x, z, true, Rotation.NONE, false)));
        }
        return true;
    }

    /** Plans a landmark and, unless it is blocked or empty, fells the trees in its way, lays it and carries its feet down. */
    private void standing(StructureTemplate template, Plan plan) {
        // The first pass only plans.
        place(template, plan);
        if (plan.blocked || plan.kept.isEmpty()) {
            return;
        }
        // The order is plan, fell, switch to laying, place again, then carry the feet. carry
        // extends only feet whose block is in the world after the second pass.
        fell(plan);
        plan.lay();
        place(template, plan);
        for (StructureTemplate.StructureBlockInfo foot : plan.feet) {
            carry(foot, plan.footing, plan.known);
        }
    }

    /** Lays a cloth over the ground in place; false only if the template is missing. */
    boolean drape(ResourceLocation id) {
        Optional<StructureTemplate> found = template(id);
        if (found.isEmpty()) {
            return false;
        }
        Plan plan = new Plan(id, true, Integer.MIN_VALUE, false,
                0, 8, 8, false, rotation, false);
        place(found.get(), plan);
        // A cloth with nothing kept still counts as laid. A cloth never checks blocked and never
        // carries feet.
        if (plan.kept.isEmpty()) {
            return true;
        }
        fell(plan);
        plan.lay();
        place(found.get(), plan);
        return true;
    }

    private Optional<StructureTemplate> template(ResourceLocation id) {
        Optional<StructureTemplate> found = level.getStructureManager().get(id);
        // Width and depth are checked unrotated. Blocks that still fall outside the chunk are
        // dropped by inside() in the plan.
        if (found.isPresent() && (found.get().getSize().getX() > CHUNK || found.get().getSize().getZ() > CHUNK)) {
            // A landmark is laid inside a single chunk.
            LOGGER.warn("oil: {} is wider than a chunk - it is not laid until it is not", id);
            return Optional.empty();
        }
        return found;
    }

    private void place(StructureTemplate template, Plan plan) {
        // A template 7 wide has half 3 and spans centre-3 to centre+3, while one 8 wide spans
        // centre-4 to centre+3. The origin's y is 0 because the plan sets every block's height.
        int halfX = template.getSize().getX() / 2;
        int halfZ = template.getSize().getZ() / 2;
        BlockPos origin = at(plan.centreX - halfX, 0, plan.centreZ - halfZ);
        // Rotating about (halfX, 0, halfZ) turns the template about its own middle, keeping it
        // over the centre column. With known set, UPDATE_KNOWN_SHAPE is added to the flags.
        template.placeInWorld(level, origin, origin,
                new StructurePlaceSettings()
                        .setIgnoreEntities(true)
                        .setKnownShape(plan.known)
                        .setRotation(plan.rotation)
                        .setRotationPivot(new BlockPos(halfX, 0, halfZ))
                        .addProcessor(plan),
                level.getRandom(),
                plan.known ? Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE : Block.UPDATE_CLIENTS);
    }

    /**
     * Takes the trees out of what the landmark is about to stand in, from the ground under the
     * kept columns up to a little above the highest kept block.
     */
    private void fell(Plan plan) {
        if (plan.cleared.isEmpty()) {
            return;
        }
        int minX = CHUNK;
        int maxX = -1;
        int minZ = CHUNK;
        int maxZ = -1;
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        for (int[] column : plan.cleared) {
            minX = Math.min(minX, column[0]);
            maxX = Math.max(maxX, column[0]);
            minZ = Math.min(minZ, column[1]);
            maxZ = Math.max(maxZ, column[1]);
            // Felling starts one block above the lowest ground among the kept columns.
            low = Math.min(low, ground[column[0]][column[1]] + 1);
            // For a cloth's cut the stored height is ground + 24 - 16. With ground 64 that is 72,
            // so the felling reaches 80.
            high = Math.max(high, column[2] + FELL_ABOVE);
        }
        // This is capped at the top buildable block.
        high = Math.min(high, level.getMaxBuildHeight() - 1);
        // Leaves are felled in the wider ring, logs only close to the kept columns; the chunk's
        // outer two columns are left alone.
        for (int x = Math.max(2, minX - FELL_LEAVES); x <= Math.min(CHUNK - 3, maxX + FELL_LEAVES); x++) {
            for (int z = Math.max(2, minZ - FELL_LEAVES); z <= Math.min(CHUNK - 3, maxZ + FELL_LEAVES); z++) {
                // With kept columns 6 to 9, leaves fall over 2 to 13 (clamped from 1 to 14) and
                // logs over 4 to 11.
                boolean trunks = x >= minX - FELL_LOGS && x <= maxX + FELL_LOGS
                        && z >= minZ - FELL_LOGS && z <= maxZ + FELL_LOGS;
                for (int y = low; y <= high; y++) {
                    BlockPos pos = at(x, y, z);
                    BlockState here = chunk.getBlockState(pos);
                    boolean felled = here.is(BlockTags.LEAVES) || (trunks && here.is(BlockTags.LOGS));
                    // Block entities and columns without a layer are never felled.
                    if (felled && chunk.getBlockEntity(pos) == null && dark(pos)) {
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }

    /** Whether a foot may be carried down through the block at {@code y} in this column. */
    private boolean through(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState here = chunk.getBlockState(pos);
        // A foot passes logs, leaves, and non-sturdy blocks that are open or powder snow. A block
        // entity or a layerless column stops it.
        boolean through = tree(here) || (!here.isFaceSturdy(chunk, pos, Direction.UP)
                && (open(here) || here.is(Blocks.POWDER_SNOW)));
        return through && chunk.getBlockEntity(pos) == null && dark(pos);
    }

    /**
     * Carries a laid foot down the column beneath it, at most {@code cap} blocks, waterlogged where
     * it meets source water.
     */
    private void carry(StructureTemplate.StructureBlockInfo foot, int cap, boolean known) {
        BlockState placed = level.getBlockState(foot.pos());
        // A foot is carried down only if its block was actually laid and is still there.
        if (!placed.is(foot.state().getBlock())) {
            return;
        }
        int x = foot.pos().getX();
        int z = foot.pos().getZ();
        // SiteRule.footing counts down from the block under the foot, testing each block with
        // through().
        int laid = SiteRule.footing(foot.pos().getY() - 1, level.getMinBuildHeight(), cap,
                y -> through(x, y, z));
        for (int step = 1; step <= laid; step++) {
            BlockPos pos = foot.pos().below(step);
            BlockState state = placed;
            // Each copy keeps the foot's state and only its waterlogging changes. It is set true
            // in source water and false in flowing water or dry space.
            if (state.hasProperty((Property) BlockStateProperties.WATERLOGGED)) {
                FluidState fluid = chunk.getFluidState(pos);
                state = state.setValue(BlockStateProperties.WATERLOGGED,
                        fluid.isSource() && fluid.is(FluidTags.WATER));
            }
            level.setBlock(pos, state, known ? Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE : Block.UPDATE_CLIENTS);
        }
    }

    /** Decides on the first pass which template blocks are kept, and lays only those on the second. */
    private final class Plan extends StructureProcessor {
        private final ResourceLocation id;
        private final boolean draped;
        private final int fixedY;
        private final boolean locked;
        private final int footing;
        private final int centreX;
        private final int centreZ;
        private final boolean known;
        private final Rotation rotation;
        private final boolean apart;
        private final List<StructureTemplate.StructureBlockInfo> kept = new ArrayList<>();
        private final List<StructureTemplate.StructureBlockInfo> feet = new ArrayList<>();
        private final List<int[]> cleared = new ArrayList<>();
        /**
         * blocked and the three lists are filled on the first pass only. Each placement builds a
         * fresh Plan, because a repeated first pass would add to them again.
         */
        private boolean blocked;
        private boolean laying;

        private Plan(ResourceLocation id, boolean draped, int fixedY, boolean locked,
                     int footing, int centreX, int centreZ, boolean known, Rotation rotation,
                     boolean apart) {
            this.id = id;
            this.draped = draped;
            this.fixedY = fixedY;
            this.locked = locked;
            this.footing = footing;
            this.centreX = centreX;
            this.centreZ = centreZ;
            this.known = known;
            this.rotation = rotation;
            this.apart = apart;
        }

        /** Turns the processor to laying what {@code finalizeProcessing} decided. */
        private void lay() {
            this.laying = true;
        }

        @Override
        protected StructureProcessorType<?> getType() {
            return StructureProcessorType.NOP;
        }

        @Override
        public List<StructureTemplate.StructureBlockInfo> finalizeProcessing(ServerLevelAccessor ignored,
                                                                             BlockPos offset, BlockPos pos,
                                                                             List<StructureTemplate.StructureBlockInfo> original,
                                                                             List<StructureTemplate.StructureBlockInfo> processed,
                                                                             StructurePlaceSettings settings) {
            // The second pass lays exactly what the first pass kept. Those blocks already hold
            // world positions, so the template's own block lists are ignored.
            if (laying) {
                return kept;
            }
            // original and processed are read pairwise by index. original gives the template layer
            // and processed the rotated world column.
            int minX = chunk.getPos().getMinBlockX();
            int minZ = chunk.getPos().getMinBlockZ();
            int anchor = fixedY;
            if (anchor == Integer.MIN_VALUE && !draped) {
                // The anchor is taken from the ground under the template's solid bottom layer.
                List<Integer> under = new ArrayList<>();
                for (int i = 0; i < original.size(); i++) {
                    BlockPos world = processed.get(i).pos();
                    int x = world.getX() - minX;
                    int z = world.getZ() - minZ;
                    if (original.get(i).pos().getY() == 0
                            && !original.get(i).state().isAir() && inside(x, z)) {
                        under.add(ground[x][z]);
                    }
                }
                // The middle column's ground is passed alongside the ground found under the bottom
                // layer.
                anchor = SiteRule.anchor(under.stream().mapToInt(Integer::intValue).toArray(),
                        ground[8][8]);
            }
            // On a tap, a cloth lays no campfire and no solid block above the column's lowest one.
            Map<Long, Integer> lowest = draped ? lowest(original, processed, minX, minZ) : Map.of();
            for (int i = 0; i < original.size(); i++) {
                BlockPos local = original.get(i).pos();
                BlockState state = processed.get(i).state();
                int x = processed.get(i).pos().getX() - minX;
                int z = processed.get(i).pos().getZ() - minZ;
                if (!inside(x, z)) {
                    continue;
                }
                // A cloth's layer DRAPE_SINK lands on the column's ground block and the other
                // layers follow it. With ground 64, layer 16 goes to 64, layer 20 to 68 and layer
                // 0 to 48. A landmark instead puts its layer 0 on the anchor.
                int rel = draped ? local.getY() - DRAPE_SINK : local.getY();
                int y = draped ? ground[x][z] + rel : anchor + local.getY();
                BlockPos world = at(x, y, z);
                if (y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) {
                    continue; // outside the build height
                }
                // A foot is a solid block of the bottom layer; unless locked, it is not laid where the taps refuse it.
                boolean foot = !draped && local.getY() == 0 && !state.isAir();
                // The tap gates come first, so a block they drop never counts toward the apart
                // check below. On a tap, a column with no solid template block defaults to
                // Integer.MIN_VALUE, so only air passes there.
                if ((draped ? SiteRule.drapeClear(x, z, rel, taps)
                        : !foot || locked || SiteRule.footClear(x, z, taps))
                        && (!draped || !SiteRule.onTap(x, z, taps) || state.isAir()
                        || (!state.is(Blocks.CAMPFIRE) && local.getY() <= lowest.getOrDefault(column(x, z), Integer.MIN_VALUE)))) {
                    if (!draped && apart && !state.isAir() && !SiteRule.apartClear(x, z, taps)) {
                        blocked = true; // a solid block would stand too near a tap
                        continue;
                    }
                    BlockState here = chunk.getBlockState(world);
                    if (chunk.getBlockEntity(world) != null || !dark(world)) {
                        // Block entities and columns without a layer are left alone, and a landmark with it.
                        blocked |= !draped;
                        continue;
                    }
                    // A block refused by allowed is only dropped itself. Only block entities,
                    // layerless columns, the apart rule and hanging blocks leave the whole
                    // landmark off.
                    if (allowed(state, here, rel, world)) {
                        StructureTemplate.StructureBlockInfo info =
                                new StructureTemplate.StructureBlockInfo(world, state, null);
                        kept.add(info);
                        if (foot) {
                            feet.add(info);
                        }
                        if (!draped) {
                            // Every kept block, air included, widens the felling box and lifts its
                            // top to y plus FELL_ABOVE.
                            cleared.add(new int[]{x, z, y});
                        } else if (state.isAir() && rel <= 0) {
                            // Air cut into the ground fells the trees standing over the column.
                            cleared.add(new int[]{x, z, ground[x][z] + TREE_HEIGHT - DRAPE_SINK});
                        }
                    }
                }
            }
            // A landmark that would leave blocks unsupported is left off whole.
            if (!draped && !blocked) {
                int hanging = hanging();
                if (hanging > 0) {
                    blocked = true;
                    LOGGER.warn("oil: {} would leave {} blocks in the air at {} - it is left off whole",
                            id, hanging, chunk.getPos());
                }
            }
            // The first pass places nothing; it only fills kept, feet and cleared and may set
            // blocked. standing and drape place again after lay().
            return List.of();
        }

        /** Counts the kept solid blocks that no root holds. */
        private int hanging() {
            // Air positions are included, since a kept air block below replaces whatever held the
            // block above.
            Set<BlockPos> laid = new HashSet<>();
            for (StructureTemplate.StructureBlockInfo info : kept) {
                laid.add(info.pos());
            }
            List<int[]> blocks = new ArrayList<>();
            List<int[]> roots = new ArrayList<>();
            for (StructureTemplate.StructureBlockInfo info : kept) {
                if (info.state().isAir()) {
                    continue;
                }
                BlockPos pos = info.pos();
                int[] block = {pos.getX(), pos.getY(), pos.getZ()};
                blocks.add(block);
                // Only support that stays after laying counts as a root. It must be no kept
                // position, not even air, and no log or leaf, which the felling may take out.
                BlockPos below = pos.below();
                BlockState under = chunk.getBlockState(below);
                boolean root = feet.contains(info)
                        // A foot is rooted if its carried column reaches the ground.
                        ? SiteRule.grounded(below.getY(), level.getMinBuildHeight(), footing,
                        y -> through(pos.getX(), y, pos.getZ()))
                        : !laid.contains(below) && !tree(under)
                        && under.isFaceSturdy(chunk, below, Direction.UP);
                if (root) {
                    roots.add(block);
                }
            }
            return SiteRule.unheld(blocks, roots);
        }

        private boolean inside(int x, int z) {
            return x >= 0 && x < CHUNK && z >= 0 && z < CHUNK;
        }

        /** Packs a local column into one map key. */
        private static long column(int x, int z) {
            // x fills the high 32 bits and z the low ones, and the mask keeps a negative z's sign
            // out of x. For example, (3, 5) packs to 0x0000000300000005.
            return (long) x << 32 | (z & 0xFFFFFFFFL);
        }

        /** Each local column's lowest solid template layer. */
        private static Map<Long, Integer> lowest(List<StructureTemplate.StructureBlockInfo> original,
                                                 List<StructureTemplate.StructureBlockInfo> processed,
                                                 int minX, int minZ) {
            Map<Long, Integer> lowest = new HashMap<>();
            for (int i = 0; i < original.size(); i++) {
                if (!original.get(i).state().isAir()) {
                    long key = column(processed.get(i).pos().getX() - minX, processed.get(i).pos().getZ() - minZ);
                    // Min keeps the lowest non-air layer per column, and columns holding only air
                    // get no entry.
                    lowest.merge(key, original.get(i).pos().getY(), Math::min);
                }
            }
            return lowest;
        }

        private boolean allowed(BlockState state, BlockState here, int rel, BlockPos world) {
            // A landmark replaces only open blocks, trees or natural ground.
            if (!draped) {
                return open(here) || tree(here) || natural(here);
            }
            // Above the ground a cloth only fills open space.
            if (rel > 0) {
                return open(here);
            }
            if (state.isAir()) {
                // Air is cut only into natural ground with no fluid beside it.
                return natural(here) && !wetBeside(world);
            }
            // At or below the ground, a cloth's solid blocks replace natural or open ground.
            return natural(here) || open(here);
        }
    }
}
