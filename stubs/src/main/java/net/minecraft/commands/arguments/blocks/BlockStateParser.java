// Stand-in for Minecraft's BlockStateParser: block states to and from text such as "minecraft:chest[facing=north]{...}".
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateParser {
    private BlockStateParser() {}

    /** A block state read from text, with its block entity data when the text had some. */
    public record BlockResult(BlockState blockState, CompoundTag nbt) {}

    public static BlockResult parseForBlock(Registry<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        StringReader reader = new StringReader(text);
        String id = ItemArgument.readId(reader);
        ResourceLocation location = ResourceLocation.tryParse(id);
        Block block = location == null ? null : blocks.getOptional(location).orElse(null);
        if (block == null) {
            reader.setCursor(0);
            throw reader.error("Unknown block type '" + id + "'");
        }
        BlockState state = block.defaultBlockState();
        if (reader.canRead() && reader.peek() == '[') {
            int close = text.indexOf(']', reader.getCursor());
            if (close < 0) throw reader.error("Expected closing ] for block state properties");
            String inside = text.substring(reader.getCursor() + 1, close);
            // A property named twice is simply applied twice and the last value wins, while
            // Minecraft rejects the repeat as a duplicate property.
            for (String pair : inside.isEmpty() ? new String[0] : inside.split(",")) {
                String[] kv = pair.split("=", 2);
                var property = block.getStateDefinition().getProperties().stream()
                        .filter(p -> p.getName().equals(kv[0].trim())).findFirst().orElse(null);
                // A known property with no '=' is reported here as a missing property, and all
                // these errors point at the '[' rather than at the offending pair, unlike
                // Minecraft.
                if (property == null || kv.length < 2) throw reader.error("Block " + id + " does not have property '" + kv[0] + "'");
                state = with(state, property, kv[1].trim());
                if (state == null) throw reader.error("Block " + id + " does not accept '" + kv[1] + "' for " + kv[0]);
            }
            reader.setCursor(close + 1);
        }
        CompoundTag nbt = null;
        if (allowNbt && reader.canRead() && reader.peek() == '{') {
            nbt = TagParser.parseTag(reader.getRemaining());
            reader.setCursor(text.length());
        }
        if (reader.canRead()) throw reader.error("Expected the end of the block state");
        return new BlockResult(state, nbt);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, net.minecraft.world.level.block.state.properties.Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(null);
    }

    /** The block's id and its properties, as `id[a=b,c=d]`. */
    public static String serialize(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()) + state.valuesText();
    }
}
