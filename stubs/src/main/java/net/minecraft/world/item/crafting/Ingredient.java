// Stand-in for Minecraft's Ingredient: what a recipe's cell takes, read from a data pack as {"item": ID}, {"tag": ID}
// or a list of those.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Ingredient implements Predicate<ItemStack> {
    /** Takes nothing: the cell stays empty. */
    public static final Ingredient EMPTY = new Ingredient(List.of(), List.of());

    public static final Codec<Ingredient> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Ingredient input) {
            List<T> values = new ArrayList<>();
            for (Item item : input.items) values.add(ops.createMap(Map.of("item", ops.createString(BuiltInRegistries.ITEM.getKey(item).toString()))));
            for (TagKey<Item> tag : input.tags) values.add(ops.createMap(Map.of("tag", ops.createString(tag.location().toString()))));
            return DataResult.success(values.size() == 1 ? values.get(0) : ops.createList(values.stream()));
        }

        @Override public <T> DataResult<Ingredient> parse(DynamicOps<T> ops, T input) {
            var map = ops.getMap(input);
            if (map.result().isPresent()) return value(ops, map.result().get());
            return ops.getStream(input).flatMap(stream -> {
                List<Item> items = new ArrayList<>();
                List<TagKey<Item>> tags = new ArrayList<>();
                for (T each : stream.toList()) {
                    var one = ops.getMap(each).flatMap(m -> value(ops, m));
                    if (one.error().isPresent()) return one;
                    items.addAll(one.result().get().items);
                    tags.addAll(one.result().get().tags);
                }
                return DataResult.success(new Ingredient(items, tags));
            });
        }
    };

    private final List<Item> items;
    private final List<TagKey<Item>> tags;

    private Ingredient(List<Item> items, List<TagKey<Item>> tags) {
        this.items = List.copyOf(items);
        this.tags = List.copyOf(tags);
    }

    public static Ingredient of(Item... items) { return new Ingredient(List.of(items), List.of()); }

    public boolean isEmpty() { return items.isEmpty() && tags.isEmpty(); }

    /** Whether the stack fits the cell: an empty ingredient takes only an empty cell. */
    @Override public boolean test(ItemStack stack) {
        if (isEmpty()) return stack.isEmpty();
        if (stack.isEmpty()) return false;
        for (Item item : items) if (stack.is(item)) return true;
        for (TagKey<Item> tag : tags) if (stack.is(tag)) return true;
        return false;
    }

    private static <T> DataResult<Ingredient> value(DynamicOps<T> ops, Map<String, T> map) {
        // A map with both an item and a tag is read here as the item alone, where the game's codec
        // rejects a map that has both.
        if (map.containsKey("item")) {
            return ops.getStringValue(map.get("item")).flatMap(id -> {
                var item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(id));
                return item.isPresent() ? DataResult.success(of(item.get())) : DataResult.error(() -> "Unknown item: " + id);
            });
        }
        if (map.containsKey("tag")) {
            return ops.getStringValue(map.get("tag")).map(id ->
                    new Ingredient(List.of(), List.of(TagKey.create(Registries.ITEM, ResourceLocation.parse(id)))));
        }
        return DataResult.error(() -> "An ingredient needs an item or a tag: " + map.keySet());
    }
}
