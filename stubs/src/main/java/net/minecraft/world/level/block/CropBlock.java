// Stand-in for Minecraft's CropBlock: a crop that ages on farmland by random ticks and bonemeal.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Crops age 0 to 7 on farmland by random ticks or bonemeal.
 */
public class CropBlock extends Block {
    public static final MapCodec<CropBlock> CODEC = simpleCodec(CropBlock::new);
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(Properties properties) {
        super(properties);
    }

    @Override public MapCodec<? extends CropBlock> codec() { return CODEC; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    protected IntegerProperty getAgeProperty() { return AGE; }

    public int getMaxAge() { return 7; }

    public int getAge(BlockState state) { return state.getValue(getAgeProperty()); }

    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(getAgeProperty(), age); }

    public final boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }

    /**
     * Air here; Minecraft's wheat returns wheat seeds.
     */
    protected ItemLike getBaseSeedId() { return Items.AIR; }

    protected boolean mayPlaceOn(BlockState ground, BlockGetter level, BlockPos pos) { return ground.is(Blocks.FARMLAND); }

    /**
     * Only farmland below counts; Minecraft's crops also need light or open sky.
     */
    @Override protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return mayPlaceOn(level.getBlockState(pos.below()), level, pos.below());
    }

    @Override protected boolean isRandomlyTicking(BlockState state) { return !isMaxAge(state); }

    /** A random tick: CropGrowEvent.Pre may force or forbid the growth; by default one in five ticks grows it a stage. */
    @Override protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (getAge(state) >= getMaxAge()) return;
        var grow = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.level.block.CropGrowEvent.Pre(level, pos, state)).getResult();
        // Minecraft also needs light 9 and sets the odds from nearby farmland and crops; here the
        // default is a flat one in five, whatever the light.
        if (grow == net.neoforged.neoforge.event.level.block.CropGrowEvent.Pre.Result.GROW
                || grow == net.neoforged.neoforge.event.level.block.CropGrowEvent.Pre.Result.DEFAULT && random.nextInt(5) == 0) {
            level.setBlock(pos, getStateForAge(getAge(state) + 1), UPDATE_CLIENTS);
        }
    }

    /** A crop is walked through (the game's crops have no collision). */
    @Override protected net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
            net.minecraft.world.phys.shapes.CollisionContext context) {
        return net.minecraft.world.phys.shapes.Shapes.empty();
    }

    /** Bonemeal: two to five stages on, up to full age. */
    public void growCrops(Level level, BlockPos pos, BlockState state) {
        int age = Math.min(getMaxAge(), getAge(state) + 2 + level.getRandom().nextInt(4));
        level.setBlock(pos, getStateForAge(age), UPDATE_CLIENTS);
    }

    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) { return !isMaxAge(state); }

    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) { growCrops(level, pos, state); }
}
