/*
 * Registers the operator-only polis_atmos command tree, whose dose get, dose set and reading
 * branches each resolve one online player from the "player" argument. Get and set both report
 * through say. Set writes the typed value straight into the player's exposure data, then runs a
 * zero-second ticker step before reporting. Reading runs the same step and echoes the ticker's
 * last reading as text.
 */
package net.lordedex.atmos.air;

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

/** Operator commands to read and set a player's dose. */
public final class AtmosCommand {

    /**
     * Permission level 2 is required on both the dose and reading branches; sources below it don't
     * see them.
     */
    private static final int OPERATOR = 2;

    private AtmosCommand() {}

    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        d.register(Commands.literal("polis_atmos")
                .then(Commands.literal("dose")
                        .requires(source -> source.hasPermission(OPERATOR))
                        .then(Commands.literal("get")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(AtmosCommand::getDose)))
                        .then(Commands.literal("set")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("value",
                                                        DoubleArgumentType.doubleArg(0, 100))
                                                .executes(AtmosCommand::setDose)))))
                // one ticker step, then the resulting reading
                .then(Commands.literal("reading")
                        .requires(source -> source.hasPermission(OPERATOR))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(AtmosCommand::reading))));
    }

    private static int getDose(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        say(ctx, player);
        // The command result is the dose truncated toward zero, so 42.9 becomes 42 for anything
        // that stores the result.
        return (int) player.getData(AtmosAttachments.EXPOSURE).dose;
    }

    private static int setDose(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        // The argument parser already limits the value to 0..100; it replaces the dose outright
        // rather than adding to it.
        player.getData(AtmosAttachments.EXPOSURE).dose =
                DoubleArgumentType.getDouble(ctx, "value");
        // a zero-length tick applies the new dose
        ExposureTicker.tick(player, 0);
        // The dose is read back after the tick, so the message shows whatever that step left.
        say(ctx, player);
        return 1;
    }

    private static int reading(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        ExposureTicker.tick(player, 0); // force one reading
        // Turned into text here so the supplier below captures only a fixed string.
        String said = ExposureTicker.lastReading(player).toString();
        ctx.getSource().sendSuccess(() -> Component.literal(said), false);
        return 1;
    }

    private static void say(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        double dose = player.getData(AtmosAttachments.EXPOSURE).dose;
        // Locale.ROOT keeps a dot as the decimal mark on any server, so 3.456 prints as 3.46;
        // false keeps the message from being broadcast to other operators.
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "polis_atmos.command.dose", player.getGameProfile().getName(),
                String.format(Locale.ROOT, "%.2f", dose)), false);
    }
}
