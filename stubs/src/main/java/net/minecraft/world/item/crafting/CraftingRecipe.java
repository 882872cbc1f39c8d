// Stand-in for Minecraft's CraftingRecipe: a recipe of the crafting grid, under a recipe book category.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    CraftingBookCategory category();

    @Override default RecipeType<?> getType() { return RecipeType.CRAFTING; }
}
