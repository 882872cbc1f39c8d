// Stand-in for Minecraft's ItemArgument: an item typed by id (item components are not read by the stand-in).
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemArgument implements ArgumentType<ItemInput> {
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
        if (reader.canRead() && reader.peek() == '[') throw reader.error("Item components are not read by the stand-in");
        return new ItemInput(item);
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
