package net.lordedex.client.screen;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Display names for things that arrive as a resource location id. The names are the game's own;
 * this only picks whichever registry knows the id.
 */
public final class Things {

    private Things() {}

    /**
     * The name the client has for {@code id}, looked up in the block, item and entity registries,
     * falling back to the id without its namespace when nothing knows it. An unparsable id is
     * returned as it is. Empty in, empty out, so callers may hand over an absent id without
     * checking it themselves.
     */
    public static String nameOf(String id) {
        // An empty id returns empty, not a shortened or looked-up name.
        if (id == null || id.isEmpty()) return "";
        ResourceLocation loc = ResourceLocation.tryParse(id);
        if (loc == null) return id;
        Component c = lookUp(loc);
        return c == null ? shorten(id) : c.getString();
    }

    private static Component lookUp(ResourceLocation loc) {
        // The order matters here. An id registered as both a block and an item takes the block's
        // name.
        Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(loc);
        if (block.isPresent()) return block.get().getName();
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(loc);
        if (item.isPresent()) return item.get().getDescription();
        Optional<EntityType<?>> entity = BuiltInRegistries.ENTITY_TYPE.getOptional(loc);
        return entity.map(EntityType::getDescription).orElse(null);
    }

    /** The part of an id after its namespace, or the whole id when it has none. */
    private static String shorten(String id) {
        // "minecraft:stone" gives "stone". An id without a colon comes back unchanged.
        int at = id.indexOf(':');
        return at < 0 ? id : id.substring(at + 1);
    }
}
