// Stand-in for Minecraft's Commands: the server's command dispatcher with the vanilla commands the mods run, filled through RegisterCommandsEvent, and the door typed lines go through.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** A dispatcher with the game's own commands the mods run, then filled by the mods: posts RegisterCommandsEvent on the game bus, as NeoForge does. */
    public Commands(CommandBuildContext context) {
        vanilla(context);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, context));
    }

    /**
     * The vanilla commands the mods run: `execute in DIMENSION run COMMAND` (the rest of the line run in that dimension)
     * and `item replace block X Y Z container.N with ITEM[COMPONENT=VALUE,...]` (the item put into that slot of a container).
     */
    private void vanilla(CommandBuildContext context) {
        ArgumentType<ResourceLocation> id = reader -> {
            ResourceLocation read = ResourceLocation.tryParse(ItemArgument.readId(reader));
            if (read == null) throw reader.error("Invalid ID");
            return read;
        };
        ArgumentType<Integer> slot = reader -> {
            String read = ItemArgument.readId(reader);
            if (!read.matches("container\\.[0-9]+")) throw reader.error("Unknown slot '" + read + "'");
            return Integer.parseInt(read.substring("container.".length()));
        };
        dispatcher.register(literal("execute").requires(source -> source.hasPermission(LEVEL_GAMEMASTERS))
                .then(literal("in").then(argument("dimension", id).then(literal("run").then(argument("command", StringArgumentType.greedyString())
                        .executes(c -> {
                            ResourceLocation dimension = c.getArgument("dimension", ResourceLocation.class);
                            ServerLevel level = c.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
                            if (level == null) throw new CommandSyntaxException("Unknown dimension '" + dimension + "'");
                            return performPrefixedCommand(c.getSource().withLevel(level), StringArgumentType.getString(c, "command"));
                        }))))));
        dispatcher.register(literal("item").requires(source -> source.hasPermission(LEVEL_GAMEMASTERS))
                .then(literal("replace").then(literal("block").then(argument("pos", BlockPosArgument.blockPos()).then(argument("slot", slot)
                        .then(literal("with").then(argument("item", ItemArgument.item(context)).executes(c -> {
                            BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, "pos");
                            int at = c.getArgument("slot", Integer.class);
                            if (!(c.getSource().getLevel().getBlockEntity(pos) instanceof Container container)) {
                                throw new CommandSyntaxException("Target block at " + pos.toShortString() + " is not a container");
                            }
                            if (at >= container.getContainerSize()) throw new CommandSyntaxException("Target block has no slot container." + at);
                            // The count is always 1; Minecraft's command also takes an optional
                            // count after the item.
                            ItemStack stack = ItemArgument.getItem(c, "item").createItemStack(1, false);
                            container.setItem(at, stack);
                            c.getSource().sendSuccess(() -> Component.literal("Replaced a slot at " + pos.toShortString() + " with " + stack.getHoverName().getString()), true);
                            return 1;
                        }))))))));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /**
     * Runs a typed line (a leading slash is dropped) as the source. A line that cannot be read is reported to the
     * source in red, with the place it went wrong; so is a command that throws. Returns the command's result, 0 on failure.
     */
    public int performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            // No CommandEvent is posted before running, unlike NeoForge, whose listeners can
            // cancel or change the command.
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage()));
            if (e.getContext() != null) {
                int at = Math.min(e.getInput().length(), e.getCursor());
                String before = e.getContext().substring(0, e.getContext().length() - "<--[HERE]".length());
                // Plain text here; Minecraft styles the tail red and underlined and makes the line
                // suggest the command when clicked.
                source.sendFailure(Component.literal(before + e.getInput().substring(at) + "<--[HERE]"));
            }
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
            System.err.println("Command '" + command + "' failed:");
            e.printStackTrace();
        }
        return 0;
    }
}
