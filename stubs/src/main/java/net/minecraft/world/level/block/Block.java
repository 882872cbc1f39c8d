// Stand-in for Minecraft's Block: a block kind with its default state.
package net.minecraft.world.level.block;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends net.minecraft.world.level.block.state.BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_KNOWN_SHAPE = 16;

    protected final net.minecraft.world.level.block.state.StateDefinition<Block, BlockState> stateDefinition;
    private final java.util.Map<java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>>, BlockState> states = new java.util.HashMap<>();
    private BlockState defaultState;

    public Block(Properties properties) {
        super(properties);
        var builder = new net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState>();
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create();
        var first = new java.util.LinkedHashMap<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>>();
        for (var property : stateDefinition.getProperties()) first.put(property, property.getPossibleValues().iterator().next());
        this.defaultState = stateWith(first);
        stateDefinition.anyState(defaultState);
    }

    /** Declares the block's properties; a plain block has none. */
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { this.defaultState = state; }

    public final BlockState defaultBlockState() { return defaultState; }

    public net.minecraft.world.level.block.state.StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    /** The one state of this block with these values. */
    public final synchronized BlockState stateWith(java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(java.util.Map.copyOf(values), v -> new BlockState(this, java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(values))));
    }

    public Holder.Reference<Block> builtInRegistryHolder() { return BuiltInRegistries.BLOCK.holderOf(this); }

    /** The item of the same id, or air. */
    @Override public Item asItem() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        // The game maps a block to the item that places it, so wheat gives seeds; this stub looks
        // up the item of the same id.
        return id == null ? Items.AIR : BuiltInRegistries.ITEM.get(id);
    }

    public String getDescriptionId() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : id.toLanguageKey("block");
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }

    /** The block's colour on maps: the one its properties give, else none for air and stone grey for any other block of the stand-in. */
    @Override public net.minecraft.world.level.material.MapColor defaultMapColor() {
        if (super.defaultMapColor() != net.minecraft.world.level.material.MapColor.NONE) return super.defaultMapColor();
        return this == Blocks.AIR ? net.minecraft.world.level.material.MapColor.NONE : net.minecraft.world.level.material.MapColor.STONE;
    }

    public net.minecraft.network.chat.MutableComponent getName() { return net.minecraft.network.chat.Component.translatable(getDescriptionId()); }

    /** A box on the 0..16 grid of one block. */
    public static net.minecraft.world.phys.shapes.VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        return net.minecraft.world.phys.shapes.Shapes.box(x0 / 16.0, y0 / 16.0, z0 / 16.0, x1 / 16.0, y1 / 16.0, z1 / 16.0);
    }

    /** The state a player's placing makes; the plain default for a plain block. */
    public BlockState getStateForPlacement(net.minecraft.world.item.context.BlockPlaceContext context) { return defaultBlockState(); }

    /** An entity placed this block from a stack. */
    public void setPlacedBy(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state,
            net.minecraft.world.entity.LivingEntity placer, net.minecraft.world.item.ItemStack stack) {}

    /** A player is about to break this block. */
    public BlockState playerWillDestroy(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state,
            net.minecraft.world.entity.player.Player player) {
        return state;
    }

    /** NeoForge's explosion hook: the block is blown away. */
    public void onBlockExploded(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.Explosion explosion) {
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_ALL);
    }

    /** NeoForge's hook: how well this block stands an explosion. */
    public float getExplosionResistance(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.Explosion explosion) {
        return getExplosionResistance();
    }

    /** Drops a stack as an item entity at the middle of a block. */
    public static void popResource(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.item.ItemStack stack) {
        // The game drops nothing on the client, for an empty stack or with the doTileDrops rule
        // off; this stub passes every stack on.
        net.minecraft.world.Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
    }

    private static final java.util.Map<BlockState, Integer> STATE_IDS = new java.util.IdentityHashMap<>();

    /** A number for a state, the same for the whole run. */
    public static synchronized int getId(BlockState state) {
        // Ids go out from 0 in the order states are first asked for, so they differ from the
        // game's registry ids.
        return STATE_IDS.computeIfAbsent(state, s -> STATE_IDS.size());
    }

    /** Whether the shape changes with where it stands; the stand-in's blocks keep theirs. */
    public boolean hasDynamicShape() { return false; }

    /** Whether the shape covers the whole of one face of its cube (checked on a 16 by 16 grid). */
    public static boolean isFaceFull(net.minecraft.world.phys.shapes.VoxelShape shape, net.minecraft.core.Direction face) {
        var axis = face.getAxis();
        boolean positive = face.getStepX() + face.getStepY() + face.getStepZ() > 0;
        for (int a = 0; a < 16; a++) for (int b = 0; b < 16; b++) {
            double u = (a + 0.5) / 16.0, v = (b + 0.5) / 16.0;
            boolean covered = false;
            for (var box : shape.toAabbs()) {
                double lo = axis == net.minecraft.core.Direction.Axis.X ? box.minX : axis == net.minecraft.core.Direction.Axis.Y ? box.minY : box.minZ;
                double hi = axis == net.minecraft.core.Direction.Axis.X ? box.maxX : axis == net.minecraft.core.Direction.Axis.Y ? box.maxY : box.maxZ;
                if (positive ? hi < 1.0 : lo > 0.0) continue;
                double u0 = axis == net.minecraft.core.Direction.Axis.X ? box.minY : box.minX, u1 = axis == net.minecraft.core.Direction.Axis.X ? box.maxY : box.maxX;
                double v0 = axis == net.minecraft.core.Direction.Axis.Z ? box.minY : box.minZ, v1 = axis == net.minecraft.core.Direction.Axis.Z ? box.maxY : box.maxZ;
                if (u >= u0 && u <= u1 && v >= v0 && v <= v1) {
                    covered = true;
                    break;
                }
            }
            if (!covered) return false;
        }
        return true;
    }
}
