// Stand-in for Minecraft's ItemArgument: an item typed by id, with its components in brackets (each value read as JSON through the component's codec).
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemArgument implements ArgumentType<ItemInput> {
    /**
     * The context goes unused here, while Minecraft resolves items and component types through it
     * rather than through the built-in registries.
     */
    public static ItemArgument item(CommandBuildContext context) { return new ItemArgument(); }

    public static <S> ItemInput getItem(CommandContext<S> context, String name) {
        return context.getArgument(name, ItemInput.class);
    }

    @Override public ItemInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String id = readId(reader);
        ResourceLocation location = ResourceLocation.tryParse(id);
        Item item = location == null ? null : BuiltInRegistries.ITEM.getOptional(location).orElse(null);
        if (item == null) {
            reader.setCursor(start);
            throw reader.error("Unknown item '" + id + "'");
        }
        java.util.Map<DataComponentType<?>, Object> components = new java.util.LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            // Whitespace is not skipped and a '!' removal is not read, though Minecraft accepts
            // both, and a repeated component overwrites the earlier one, while Minecraft rejects
            // it.
            while (reader.canRead() && reader.peek() != ']') {
                String name = readId(reader);
                var type = BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(ResourceLocation.tryParse(name)).orElse(null);
                if (type == null || type.codec() == null) throw reader.error("Unknown component type '" + name + "'");
                if (!reader.canRead() || reader.read() != '=') throw reader.error("Expected '=' after " + name);
                String text = readValue(reader);
                var value = type.codec().parse(JsonOps.INSTANCE, JsonParser.parseString(text)).result();
                if (value.isEmpty()) throw reader.error("Malformed '" + name + "' component: " + text);
                components.put(type, value.get());
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            if (!reader.canRead()) throw reader.error("Expected ']'");
            reader.skip();
        }
        return new ItemInput(item, components);
    }

    /** One component value's text, up to the ',' or ']' that ends it outside quotes and brackets. */
    private static String readValue(StringReader reader) {
        int start = reader.getCursor(), depth = 0;
        boolean quoted = false;
        for (char c; reader.canRead(); reader.skip()) {
            c = reader.peek();
            if (c == '"') quoted = !quoted;
            else if (quoted) continue;
            else if (c == '[' || c == '{') depth++;
            else if ((c == ']' || c == '}') && depth-- == 0 || c == ',' && depth == 0) break;
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    /** The characters of a resource id at the cursor. */
    public static String readId(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    private static boolean isIdChar(char c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == ':' || c == '/';
    }
}
