package net.lordedex.atmos.life;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.heart.HeartSeason;
import net.lordedex.atmos.registry.AtmosItems;

/**
 * A sulphurbloom crop with a {@code tier} state, stamped from its layer and the season's shift
 * when it reaches full age, and a {@code wilted} state that follows the air it stands in.
 * A wilted bloom does not grow.
 */
public class SulphurbloomBlock extends CropBlock {

    /**
     * Rebuilds the block from its properties alone; codec() hands this back.
     */
    public static final MapCodec<SulphurbloomBlock> CODEC = simpleCodec(SulphurbloomBlock::new);
    /**
     * Ages run 0 to 3, matching MAX_AGE. getAgeProperty returns this in place of CropBlock's own
     * age property, and createBlockStateDefinition registers it.
     */
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;
    /**
     * Tiers run 0 to 2. grow only clamps from below, so tierAt must never give more than 2, or
     * setValue throws.
     */
    public static final IntegerProperty TIER = IntegerProperty.create("tier", 0, 2);
    /** Whether the bloom is wilted by the air it stands in; a wilted bloom does not grow. */
    public static final BooleanProperty WILTED = BooleanProperty.create("wilted");

    /** The age at which the bloom is full and its tier is read. */
    private static final int MAX_AGE = 3;

    /** One chance in this many that a random tick advances an open bloom. */
    private static final int GROWTH_CHANCE = 5;

    public SulphurbloomBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // All three properties must get a default, since createBlockStateDefinition adds all
        // three. A new bloom is age 0, tier 0 and not wilted.
        registerDefaultState(stateDefinition.any()
                .setValue(AGE, 0)
                .setValue(TIER, 0)
                .setValue(WILTED, false));
    }

    /** The tier a bloom holds, a pure layer mapped under the season's shift. */
    public static int tierFor(int layer, int[] tierFloors, int shift) {
        return BloomRule.tierFor(layer, tierFloors, shift);
    }

    /** The tier a bloom earns at this position, from its layer under this season's shift. */
    public static int tierAt(ServerLevel level, BlockPos pos) {
        String dimension = level.dimension().location().toString();
        // The layer is looked up by dimension id and column only. The block's height plays no
        // part.
        int layer = PolisApi.server().layerAt(dimension, pos.getX(), pos.getZ());
        return tierFor(layer, AtmosConfig.bloomTiers(),
                HeartSeason.layerShift(level.getServer()));
    }

    @Override
    public MapCodec<? extends CropBlock> codec() {
        return CODEC;
    }

    @Override
    protected IntegerProperty getAgeProperty() {
        return AGE;
    }

    @Override
    public int getMaxAge() {
        return MAX_AGE;
    }

    @Override
    protected ItemLike getBaseSeedId() {
        return AtmosItems.SULPHURBLOOM_SEEDS.get();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // This replaces CropBlock's state definition entirely, so AGE here must be the same
        // property that getAgeProperty returns.
        builder.add(AGE, TIER, WILTED);
    }

    /** Grows on farmland or any dirt. */
    @Override
    protected boolean mayPlaceOn(BlockState ground, BlockGetter level, BlockPos pos) {
        return ground.is(Blocks.FARMLAND) || ground.is(BlockTags.DIRT);
    }

    /** Survives wherever the block below is ground it may be placed on. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        // Re-checks the ground through mayPlaceOn, so the bloom stops surviving once the farmland
        // or dirt below is replaced.
        return mayPlaceOn(level.getBlockState(below), level, below);
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        return true;
    }

    /**
     * Settle the air it stands in, then, by chance, grow one stage if it is not wilted.
     */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Skip ticks whose neighbourhood isn't loaded.
        if (!level.isAreaLoaded(pos, 1)) {
            // Returns before settle, so WILTED keeps its stored value on skipped ticks.
            return;
        }
        // Settling comes first so growth is judged by the air now, not by the stored flag.
        BlockState tended = settle(state, level, pos);
        if (BloomRule.grows(tended.getValue(WILTED), getAge(tended), getMaxAge())
                && random.nextInt(GROWTH_CHANCE) == 0) {
            // Passes the settled state on, so grow keeps the WILTED value just written.
            grow(level, pos, tended);
        }
    }

    /** Bonemeal takes only where the air here would let the bloom grow. */
    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
        // On a server the air is read live without writing the flag. Any other reader only has the
        // stored flag.
        if (level instanceof ServerLevel server) {
            return BloomRule.grows(Growth.cleanAir(server, pos), getAge(state), getMaxAge());
        }
        return BloomRule.grows(state.getValue(WILTED), getAge(state), getMaxAge());
    }

    /** Bonemeal skips the random chance but still settles the air first. */
    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        BlockState tended = settle(state, level, pos);
        // No age check here. At full age, grow clamps to MAX_AGE and reads the tier again.
        if (!tended.getValue(WILTED)) {
            grow(level, pos, tended);
        }
    }

    /** Grows one stage when called from elsewhere, after settling the air, if the bloom can grow. */
    @Override
    public void growCrops(Level level, BlockPos pos, BlockState state) {
        // On a non-server level this does nothing.
        if (level instanceof ServerLevel server) {
            BlockState tended = settle(state, server, pos);
            if (BloomRule.grows(tended.getValue(WILTED), getAge(tended), getMaxAge())) {
                grow(server, pos, tended);
            }
        }
    }

    /** The default state at the given age. */
    @Override
    public BlockState getStateForAge(int age) {
        // The age goes through BloomRule.positionlessAge with MAX_AGE, and the result must land in
        // 0 to 3.
        return defaultBlockState().setValue(AGE, BloomRule.positionlessAge(age, MAX_AGE));
    }

    /** Updates the WILTED flag from the air here, writing it only when it changes. */
    private static BlockState settle(BlockState state, ServerLevel level, BlockPos pos) {
        boolean wilted = Growth.cleanAir(level, pos);
        if (wilted == state.getValue(WILTED)) {
            return state;
        }
        BlockState settled = state.setValue(WILTED, wilted);
        // UPDATE_CLIENTS only: clients see the change, but neighbours get no block update.
        level.setBlock(pos, settled, Block.UPDATE_CLIENTS);
        return settled;
    }

    /** Advances one stage, and stamps the tier when the bloom reaches full age. */
    private void grow(ServerLevel level, BlockPos pos, BlockState state) {
        // Clamped at MAX_AGE, so growing a full bloom rewrites age 3 and stamps its tier again.
        int age = Math.min(getMaxAge(), getAge(state) + 1);
        BlockState grown = state.setValue(AGE, age);
        if (age == getMaxAge()) {
            // The tier is read only on reaching full age. Later changes of layer or season reach a
            // full bloom only if it grows again.
            grown = grown.setValue(TIER, Math.max(0, tierAt(level, pos)));
        }
        level.setBlock(pos, grown, Block.UPDATE_CLIENTS);
    }
}
