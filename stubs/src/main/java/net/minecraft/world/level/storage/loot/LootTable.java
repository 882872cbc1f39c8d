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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.neoforged.neoforge.common.loot.LootModifierManager;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<Pool> pools;

    private LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    /** One pool: how many rolls, and the weighted entries each roll picks from. */
    private record Pool(int minRolls, int maxRolls, List<Entry> entries) {}

    /** One entry: an item, its weight and how many of it, and the conditions it is rolled under. */
    private record Entry(ResourceLocation item, int weight, int minCount, int maxCount, List<JsonObject> conditions) {}

    /** Reads a table from its JSON: pools with rolls (a number or {min,max}) and item entries with weight, set_count and conditions. */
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
                    // Tag, nested table and alternative entries are dropped here; the game rolls
                    // them.
                    if (!type.equals("minecraft:item") && !type.equals("item")) continue;
                    int[] count = {1, 1};
                    if (entry.has("functions")) {
                        for (JsonElement f : entry.getAsJsonArray("functions")) {
                            JsonObject function = f.getAsJsonObject();
                            // Only set_count is read; other item functions are ignored here,
                            // unlike the game.
                            if (function.get("function").getAsString().endsWith("set_count")) count = range(function.get("count"), 1);
                        }
                    }
                    List<JsonObject> conditions = new ArrayList<>();
                    if (entry.has("conditions")) entry.getAsJsonArray("conditions").forEach(c -> conditions.add(c.getAsJsonObject()));
                    entries.add(new Entry(ResourceLocation.parse(entry.get("name").getAsString()),
                            entry.has("weight") ? entry.get("weight").getAsInt() : 1, count[0], count[1], conditions));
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

    /**
     * Whether an entry's conditions hold: a block_state_property wants the rolled block state to be of that block with
     * those values (the stand-in reads no other kind).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean holds(List<JsonObject> conditions, LootContext context) {
        BlockState state = context.getParamOrNull(LootContextParams.BLOCK_STATE);
        for (JsonObject condition : conditions) {
            // Other condition kinds pass here; the game evaluates them.
            if (!condition.get("condition").getAsString().equals("minecraft:block_state_property")) continue;
            if (state == null || !BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().equals(condition.get("block").getAsString())) return false;
            for (var wanted : condition.getAsJsonObject("properties").entrySet()) {
                if (state.getProperties().stream().noneMatch(p -> p.getName().equals(wanted.getKey())
                        && ((Property) p).getName(state.getValue((Property) p)).equals(wanted.getValue().getAsString()))) return false;
            }
        }
        return true;
    }

    /** Rolls every pool over the entries whose conditions hold, then hands the stacks through the global loot modifiers, as NeoForge does. */
    public ObjectArrayList<ItemStack> getRandomItems(LootContext context) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        RandomSource random = context.getRandom();
        for (Pool pool : pools) {
            List<Entry> open = pool.entries().stream().filter(e -> holds(e.conditions(), context)).toList();
            int total = 0;
            for (Entry e : open) total += e.weight();
            if (total <= 0) continue;
            int rolls = pool.minRolls() + random.nextInt(pool.maxRolls() - pool.minRolls() + 1);
            for (int r = 0; r < rolls; r++) {
                int pick = random.nextInt(total);
                for (Entry e : open) {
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
        // Stacks are never split here, unlike the game; items beyond the last empty slot are lost.
        for (ItemStack stack : getRandomItems(context)) {
            if (empty.isEmpty()) break;
            container.setItem(empty.remove(random.nextInt(empty.size())), stack);
        }
    }

    /** A roll with the given level and values (the table's id unknown to modifiers). */
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        // Luck is ignored here; the game adds bonus rolls and entry quality from it.
        return getRandomItems(new LootContext(params.getLevel(), null, params.getLevel().getRandom(), params.params()));
    }
}
