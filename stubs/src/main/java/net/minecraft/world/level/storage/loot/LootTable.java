// Stand-in for Minecraft's LootTable: pools of weighted item entries read from a data pack's loot_table JSON.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.loot.LootModifierManager;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<Pool> pools;

    private LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    /** One pool: how many rolls, and the weighted entries each roll picks from. */
    private record Pool(int minRolls, int maxRolls, List<Entry> entries) {}

    /** One entry: an item, its weight and how many of it. */
    private record Entry(ResourceLocation item, int weight, int minCount, int maxCount) {}

    /** Reads a table from its JSON: pools with rolls (a number or {min,max}) and item entries with weight and set_count. */
    public static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        if (json.has("pools")) {
            for (JsonElement p : json.getAsJsonArray("pools")) {
                JsonObject pool = p.getAsJsonObject();
                int[] rolls = range(pool.get("rolls"), 1);
                List<Entry> entries = new ArrayList<>();
                for (JsonElement e : pool.getAsJsonArray("entries")) {
                    JsonObject entry = e.getAsJsonObject();
                    String type = entry.has("type") ? entry.get("type").getAsString() : "minecraft:item";
                    if (!type.equals("minecraft:item") && !type.equals("item")) continue;
                    int[] count = {1, 1};
                    if (entry.has("functions")) {
                        for (JsonElement f : entry.getAsJsonArray("functions")) {
                            JsonObject function = f.getAsJsonObject();
                            if (function.get("function").getAsString().endsWith("set_count")) count = range(function.get("count"), 1);
                        }
                    }
                    entries.add(new Entry(ResourceLocation.parse(entry.get("name").getAsString()),
                            entry.has("weight") ? entry.get("weight").getAsInt() : 1, count[0], count[1]));
                }
                pools.add(new Pool(rolls[0], rolls[1], entries));
            }
        }
        return new LootTable(pools);
    }

    private static int[] range(JsonElement value, int otherwise) {
        if (value == null) return new int[] {otherwise, otherwise};
        if (value.isJsonPrimitive()) {
            int n = (int) Math.round(value.getAsDouble());
            return new int[] {n, n};
        }
        JsonObject range = value.getAsJsonObject();
        return new int[] {(int) Math.round(range.get("min").getAsDouble()), (int) Math.round(range.get("max").getAsDouble())};
    }

    /** Rolls every pool, then hands the stacks through the global loot modifiers, as NeoForge does. */
    public ObjectArrayList<ItemStack> getRandomItems(LootContext context) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        RandomSource random = context.getRandom();
        for (Pool pool : pools) {
            int total = 0;
            for (Entry e : pool.entries()) total += e.weight();
            if (total <= 0) continue;
            int rolls = pool.minRolls() + random.nextInt(pool.maxRolls() - pool.minRolls() + 1);
            for (int r = 0; r < rolls; r++) {
                int pick = random.nextInt(total);
                for (Entry e : pool.entries()) {
                    pick -= e.weight();
                    if (pick >= 0) continue;
                    int count = e.minCount() + random.nextInt(e.maxCount() - e.minCount() + 1);
                    ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(e.item()), count);
                    if (!stack.isEmpty()) out.add(stack);
                    break;
                }
            }
        }
        return LootModifierManager.apply(out, context);
    }

    /** Puts a roll into random empty slots of the container. */
    public void fill(Container container, LootContext context) {
        List<Integer> empty = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) if (container.getItem(i).isEmpty()) empty.add(i);
        RandomSource random = context.getRandom();
        for (ItemStack stack : getRandomItems(context)) {
            if (empty.isEmpty()) break;
            container.setItem(empty.remove(random.nextInt(empty.size())), stack);
        }
    }

    /** A roll with the given level and values (the table's id unknown to modifiers). */
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        return getRandomItems(new LootContext(params.getLevel(), null, params.getLevel().getRandom(), params.params()));
    }
}
