// Stand-in for Minecraft's CraftingInput: a crafting grid's stacks, row by row.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public class CraftingInput implements RecipeInput {
    private final int width;
    private final int height;
    private final List<ItemStack> items;

    private CraftingInput(int width, int height, List<ItemStack> items) {
        this.width = width;
        this.height = height;
        this.items = items;
    }

    /** A grid of width by height, its stacks given row by row. */
    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        // Minecraft trims empty border rows and columns; this keeps them.
        if (items.size() != width * height) throw new IllegalArgumentException("A " + width + "x" + height + " grid holds " + width * height + " stacks, not " + items.size());
        return new CraftingInput(width, height, List.copyOf(items));
    }

    public int width() { return width; }

    public int height() { return height; }

    @Override public ItemStack getItem(int index) { return items.get(index); }

    @Override public int size() { return items.size(); }
}
