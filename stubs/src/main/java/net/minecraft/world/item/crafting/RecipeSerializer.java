// Stand-in for Minecraft's RecipeSerializer: reads a recipe from its data-pack JSON (codec) and sends it (stream codec).
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface RecipeSerializer<T extends Recipe<?>> {
    /** The game's own serializers, registered as the registry is made. */
    RecipeSerializer<ShapedRecipe> SHAPED_RECIPE = register("crafting_shaped", new ShapedRecipe.Serializer());

    private static <S extends RecipeSerializer<?>> S register(String name, S serializer) {
        return net.minecraft.core.registries.BuiltInRegistries.byKey(net.minecraft.core.registries.Registries.RECIPE_SERIALIZER)
                .register(net.minecraft.resources.ResourceLocation.withDefaultNamespace(name), serializer);
    }

    /** Loads this interface, registering the game's serializers. */
    static void bootstrap() {}

    MapCodec<T> codec();

    StreamCodec<RegistryFriendlyByteBuf, T> streamCodec();
}
