// Stand-in for Minecraft's BlockBehaviour: what a block does when used, and what it holds; the base of Block.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** The colour on maps the properties give (NONE when they give none). */
    public net.minecraft.world.level.material.MapColor defaultMapColor() { return properties.mapColor; }

    /** The fluid a state holds; none for a plain block. */
    protected FluidState getFluidState(BlockState state) { return FluidState.EMPTY; }

    /** Using the block with an empty hand; a plain block does nothing. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** The properties a block is built with. */
    public static class Properties {
        public static Properties of() { return new Properties(); }

        net.minecraft.world.level.material.MapColor mapColor = net.minecraft.world.level.material.MapColor.NONE;
        float destroyTime;
        float explosionResistance;
        boolean canOcclude = true;
        boolean hasLootTable = true;
        boolean requiresCorrectTool;
        boolean randomTicks;
        net.minecraft.world.level.block.SoundType sound = net.minecraft.world.level.block.SoundType.STONE;
        net.minecraft.world.level.material.PushReaction pushReaction = net.minecraft.world.level.material.PushReaction.NORMAL;
        java.util.function.ToIntFunction<BlockState> lightEmission = state -> 0;
        /**
         * By default every block counts as a redstone conductor and a valid spawn, where Minecraft
         * requires a full collision shape, and for spawns a sturdy top face and light below 14.
         */
        StatePredicate isRedstoneConductor = (state, level, pos) -> true;
        StateArgumentPredicate<net.minecraft.world.entity.EntityType<?>> isValidSpawn = (state, level, pos, type) -> true;

        /** A copy of another block's properties. */
        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties from = block.properties, copy = new Properties();
            copy.mapColor = from.mapColor;
            copy.destroyTime = from.destroyTime;
            copy.explosionResistance = from.explosionResistance;
            copy.canOcclude = from.canOcclude;
            copy.hasLootTable = from.hasLootTable;
            copy.requiresCorrectTool = from.requiresCorrectTool;
            copy.randomTicks = from.randomTicks;
            copy.sound = from.sound;
            copy.pushReaction = from.pushReaction;
            copy.lightEmission = from.lightEmission;
            copy.isRedstoneConductor = from.isRedstoneConductor;
            copy.isValidSpawn = from.isValidSpawn;
            return copy;
        }

        public Properties mapColor(net.minecraft.world.level.material.MapColor color) { this.mapColor = color; return this; }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0f, explosionResistance);
            return this;
        }

        public Properties strength(float strength) { return strength(strength, strength); }

        public Properties instabreak() { return strength(0f); }

        public Properties sound(net.minecraft.world.level.block.SoundType sound) { this.sound = sound; return this; }

        public Properties noOcclusion() { this.canOcclude = false; return this; }

        public Properties noLootTable() { this.hasLootTable = false; return this; }

        public Properties requiresCorrectToolForDrops() { this.requiresCorrectTool = true; return this; }

        public Properties randomTicks() { this.randomTicks = true; return this; }

        public Properties pushReaction(net.minecraft.world.level.material.PushReaction reaction) { this.pushReaction = reaction; return this; }

        public Properties lightLevel(java.util.function.ToIntFunction<BlockState> emission) { this.lightEmission = emission; return this; }

        public Properties isRedstoneConductor(StatePredicate predicate) { this.isRedstoneConductor = predicate; return this; }

        public Properties isValidSpawn(StateArgumentPredicate<net.minecraft.world.entity.EntityType<?>> predicate) { this.isValidSpawn = predicate; return this; }
    }

    /** A test on a state where it stands. */
    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos);
    }

    /** A test on a state where it stands, with one more argument. */
    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos, A argument);
    }

    /** A block that copies no codec of its own is made again from plain properties. */
    protected static <B extends net.minecraft.world.level.block.Block> com.mojang.serialization.MapCodec<B> simpleCodec(
            java.util.function.Function<Properties, B> factory) {
        // Unlike Minecraft, whose codec decodes the block's properties, this stub decodes nothing
        // and builds the block from default properties.
        return com.mojang.serialization.MapCodec.unit(() -> factory.apply(Properties.of()));
    }

    /**
     * Abstract in Minecraft, but here it returns null for any block that does not override it.
     */
    protected com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.block.Block> codec() { return null; }

    /** Using the block with an item in hand; by default the empty-hand use follows. */
    protected net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, net.minecraft.world.InteractionHand hand, BlockHitResult hit) {
        return net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected net.minecraft.world.phys.shapes.VoxelShape getShape(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos,
            net.minecraft.world.phys.shapes.CollisionContext context) {
        return net.minecraft.world.phys.shapes.Shapes.block();
    }

    protected net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos,
            net.minecraft.world.phys.shapes.CollisionContext context) {
        return getShape(state, level, pos, context);
    }

    protected net.minecraft.world.phys.shapes.VoxelShape getOcclusionShape(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        return properties.canOcclude ? getShape(state, level, pos, net.minecraft.world.phys.shapes.CollisionContext.empty())
                : net.minecraft.world.phys.shapes.Shapes.empty();
    }

    protected net.minecraft.world.level.block.RenderShape getRenderShape(BlockState state) { return net.minecraft.world.level.block.RenderShape.MODEL; }

    protected BlockState rotate(BlockState state, net.minecraft.world.level.block.Rotation rotation) { return state; }

    protected BlockState mirror(BlockState state, net.minecraft.world.level.block.Mirror mirror) { return state; }

    /** The block was set here (the stand-in's level calls this after setting a new block). */
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {}

    /** The block here was replaced; a block entity goes with a block that keeps one. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        if (state.hasBlockEntity() && !state.is(next.getBlock())) level.removeBlockEntity(pos);
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, net.minecraft.world.level.block.Block neighbour, BlockPos from, boolean moving) {}

    protected boolean hasAnalogOutputSignal(BlockState state) { return false; }

    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) { return 0; }

    protected boolean canSurvive(BlockState state, net.minecraft.world.level.LevelReader level, BlockPos pos) { return true; }

    protected boolean isRandomlyTicking(BlockState state) { return properties.randomTicks; }

    protected void randomTick(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {}

    /** A share of the block broken per tick of digging: instant at hardness 0, never below 0. */
    protected float getDestroyProgress(BlockState state, Player player, net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        // Unlike Minecraft, the player's mining speed and tool are ignored and the divisor is
        // always 30, where Minecraft uses 100 without the right tool; hardness 1.5 gives 1 / 1.5 /
        // 30 ≈ 0.022 per tick, about 45 ticks to break.
        float hardness = properties.destroyTime;
        if (hardness < 0f) return 0f;
        return hardness == 0f ? 1f : 1f / hardness / 30f;
    }

    public float getExplosionResistance() { return properties.explosionResistance; }

    public float defaultDestroyTime() { return properties.destroyTime; }

    /** The light a state gives off, 0..15. */
    int lightEmission(BlockState state) { return properties.lightEmission.applyAsInt(state); }

    public boolean hasLootTable() { return properties.hasLootTable; }
}
