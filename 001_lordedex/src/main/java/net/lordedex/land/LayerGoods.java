package net.lordedex.land;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.lordedex.Vanilla;
import net.lordedex.api.DarkZone;

/**
 * The goods belonging to each layer, read from the {@code layer_goods/<layer word>} item
 * tags. A layer whose tag is missing or empty simply has no goods.
 */
public final class LayerGoods {
    static final List<String> WORDS = DarkZone.LAYER_WORDS;

    private LayerGoods() {
    }

    /** The tag a layer's goods are read from, or {@code null} for a layer out of range. */
    public static TagKey<Item> tag(int layer) {
        if (layer < 0 || layer >= WORDS.size()) return null;
        return TagKey.create(Registries.ITEM, Vanilla.id("layer_goods/" + WORDS.get(layer)));
    }

    /** The items in a layer's tag; empty for a layer out of range or with no tagged items. */
    public static List<Item> of(int layer) {
        List<Item> goods = new ArrayList<>();
        TagKey<Item> tag = tag(layer);
        if (tag == null) return goods;
        // getTagOrEmpty yields nothing for a tag with no entries or no registry binding, so a
        // missing tag gives an empty list instead of failing.
        for (Holder<Item> entry : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) {
            goods.add(entry.value());
        }
        return goods;
    }

    /** Whether any layer has at least one item. */
    public static boolean any() {
        // Builds each layer's list in turn and stops at the first layer that has any item.
        for (int layer = 0; layer < WORDS.size(); layer++) {
            if (!of(layer).isEmpty()) return true;
        }
        return false;
    }
}
