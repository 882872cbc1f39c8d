// Stand-in for Minecraft's SimpleCraftingRecipeSerializer: the serializer of a custom recipe that holds only its category.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    private final MapCodec<T> codec;
    private final StreamCodec<RegistryFriendlyByteBuf, T> streamCodec;

    public SimpleCraftingRecipeSerializer(Factory<T> factory) {
        this.codec = RecordCodecBuilder.mapCodec(i -> i.group(
                CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(CraftingRecipe::category))
                .apply(i, factory::create));
        this.streamCodec = StreamCodec.of((buffer, recipe) -> buffer.writeEnum(recipe.category()),
                buffer -> factory.create(buffer.readEnum(CraftingBookCategory.class)));
    }

    @Override public MapCodec<T> codec() { return codec; }

    @Override public StreamCodec<RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec; }

    /** Makes the recipe from its category. */
    @FunctionalInterface
    public interface Factory<T extends CraftingRecipe> {
        T create(CraftingBookCategory category);
    }
}
