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
        return id == null ? Items.AIR : BuiltInRegistries.ITEM.get(id);
    }

    public String getDescriptionId() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : id.toLanguageKey("block");
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }

    /** The block's colour on maps: none for air, stone grey for any other block of the stand-in. */
    public net.minecraft.world.level.material.MapColor defaultMapColor() {
        return this == Blocks.AIR ? net.minecraft.world.level.material.MapColor.NONE : net.minecraft.world.level.material.MapColor.STONE;
    }

    public net.minecraft.network.chat.MutableComponent getName() { return net.minecraft.network.chat.Component.translatable(getDescriptionId()); }
}
