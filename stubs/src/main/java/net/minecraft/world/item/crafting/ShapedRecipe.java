// Stand-in for Minecraft's ShapedRecipe (minecraft:crafting_shaped): a pattern of rows whose symbols the key turns into
// ingredients, matched anywhere in the grid and mirrored, making its result.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    private final CraftingBookCategory category;
    private final int width;
    private final int height;
    /** The pattern's cells, row by row; an empty ingredient for a space. */
    private final List<Ingredient> cells;
    private final ItemStack result;

    public ShapedRecipe(CraftingBookCategory category, int width, int height, List<Ingredient> cells, ItemStack result) {
        this.category = category;
        this.width = width;
        this.height = height;
        this.cells = List.copyOf(cells);
        this.result = result;
    }

    @Override public CraftingBookCategory category() { return category; }

    /** The pattern fits somewhere in the grid, as it is or mirrored, and every cell outside it is empty. */
    @Override public boolean matches(CraftingInput input, Level level) {
        for (int x = 0; x + width <= input.width(); x++) {
            for (int y = 0; y + height <= input.height(); y++) {
                if (matches(input, x, y, false) || matches(input, x, y, true)) return true;
            }
        }
        return false;
    }

    private boolean matches(CraftingInput input, int left, int top, boolean mirrored) {
        for (int x = 0; x < input.width(); x++) {
            for (int y = 0; y < input.height(); y++) {
                int px = x - left, py = y - top;
                Ingredient cell = Ingredient.EMPTY;
                if (px >= 0 && py >= 0 && px < width && py < height) cell = cells.get((mirrored ? width - 1 - px : px) + py * width);
                if (!cell.test(input.getItem(x + y * input.width()))) return false;
            }
        }
        return true;
    }

    @Override public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }

    @Override public boolean canCraftInDimensions(int width, int height) { return width >= this.width && height >= this.height; }

    @Override public RecipeSerializer<?> getSerializer() { return RecipeSerializer.SHAPED_RECIPE; }

    /** Reads the data pack's shaped recipe: category, key, pattern and result ({"id", "count"}). */
    public static class Serializer implements RecipeSerializer<ShapedRecipe> {
        private static final MapCodec<ShapedRecipe> CODEC = new MapCodec<>() {
            @Override public <T> DataResult<ShapedRecipe> decode(DynamicOps<T> ops, Map<String, T> input) {
                T category = input.get("category");
                var book = category == null ? DataResult.success(CraftingBookCategory.MISC) : CraftingBookCategory.CODEC.parse(ops, category);
                if (book.error().isPresent()) return DataResult.error(() -> "category: " + book.error().get().message());
                if (!input.containsKey("pattern") || !input.containsKey("key") || !input.containsKey("result")) {
                    return DataResult.error(() -> "A shaped recipe needs a pattern, a key and a result");
                }
                var rows = Codec.STRING.listOf().parse(ops, input.get("pattern"));
                var key = ops.getMap(input.get("key"));
                var result = ops.getMap(input.get("result"));
                if (rows.error().isPresent() || key.error().isPresent() || result.error().isPresent()) {
                    return DataResult.error(() -> "A shaped recipe's pattern is a list of rows, its key and its result are objects");
                }
                Map<Character, Ingredient> symbols = new HashMap<>();
                for (var entry : key.result().get().entrySet()) {
                    if (entry.getKey().length() != 1 || entry.getKey().equals(" ")) {
                        return DataResult.error(() -> "Invalid key entry: '" + entry.getKey() + "' is not a single character");
                    }
                    var ingredient = Ingredient.CODEC.parse(ops, entry.getValue());
                    if (ingredient.error().isPresent()) return DataResult.error(() -> "key " + entry.getKey() + ": " + ingredient.error().get().message());
                    symbols.put(entry.getKey().charAt(0), ingredient.result().get());
                }
                // Key symbols that the pattern never uses are accepted here, whereas the game
                // refuses such a recipe.
                List<String> pattern = rows.result().get();
                // The pattern is kept exactly as written: unlike the game, blank edge rows and
                // columns are not trimmed, so a border of spaces stays as cells that must be empty
                // and limits where the pattern can fit.
                int width = pattern.isEmpty() ? 0 : pattern.get(0).length();
                List<Ingredient> cells = new ArrayList<>();
                for (String row : pattern) {
                    if (row.length() != width) return DataResult.error(() -> "Pattern rows must be the same width");
                    for (char c : row.toCharArray()) {
                        Ingredient cell = c == ' ' ? Ingredient.EMPTY : symbols.get(c);
                        if (cell == null) return DataResult.error(() -> "Pattern references symbol '" + c + "' but it's not defined in the key");
                        cells.add(cell);
                    }
                }
                if (width == 0 || pattern.size() > 3 || width > 3) return DataResult.error(() -> "A pattern is 1 to 3 rows of 1 to 3 cells");
                Map<String, T> made = result.result().get();
                var id = made.containsKey("id") ? ops.getStringValue(made.get("id")).result().map(ResourceLocation::tryParse).orElse(null) : null;
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return DataResult.error(() -> "Unknown result item: " + made.get("id"));
                // Any number is taken as the count and other result fields such as components are
                // ignored, whereas the game's item stack codec reads components and refuses a
                // count below 1.
                int count = made.containsKey("count") ? ops.getNumberValue(made.get("count")).result().map(Number::intValue).orElse(1) : 1;
                return DataResult.success(new ShapedRecipe(book.result().get(), width, pattern.size(), cells,
                        new ItemStack(BuiltInRegistries.ITEM.get(id), count)));
            }

            @Override public <T> DataResult<Map<String, T>> encode(ShapedRecipe input, DynamicOps<T> ops, Map<String, T> into) {
                return DataResult.error(() -> "The stand-in does not write shaped recipes");
            }
        };

        @Override public MapCodec<ShapedRecipe> codec() { return CODEC; }

        /** Recipes are not sent to a client in the stand-in. */
        @Override public StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> streamCodec() { return null; }
    }
}
