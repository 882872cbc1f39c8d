/*
 * Registers the /polis_atmos outpost command tree for operators. list prints every stored outpost
 * row. close removes the outpost at a position in the executor's dimension. keep registers a
 * charter post block for a given keeper. closeall closes either every outpost in the current
 * dimension or every outpost of the named players' parties. Each handler returns a count, or 1 or
 * 0, as the command result.
 */
package net.lordedex.atmos.record;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.outpost.OutpostRegistry;

public final class OutpostCommand {

    /**
     * Permission level 2, checked once on the outpost node.
     */
    private static final int OPERATOR = 2;

    private OutpostCommand() { }

    public static void register(RegisterCommandsEvent event) {
        // The requires() sits on the outpost literal, so it gates every subcommand beneath it.
        event.getDispatcher().register(Commands.literal("polis_atmos")
                .then(Commands.literal("outpost")
                        .requires(source -> source.hasPermission(OPERATOR))
                        .then(Commands.literal("list")
                                .executes(c -> list(c.getSource())))
                        .then(Commands.literal("close")
                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                        .executes(c -> close(c.getSource(),
                                                BlockPosArgument.getBlockPos(c, "pos")))))
                        .then(Commands.literal("keep")
                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                        .then(Commands.argument("keeper", EntityArgument.player())
                                                .executes(c -> keep(c.getSource(),
                                                        BlockPosArgument.getLoadedBlockPos(c, "pos"),
                                                        EntityArgument.getPlayer(c, "keeper"))))))
                        .then(Commands.literal("closeall")
                                .then(Commands.literal("here")
                                        .executes(c -> closeHere(c.getSource())))
                                .then(Commands.argument("players", GameProfileArgument.gameProfile())
                                        .executes(c -> closeParties(c.getSource(),
                                                GameProfileArgument.getGameProfiles(c, "players")))))));
    }

    private static int list(CommandSourceStack source) {
        List<String> rows = Outposts.get(source.getServer()).allRows();
        for (String row : rows) {
            // The false flag means listing is not broadcast to other operators.
            source.sendSuccess(() -> Component.literal(row), false);
        }
        source.sendSuccess(() -> Component.literal(rows.size() + " outpost row(s)"), false);
        return rows.size();
    }

    private static int close(CommandSourceStack source, BlockPos pos) {
        MinecraftServer server = source.getServer();
        // The dimension comes from the executor's level, so the same coordinates refer to a
        // different place in another dimension.
        String dimension = source.getLevel().dimension().location().toString();
        // Example text: "minecraft:overworld 10 64 -3".
        String where = dimension + " " + pos.getX() + " " + pos.getY() + " " + pos.getZ();
        if (!Outposts.get(server).close(server, dimension, pos)) {
            source.sendFailure(Component.literal("no outpost at " + where));
            return 0;
        }
        // The true flag broadcasts the change to other operators, unlike list.
        source.sendSuccess(() -> Component.literal("closed the outpost at " + where), true);
        return 1;
    }

    private static int keep(CommandSourceStack source, BlockPos pos, ServerPlayer keeper) {
        ServerLevel level = source.getLevel();
        // The block at the position must be a charter post, or nothing is registered.
        if (!level.getBlockState(pos).is(OutpostRegistry.CHARTER_POST.get())) {
            source.sendFailure(Component.literal("no charter post at "
                    + pos.toShortString()));
            return 0;
        }
        Outposts book = Outposts.get(source.getServer());
        // A post that is already known is refused, so keep never replaces an existing charter's
        // keeper.
        if (book.known(level, pos)) {
            source.sendFailure(Component.literal("the post at " + pos.toShortString()
                    + " is kept already"));
            return 0;
        }
        // Registered with an empty name.
        book.placed(level, pos, keeper, "");
        source.sendSuccess(() -> Component.literal("the post at " + pos.toShortString()
                + " is kept by " + keeper.getGameProfile().getName()), true);
        return 1;
    }

    private static int closeHere(CommandSourceStack source) {
        String dimension = source.getLevel().dimension().location().toString();
        // No party and this dimension are passed, so the match is by dimension alone.
        int closed = Outposts.get(source.getServer()).closeAll(source.getServer(), null, dimension);
        source.sendSuccess(() -> Component.literal("closed " + closed + " outpost(s) in "
                + dimension), true);
        return closed;
    }

    private static int closeParties(CommandSourceStack source,
                                    Collection<GameProfile> players) {
        int closed = 0;
        for (GameProfile profile : players) {
            // The party is looked up per profile. Players sharing a party cause repeated closeAll
            // calls for it, and the total sums what each call reports.
            UUID party = PolisApi.parties().partyOf(profile.getId());
            closed += Outposts.get(source.getServer())
                    .closeAll(source.getServer(), party, null);
        }
        // Copied to an effectively final local so the message lambda can capture it.
        int total = closed;
        source.sendSuccess(() -> Component.literal("closed " + total + " outpost(s)"), true);
        return total;
    }
}
