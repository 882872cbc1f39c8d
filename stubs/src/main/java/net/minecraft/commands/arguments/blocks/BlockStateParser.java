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

/** The stand-in's block states carry no properties: a [..] part is read and left aside, and none is written. */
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
        if (reader.canRead() && reader.peek() == '[') {
            int close = text.indexOf(']', reader.getCursor());
            if (close < 0) throw reader.error("Expected closing ] for block state properties");
            reader.setCursor(close + 1);
        }
        CompoundTag nbt = null;
        if (allowNbt && reader.canRead() && reader.peek() == '{') {
            nbt = TagParser.parseTag(reader.getRemaining());
            reader.setCursor(text.length());
        }
        if (reader.canRead()) throw reader.error("Expected the end of the block state");
        return new BlockResult(block.defaultBlockState(), nbt);
    }

    /** The block's id. */
    public static String serialize(BlockState state) {
        return String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }
}
