package net.lordedex.atmos;

import static net.lordedex.atmos.Dark.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import net.lordedex.api.PolisApi;
import net.lordedex.atmos.outpost.StallBlockEntity;
import net.lordedex.atmos.record.OutpostRows;
import net.lordedex.atmos.record.Outposts;
import net.lordedex.atmos.registry.AtmosItems;
import net.lordedex.client.ClientState;
import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Outposts through the start: charter posts and their book, the commands, musters at a cot, the service counter. */
class OutpostsTest {
    /** Small rooms count, and a served room charters at once. */
    private static final String QUICK = "[outpost]\nminCells = 10\nmaturationMinutes = 0\n";

    /** The one charter's row in the book's save, as the week counts it. */
    private static CompoundTag charter(Game game) {
        return Outposts.get(game.server()).save(new CompoundTag(), null).getList("outposts", 10).getCompound(0);
    }

    /** A served room of stone inside 601..604, 65..66, 1..4, its scrubber at 601 65 1. */
    private static void room(Game game) {
        servedRoom(game, 600, 64, 0, 6, 4, Blocks.STONE, 0);
    }

    @Test
    void aPostInAServedRoomChartersClosesItsWeeksAndGoesOnTheMapsOnceItsKeeperIsHome(@TempDir Path world) {
        Game game = start(world, QUICK);
        ServerPlayer dev = game.player();
        game.runAll("op Dev", "join Bob", "tp 603 65 3");
        room(game);
        game.runAll("give polis_atmos:charter_post", "anvil 0 - Haven", "use 603 64 3", "tick 20", "use 603 65 3");
        assertTrue(told(dev).contains("A chartered outpost, private."));
        game.runAll("sneak", "use 603 65 3", "sneak off", "as Bob sneak", "as Bob use 603 65 3", "as Bob sneak off");
        assertTrue(told(dev).contains("The outpost is now public."));
        assertTrue(told(game.player("Bob")).contains("This outpost is not yours."));

        // a post in no room is on the book, blocked
        game.runAll("place 620 64 0 polis_atmos:charter_post", "use 620 64 0", "tick 20", "use 620 64 0");
        assertTrue(told(dev).contains("The post stands in no sealed room."));
        String list = game.run("/polis_atmos outpost list");
        assertTrue(list.contains("603 65 3 'Haven'") && list.contains("chartered state 0 public"));
        assertTrue(list.contains("620 64 0 '' party") && list.contains("no_room") && list.contains("2 outpost row(s)"));

        // an outsider in the room is a guest this week; the week turns while the world is closed
        game.runAll("as Bob tp 602 65 2", "tick 20");
        game.stop();
        rewrite(world, "polis_atmos_outposts", book -> {
            long lastWeek = book.getLong("book_week") - 7 * 86_400_000L;
            book.putLong("book_week", lastWeek);
            book.getList("outposts", 10).getCompound(0).putLong("week", lastWeek);
        });

        // the posts and the served room stand as the world's chunks kept them, not placed anew
        game = start(world, QUICK);
        dev = game.player();
        game.runAll("op Dev", "join Bob", "tick 40");
        // past the wall nobody witnesses it: its week and its charter are told once its keeper is home
        assertTrue(PolisApi.publicOutposts().isEmpty() && !told(dev).contains("Haven, week of"));
        game.runAll("tp 0 65 0", "tick 20");
        assertTrue(told(dev).contains("Haven, week of") && told(dev).contains(": guests 1, musters 0, sales 0, donated 0"));
        assertEquals("Haven", PolisApi.publicOutposts().get(0).name());
        assertEquals("Haven", OutpostRows.current().get(0).name(), "the client's rows");

        // the scrubber stops: once the room's reserve is spent the outpost goes cold
        game.runAll("spin 601 65 1 0", "tick 200");
        assertTrue(game.run("/polis_atmos outpost list").contains("chartered state 1"));

        assertTrue(game.run("/polis_atmos outpost close 620 64 0").contains("closed the outpost at"));
        assertTrue(game.run("/polis_atmos outpost close 620 64 0").contains("no outpost at"));
        assertTrue(game.run("/polis_atmos outpost keep 620 64 0 Bob").contains("is kept by Bob"));
        assertTrue(game.run("/polis_atmos outpost keep 603 65 3 Bob").contains("is kept already"));
        assertTrue(game.run("/polis_atmos outpost closeall Bob").contains("closed 1 outpost(s)"));
        assertTrue(game.run("/polis_atmos outpost closeall here").contains("closed 1 outpost(s) in"));
        assertTrue(game.run("/polis_atmos outpost list").contains("0 outpost row(s)"));
        game.stop();
    }

    @Test
    void aPostInARoomUnderTheLeastCellsChartersNothing(@TempDir Path world) {
        Game game = start(world, "");
        game.run("tp 603 65 3");
        room(game);
        game.runAll("give polis_atmos:charter_post", "use 603 64 3", "tick 20", "use 603 65 3");
        assertTrue(told(game.player()).contains("The room is too small: it needs 200 cells."));
        game.stop();
    }

    @Test
    void aPlayerBoundToACotMustersThereWhileItHasAKit(@TempDir Path world) {
        Game game = start(world, QUICK);
        ServerPlayer dev = game.player();
        game.runAll("join Bob", "tp 603 65 3");
        room(game);
        game.runAll("give polis_atmos:charter_post", "use 603 64 3", "tick 20",
                "give polis_atmos:muster_cot", "use 601 64 3", "give polis_atmos:muster_kit", "use 601 65 3", "use 601 65 3");
        assertTrue(told(dev).contains("Kits stocked: 1; the cot holds 1.") && told(dev).contains("You will muster at this cot."));

        killed(game);
        assertTrue(told(dev).contains("You mustered at your cot."));
        assertTrue(dev.getX() > 600 && dev.getX() < 606, "at the cot");
        assertEquals(1, charter(game).getInt("musters"));

        killed(game);
        assertTrue(told(dev).contains("Your cot had no kit, so you woke at home."));
        assertTrue(dev.getX() < 512, "at the world spawn");
        game.stop();
    }

    /** Bob hits Dev until Dev dies; Dev respawns. */
    private static void killed(Game game) {
        for (int i = 0; i < 20; i++) game.run("as Bob attack Dev");
        game.run("tick 1");
    }

    @Test
    void theCounterSellsPricedStockForCoinAndCountsWhatOutsidersLeave(@TempDir Path world) {
        Game game = start(world, QUICK);
        ServerPlayer dev = game.player();
        game.runAll("give minecraft:gold_ingot 5", "tick 1", "key N", "tick 2", "click Assets", "tick 2", "click Mint all", "tick 3",
                "press ESCAPE", "join Bob", "tp 603 65 3", "as Bob tp 602 65 3");
        room(game);
        // Bob keeps the counter: ten filters at 5 in its first slot, one at the ceiling in its third
        game.runAll("as Bob give polis_atmos:charter_post", "as Bob use 603 64 3", "tick 20", "as Bob give polis_atmos:service_counter",
                "as Bob use 601 64 3", "as Bob give polis_atmos:filter_yellow 10", "as Bob use 601 65 3", "as Bob slot 36", "as Bob slot 0",
                "as Bob button 5", "as Bob give polis_atmos:filter_black", "as Bob slot 36", "as Bob slot 2", "as Bob button 5194304",
                "as Bob use 620 64 0");
        game.runAll("use 601 65 3", "tick 1", "click Buy one", "tick 1");
        assertEquals(1, dev.getInventory().countItem(AtmosItems.FILTERS.get(1).get()));
        game.runAll("click Buy all", "tick 1");
        assertEquals(10, dev.getInventory().countItem(AtmosItems.FILTERS.get(1).get()));
        game.runAll("press ESCAPE", "key N", "tick 3", "press ESCAPE");
        assertEquals(270, ClientState.account(), "ten at 5 each");

        // the priced slot at the ceiling is beyond Dev's coin; a gift into a free slot is counted, once though taken back and given again
        game.runAll("use 601 65 3", "tick 1", "click 200 89", "click Buy one", "tick 1", "slot 36", "slot 1", "slot 1", "slot 36", "slot 36", "slot 1");
        assertTrue(told(dev).contains("You have not the coin for that."));
        assertEquals(10, charter(game).getInt("sales"));
        assertEquals(10, charter(game).getInt("donated"));

        // Dev's own counter: the keeper's screen has the price field
        game.runAll("press ESCAPE", "give polis_atmos:service_counter", "use 604 64 3", "use 604 65 3", "tick 1", "click 170 115", "type 7",
                "click Set price", "tick 1");
        assertEquals(7, ((StallBlockEntity) game.server().overworld().getBlockEntity(new BlockPos(604, 65, 3))).price(0));
        game.stop();
    }
}
