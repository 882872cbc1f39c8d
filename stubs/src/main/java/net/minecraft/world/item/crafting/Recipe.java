// Stand-in for Minecraft's Recipe: matches an input, makes its result, and names its serializer and type.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    boolean matches(T input, Level level);

    ItemStack assemble(T input, HolderLookup.Provider registries);

    boolean canCraftInDimensions(int width, int height);

    /** What stays in the grid after crafting: nothing, unless the recipe says so. */
    default NonNullList<ItemStack> getRemainingItems(T input) {
        // Skips the crafting remainders Minecraft leaves, such as emptied buckets.
        return NonNullList.withSize(input.size(), ItemStack.EMPTY);
    }

    RecipeSerializer<?> getSerializer();

    RecipeType<?> getType();
}
