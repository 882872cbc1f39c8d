// Stand-in for Minecraft's BlockState: a block with a value for each of its properties; states are shared, so == compares them.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    /** Made only by a block, which keeps one state per combination of values. */
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean is(TagKey<Block> tag) { return block.builtInRegistryHolder().is(tag); }

    public boolean isAir() { return block == Blocks.AIR; }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public Collection<Property<?>> getProperties() { return values.keySet(); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) value;
    }

    /** The state of the same block with one value changed. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.stateWith(changed);
    }

    /** True for a block that keeps a block entity. */
    public boolean hasBlockEntity() { return block instanceof EntityBlock; }

    /** True for a solid block that stops movement. */
    public boolean blocksMotion() { return !isAir() && getFluidState().isEmpty(); }

    public FluidState getFluidState() { return block.getFluidState(this); }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    /** The values as block-state text writes them: `[a=1,b=true]`, or nothing without properties. */
    public String valuesText() {
        if (values.isEmpty()) return "";
        StringBuilder out = new StringBuilder("[");
        values.forEach((p, v) -> out.append(out.length() > 1 ? "," : "").append(p.getName()).append('=').append(name(p, v)));
        return out.append(']').toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property p, Comparable v) { return p.getName(v); }

    @Override public String toString() { return block + valuesText(); }

    public net.minecraft.world.level.material.MapColor getMapColor(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return block.defaultMapColor();
    }

    /** What stops movement: a whole block for a block that blocks motion, else nothing. */
    public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return blocksMotion() ? net.minecraft.world.phys.shapes.VoxelShape.BLOCK : net.minecraft.world.phys.shapes.VoxelShape.EMPTY;
    }
}
