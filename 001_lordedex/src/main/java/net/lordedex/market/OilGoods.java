package net.lordedex.market;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.lordedex.Vanilla;

/**
 * Oil items, read from item tags rather than from a list coded in here.
 */
public final class OilGoods {

    /** Items that count as oil drums. */
    public static final TagKey<Item> DRUMS = TagKey.create(Registries.ITEM, Vanilla.id("oil_drums"));

    /** Which drum is the benchmark. */
    public static final TagKey<Item> BENCHMARK = TagKey.create(Registries.ITEM, Vanilla.id("oil_benchmark"));

    /** What an oil line carries. */
    public static final TagKey<Item> HAUL = TagKey.create(Registries.ITEM, Vanilla.id("haul_oil"));

    private OilGoods() {}

    public static List<String> drums() {
        return ids(DRUMS);
    }

    /** The first item in the benchmark tag, or empty when none has been named. */
    public static String benchmark() {
        List<String> chosen = ids(BENCHMARK);
        // "First" follows the tag's iteration order.
        return chosen.isEmpty() ? "" : chosen.get(0);
    }

    public static boolean isDrum(String itemId) {
        // Each call reads the tag afresh, so the result follows whatever the tag holds at that
        // moment.
        return itemId != null && ids(DRUMS).contains(itemId);
    }

    /** How many buckets this many of an item carry, or zero if it is not a haulable good. */
    public static int buckets(String itemId, int amount) {
        // One unit is one bucket. A non-positive amount or a null id gives 0.
        return amount > 0 && ids(HAUL).contains(itemId) ? amount : 0;
    }

    private static List<String> ids(TagKey<Item> tag) {
        List<String> out = new ArrayList<>();
        // A tag that is unbound or not loaded iterates as empty.
        for (Holder<Item> item : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) {
            // Ids take the namespace:path form they are compared in elsewhere.
            out.add(BuiltInRegistries.ITEM.getKey(item.value()).toString());
        }
        return out;
    }
}
