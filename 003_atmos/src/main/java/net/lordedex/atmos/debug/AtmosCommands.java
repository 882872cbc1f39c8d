/*
 * Registers a Brigadier tree under polis_atmos probe with five verbs: dose, filter, nerve, layer
 * and served. Each branch resolves a target player or loaded block position and passes it to one
 * handler. The handler reads, or for dose, filter and nerve may overwrite, the player's attachment
 * data, or queries the Polis server layer API or the seal volumes. It then sends exactly one
 * formatted line through say. The permission check sits on the probe node, so every verb beneath
 * it inherits it.
 */
package net.lordedex.atmos.debug;

import com.mojang.brigadier.arguments.DoubleArgumentType;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.air.ExposureData;
import net.lordedex.atmos.air.ExposureFactors;
import net.lordedex.atmos.nerve.NerveData;
import net.lordedex.atmos.registry.AtmosAttachments;
import net.lordedex.atmos.seal.Rooms;
import net.lordedex.atmos.seal.Volume;
import net.lordedex.atmos.seal.Volumes;

/** {@code /polis_atmos probe} debug commands. Every verb prints one plain line. All of it is
 *  operator only because some verbs write attached player data. */
public final class AtmosCommands {
    /**
     * Permission level passed to hasPermission on the probe node.
     */
    private static final int OPERATOR = 2;

    private AtmosCommands() {
    }

    /**
     * Must run from the command registration event. Dose and nerve values are clamped by the
     * argument type to 0..100. Filter seconds only has a lower bound of 0.
     */
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("polis_atmos")
                .then(Commands.literal("probe")
                .requires(s -> s.hasPermission(OPERATOR))

                .then(Commands.literal("dose")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> dose(c.getSource(), EntityArgument.getPlayer(c, "player"), null))
                                .then(Commands.literal("set")
                                        .then(Commands.argument("value", DoubleArgumentType.doubleArg(0, 100))
                                                .executes(c -> dose(c.getSource(),
                                                        EntityArgument.getPlayer(c, "player"),
                                                        DoubleArgumentType.getDouble(c, "value")))))))

                .then(Commands.literal("filter")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.literal("seconds")
                                        .then(Commands.argument("value", DoubleArgumentType.doubleArg(0))
                                                .executes(c -> filter(c.getSource(),
                                                        EntityArgument.getPlayer(c, "player"),
                                                        DoubleArgumentType.getDouble(c, "value")))))))

                .then(Commands.literal("nerve")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> nerve(c.getSource(), EntityArgument.getPlayer(c, "player"), null))
                                .then(Commands.literal("set")
                                        .then(Commands.argument("value", DoubleArgumentType.doubleArg(0, 100))
                                                .executes(c -> nerve(c.getSource(),
                                                        EntityArgument.getPlayer(c, "player"),
                                                        DoubleArgumentType.getDouble(c, "value")))))))

                .then(Commands.literal("layer")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> layer(c.getSource(), EntityArgument.getPlayer(c, "player")))))

                .then(Commands.literal("served")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(c -> served(c.getSource(),
                                        BlockPosArgument.getLoadedBlockPos(c, "pos")))))));
    }

    /**
     * A null set means read only. Otherwise the dose is overwritten before printing, so the line
     * shows the new value next to the player's current exposure factor.
     */
    private static int dose(CommandSourceStack source, ServerPlayer player, Double set) {
        ExposureData data = player.getData(AtmosAttachments.EXPOSURE);
        if (set != null) {
            data.dose = set;
        }
        say(source, "atmos dose %s %.3f %.3f", player.getGameProfile().getName(), data.dose,
                ExposureFactors.of(player));
        // Each handler returns 1 as its success count, whatever it found.
        return 1;
    }

    /**
     * Unlike dose and nerve, filter has no read-only form: every call writes the value it is
     * given.
     */
    private static int filter(CommandSourceStack source, ServerPlayer player, double seconds) {
        ExposureData data = player.getData(AtmosAttachments.EXPOSURE);
        data.filterSeconds = seconds;
        say(source, "atmos filter %s %.1f", player.getGameProfile().getName(), data.filterSeconds);
        return 1;
    }

    /**
     * Same read-or-overwrite pattern as dose, applied to the nerve attachment.
     */
    private static int nerve(CommandSourceStack source, ServerPlayer player, Double set) {
        NerveData data = player.getData(AtmosAttachments.NERVE);
        if (set != null) {
            data.nerve = set;
        }
        say(source, "atmos nerve %s %.3f", player.getGameProfile().getName(), data.nerve);
        return 1;
    }

    /**
     * Layer and depth are looked up by block column only, with Y ignored. Coordinates are floored,
     * so a player at x = -0.3 is queried at column -1.
     */
    private static int layer(CommandSourceStack source, ServerPlayer player) {
        // The dimension is passed to the API as its resource location string, not as a level
        // object.
        String dimension = player.level().dimension().location().toString();
        int x = player.getBlockX();
        int z = player.getBlockZ();
        int layer = PolisApi.server().layerAt(dimension, x, z);
        int depth = PolisApi.server().depthAt(dimension, x, z);
        say(source, "atmos layer %s %d %d", player.getGameProfile().getName(), layer, depth);
        return 1;
    }

    /** Reports whether a position is served, with the state and reserve of the volume there. */
    private static int served(CommandSourceStack source, BlockPos pos) {
        ServerLevel level = source.getLevel();
        // Fold a follower to its group leader for the report when the leader is known.
        Volume v = Volumes.at(level, pos);
        // If the leader's volume cannot be found, v keeps the follower itself rather than becoming
        // null.
        if (v != null && v.follower()) {
            Rooms rooms = Volumes.rooms(level);
            Volume leader = rooms.volumeOf(v.leader());
            v = leader != null ? leader : v;
        }
        // With no volume at the position, the line reports NONE and a reserve of 0.0 instead of
        // failing.
        String state = v == null ? "NONE" : v.state().name();
        double reserve = v == null ? 0.0 : v.reserve();
        // The served flag is computed for the original position, independently of any folding to
        // the leader above.
        say(source, "atmos served %d,%d,%d %b %s %.1f", pos.getX(), pos.getY(), pos.getZ(),
                Volumes.served(level, pos), state, reserve);
        return 1;
    }

    // Formatted with the root locale so numbers read the same on every server; the output is an
    // operator diagnostic and stays English.
    private static void say(CommandSourceStack source, String format, Object... args) {
        // With an empty args array, the format string is printed as is, apart from its escapes.
        String line = String.format(Locale.ROOT, format, args);
        // The false argument keeps the line from being broadcast to other operators; only the
        // command source sees it.
        source.sendSuccess(() -> Component.literal(line), false);
    }
}
