// Stand-in for Minecraft's CraftingBookCategory: the recipe book tab a crafting recipe shows under, read by its name.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.util.StringRepresentable;

public enum CraftingBookCategory implements StringRepresentable {
    BUILDING("building"), REDSTONE("redstone"), EQUIPMENT("equipment"), MISC("misc");

    public static final Codec<CraftingBookCategory> CODEC = Codec.STRING.comapFlatMap(CraftingBookCategory::byName,
            CraftingBookCategory::getSerializedName);

    private final String name;

    CraftingBookCategory(String name) {
        this.name = name;
    }

    @Override public String getSerializedName() { return name; }

    private static DataResult<CraftingBookCategory> byName(String name) {
        for (CraftingBookCategory c : values()) if (c.name.equals(name)) return DataResult.success(c);
        return DataResult.error(() -> "Unknown crafting book category: " + name);
    }
}
