// Stand-in for Minecraft's CustomData: a tag kept on an item as its custom data.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

public final class CustomData {
    public static final com.mojang.serialization.Codec<CustomData> CODEC = net.minecraft.nbt.TagParser.AS_CODEC.xmap(CustomData::of, CustomData::copyTag);

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    public boolean contains(String key) { return tag.contains(key); }

    public CompoundTag copyTag() { return tag.copy(); }

    public boolean isEmpty() { return tag.isEmpty(); }
}
