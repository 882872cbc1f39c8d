/*
 * Registers operator-only commands, /polis_atmos nerve get and /polis_atmos nerve set, for a
 * chosen player. Get reads and set overwrites the nerve field of that player's NERVE attachment.
 * Both echo the value, with NerveTicker's distance moved in the last minute, to one decimal place.
 * The argument parser limits set to values from 0 to Nerve.MAX.
 */
package net.lordedex.atmos.nerve;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.lordedex.atmos.registry.AtmosAttachments;

/** Operator commands to read and set a player's nerve, with how far they moved in the last minute. */
public final class NerveCommand {

    /**
     * Permission level 2 is vanilla's game-master level.
     */
    private static final int OPERATOR = 2;

    private NerveCommand() {}

    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // The requires check sits on the nerve node, so players below level 2 can use neither get
        // nor set and are not offered them.
        d.register(Commands.literal("polis_atmos")
                .then(Commands.literal("nerve")
                        .requires(source -> source.hasPermission(OPERATOR))
                        .then(Commands.literal("get")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(NerveCommand::get)))
                        .then(Commands.literal("set")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("value", DoubleArgumentType.doubleArg(0, Nerve.MAX))
                                                .executes(NerveCommand::set))))));
    }

    private static int get(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        say(ctx, player);
        // The command result is the nerve truncated to an int, so 7.9 returns 7. That result can
        // be captured with execute store.
        return (int) player.getData(AtmosAttachments.NERVE).nerve;
    }

    private static int set(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        // Writes straight into the attachment. The only bounds are the argument's range from 0 to
        // Nerve.MAX.
        player.getData(AtmosAttachments.NERVE).nerve = DoubleArgumentType.getDouble(ctx, "value");
        say(ctx, player);
        return 1;
    }

    private static void say(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        double nerve = player.getData(AtmosAttachments.NERVE).nerve;
        double moved = NerveTicker.movedLastMinute(player);
        // Locale.ROOT keeps the decimal point a dot on any server locale. False keeps the message
        // from being broadcast to other operators.
        ctx.getSource().sendSuccess(() -> Component.translatable("polis_atmos.command.nerve",
                player.getGameProfile().getName(), String.format(Locale.ROOT, "%.1f", nerve),
                String.format(Locale.ROOT, "%.1f", moved)), false);
    }
}
