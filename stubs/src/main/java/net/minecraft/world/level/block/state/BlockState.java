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

/**
 * Answers each question by asking its block, and setValue gets the changed state back from the
 * block, so states stay shared.
 */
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
        // Ignores the level, the position and the state's values, and gives the block's default
        // color; in Minecraft a state can have its own color.
        return block.defaultMapColor();
    }

    /** Air and fluids give way to a placed block. */
    public boolean canBeReplaced() { return isAir() || !getFluidState().isEmpty(); }

    public BlockState rotate(net.minecraft.world.level.block.Rotation rotation) { return block.rotate(this, rotation); }

    public net.minecraft.world.phys.shapes.VoxelShape getShape(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return block.getShape(this, level, pos, net.minecraft.world.phys.shapes.CollisionContext.empty());
    }

    /** What stops movement: nothing for a block that does not block motion (air, fluids), else the block's collision shape (the whole block by default). */
    public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        // Unlike Minecraft, which always asks the block, this gives an empty shape for any block
        // that does not block motion here.
        return blocksMotion() ? block.getCollisionShape(this, level, pos, net.minecraft.world.phys.shapes.CollisionContext.empty())
                : net.minecraft.world.phys.shapes.Shapes.empty();
    }

    /** Whether the collision shape fills the whole block space. */
    public boolean isCollisionShapeFullBlock(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        var shape = getCollisionShape(level, pos);
        if (shape.isEmpty()) return false;
        var box = shape.bounds();
        // Checks only the bounding box, so a shape with gaps whose box fills the space counts as
        // full; Minecraft compares the shape itself with a full cube.
        return box.minX <= 0 && box.minY <= 0 && box.minZ <= 0 && box.maxX >= 1 && box.maxY >= 1 && box.maxZ >= 1;
    }

    /** Whether the face's side is covered by the shape (a full face). */
    public boolean isFaceSturdy(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face) {
        // Ignores the face, so any full-block shape is sturdy on every side; Minecraft checks the
        // given face.
        return isCollisionShapeFullBlock(level, pos);
    }

    public boolean canSurvive(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) { return block.canSurvive(this, level, pos); }

    public boolean isRandomlyTicking() { return block.isRandomlyTicking(this); }

    public void randomTick(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) { block.randomTick(this, level, pos, random); }

    public int getLightEmission() { return ((BlockBehaviour) block).lightEmission(this); }

    public boolean hasAnalogOutputSignal() { return block.hasAnalogOutputSignal(this); }

    public int getAnalogOutputSignal(Level level, net.minecraft.core.BlockPos pos) { return block.getAnalogOutputSignal(this, level, pos); }

    public net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, Level level, Player player,
            net.minecraft.world.InteractionHand hand, BlockHitResult hit) {
        return block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public void onRemove(Level level, net.minecraft.core.BlockPos pos, BlockState next, boolean moved) { block.onRemove(this, level, pos, next, moved); }

    public void onPlace(Level level, net.minecraft.core.BlockPos pos, BlockState old, boolean moved) { block.onPlace(this, level, pos, old, moved); }

    public float getDestroyProgress(Player player, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return block.getDestroyProgress(this, player, level, pos);
    }

    public void neighborChanged(Level level, net.minecraft.core.BlockPos pos, Block neighbour, net.minecraft.core.BlockPos from, boolean moving) {
        block.neighborChanged(this, level, pos, neighbour, from, moving);
    }
}
