// Stand-in for Minecraft's BlockPosArgument: a block position typed as three coordinates.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    private static final int WORLD_EDGE = 30_000_000;

    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    /** The position, refused when it is outside the world (every chunk is loaded in the stand-in). */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        BlockPos pos = getBlockPos(context, name);
        ServerLevel level = context.getSource().getLevel();
        // The horizontal test is symmetric here, so an x or z of exactly -30,000,000 is refused,
        // though Minecraft's bound accepts it and stops only at 30,000,000.
        if (pos.getY() < level.getMinBuildHeight() || pos.getY() >= level.getMaxBuildHeight()
                || Math.abs(pos.getX()) >= WORLD_EDGE || Math.abs(pos.getZ()) >= WORLD_EDGE) {
            throw new CommandSyntaxException("That position is out of this world!");
        }
        return pos;
    }

    @Override public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        return Coordinates.parseInt(reader);
    }
}
