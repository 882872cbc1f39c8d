// Stand-in for Minecraft's NbtUtils: a block state written to, and read from, its {Name, Properties} tag.
package net.minecraft.nbt;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {}

    /** The state named by the tag, with the properties it lists; air for an unknown block. */
    public static BlockState readBlockState(Registry<Block> blocks, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        Block block = id == null ? null : blocks.getOptional(id).orElse(null);
        if (block == null) return Blocks.AIR.defaultBlockState();
        BlockState state = block.defaultBlockState();
        CompoundTag properties = tag.getCompound("Properties");
        for (Property<?> property : block.getStateDefinition().getProperties()) {
            if (properties.contains(property.getName())) state = with(state, property, properties.getString(property.getName()));
        }
        return state;
    }

    /** The state as {Name, Properties}, each property's value by its name. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        CompoundTag properties = new CompoundTag();
        for (Property property : state.getProperties()) properties.putString(property.getName(), property.getName(state.getValue(property)));
        if (!properties.isEmpty()) tag.put("Properties", properties);
        return tag;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }
}
