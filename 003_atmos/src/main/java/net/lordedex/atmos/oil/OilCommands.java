/*
 * Registers the operator commands under "polis_atmos oil" (status, week, deal and stir) and routes
 * each to a static handler. Every handler starts with level(), which reports "oil none" and yields
 * null when there is no well level or the well list is empty. Handlers return 0 on failure and 1
 * on success. Status prints the Wells status lines and whether the pumpjack share is applied. Week
 * calls endWeek, and stir writes a well's book and marks the Wells data dirty. Deal re-lays a
 * loaded well chunk through WellDealer and reports the bottom of its first cell's column.
 */
package net.lordedex.atmos.oil;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Operator commands for the oil wells: status, closing the week, dealing a well and setting its
 * stir.
 */
public final class OilCommands {
    /**
     * Permission level checked by hasPermission on the "oil" literal, so all four subcommands
     * inherit the gate.
     */
    private static final int OPERATOR = 2;

    private OilCommands() {
    }

    public static void register(RegisterCommandsEvent event) {
        // The stir level argument is bounded to 0..3 during parsing, so stir() never receives a
        // value outside that range.
        event.getDispatcher().register(Commands.literal("polis_atmos")
                .then(Commands.literal("oil")
                        .requires(source -> source.hasPermission(OPERATOR))
                        .then(Commands.literal("status")
                                .executes(c -> status(c.getSource())))
                        .then(Commands.literal("week")
                                .executes(c -> week(c.getSource())))
                        .then(Commands.literal("deal")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(c -> deal(c.getSource(), StringArgumentType.getString(c, "id")))))
                        .then(Commands.literal("stir")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .then(Commands.argument("level", IntegerArgumentType.integer(0, 3))
                                                .executes(c -> stir(c.getSource(),
                                                        StringArgumentType.getString(c, "id"),
                                                        IntegerArgumentType.getInteger(c, "level"))))))));
    }

    /**
     * A null return means the failure has already been sent, so callers only need to return 0.
     */
    private static ServerLevel level(CommandSourceStack source) {
        ServerLevel level = Wells.level(source.getServer());
        if (level == null || Wells.list().isEmpty()) {
            source.sendFailure(Component.literal("oil none"));
            return null;
        }
        return level;
    }

    private static int status(CommandSourceStack source) {
        ServerLevel level = level(source);
        if (level == null) {
            return 0;
        }
        for (String line : Wells.get(source.getServer()).status(level)) {
            source.sendSuccess(() -> Component.literal(line), false);
        }
        source.sendSuccess(() -> Component.literal("oil share "
                + (PumpjackShare.applied() ? "applied" : "absent")), false);
        return 1;
    }

    private static int week(CommandSourceStack source) {
        if (level(source) == null) {
            return 0;
        }
        Wells.get(source.getServer()).endWeek();
        // Passing true also broadcasts the feedback to other operators; status passes false so its
        // lines go only to the sender.
        source.sendSuccess(() -> Component.literal("oil week closes at the next look"), true);
        return 1;
    }

    private static int stir(CommandSourceStack source, String id, int stir) {
        // byId is looked up only when level() succeeded, so a null well covers both no level and
        // an unknown id. In the no-level case the sender gets "oil none" and then "unknown".
        Well well = level(source) == null ? null : Wells.list().byId(id);
        if (well == null) {
            source.sendFailure(Component.literal("oil " + id + " unknown"));
            return 0;
        }
        Wells wells = Wells.get(source.getServer());
        wells.book(well).stir(stir);
        wells.setDirty();
        source.sendSuccess(() -> Component.literal("oil " + id + " stir="
                + wells.book(well).stir()), true);
        return 1;
    }

    /**
     * Number of blocks reported upward from the minimum build height. For example, with a minimum
     * of -64 the report covers y -64 through -53.
     */
    private static final int COLUMN_SHOWN = 12;
    private static final int MOST = 3;

    private static int deal(CommandSourceStack source, String id) {
        ServerLevel level = level(source);
        Well well = level == null ? null : Wells.list().byId(id);
        if (well == null) {
            source.sendFailure(Component.literal("oil " + id + " unknown"));
            return 0;
        }
        // getChunkNow returns null rather than loading the chunk, which is why the message asks
        // for a forceload and a retry.
        LevelChunk chunk = level.getChunkSource().getChunkNow(well.chunkX(), well.chunkZ());
        if (chunk == null) {
            source.sendFailure(Component.literal("oil " + id + " not loaded - /forceload add "
                    + well.x() + " " + well.z() + ", wait for it, and deal again"));
            return 0;
        }
        int laid = WellDealer.deal(level, chunk, well);
        // Shown as seeps=laid/taps, where the first number is what WellDealer.deal returned.
        source.sendSuccess(() -> Component.literal("oil " + id + " dealt seeps=" + laid
                + "/" + well.taps()), true);
        // Reports the bottom of the first cell's column, block by block.
        int[] cell = well.cells().get(0);
        StringBuilder column = new StringBuilder("oil " + id + " column");
        for (int y = level.getMinBuildHeight(); y < level.getMinBuildHeight() + COLUMN_SHOWN; y++) {
            // cell[0] and cell[1] are chunk-local offsets, added to the chunk's minimum block X
            // and Z.
            BlockPos at = new BlockPos(chunk.getPos().getMinBlockX() + cell[0], y,
                    chunk.getPos().getMinBlockZ() + cell[1]);
            column.append(' ').append(y).append('=')
                    .append(BuiltInRegistries.BLOCK.getKey(level.getBlockState(at).getBlock()).getPath());
        }
        source.sendSuccess(() -> Component.literal(column.toString()), false);
        return 1;
    }
}
