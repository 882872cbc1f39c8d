/*
 * Five scenarios cover sealed rooms built by Air's room helper, mostly checked through the text of
 * /polis_atmos seal. A served room lowers dose and keeps monsters from spawning, then falls back
 * on its reserve after a leak until the reserve runs out. Filters burn down until the scrubber
 * stops and hands them back spent. A scrubber takes only the filter its layer needs. Fuel is
 * needed where the config says so. A restart keeps filters, chest contents, inventory and dose.
 * Each test tunes the config through start before building its room.
 */
package net.lordedex.atmos.air;

import static net.lordedex.atmos.air.Air.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sealed rooms: a scrubber turned from below serves its room, its gauge and comparator read it, a leak ends it, a filter must fit its layer. */
class SealTest {

    @Test
    void aScrubberServesItsSealedRoomUntilALeakSpendsTheReserve(@TempDir Path world) {
        // A reserve of ten seconds is short enough for the twelve seconds ticked after the leak to
        // spend it.
        Game game = start(world, "[seal]", "reserveSeconds = 10");
        BlockPos scrubber = room(game, LAYER_0, "polis_atmos:filter_pale 4");
        ServerLevel level = game.player().serverLevel();
        assertTrue(game.run("/polis_atmos seal " + at(scrubber)).contains("Room SEALED (stopped: NONE): cells 27 of 256"));
        // four pale filters (the first one broken into credit, or won back) at half a filter an hour in 27 cells
        int runway = level.getBlockState(scrubber).getAnalogOutputSignal(level, scrubber);
        assertTrue(runway == 7 || runway == 9, "whole hours of runway on the comparator: " + runway);

        hold(game, "polis_atmos:air_gauge");
        // The gauge is set on 901 64 1, so it stands at 901 65 1. Dev then moves into the room
        // with a dose of 30.
        game.runAll("use 901 64 1", "tp 901.5 65 3.5", "/polis_atmos dose set Dev 30");
        BlockPos gauge = new BlockPos(901, 65, 1);
        game.tick(20 * 60);
        assertEquals(1, reading(game.player()).state(), "served air");
        // 1200 ticks is one minute, taking the dose from 30 to 20.
        assertEquals(20, dose(game.player()), 0.2, "a minute of served air sheds ten");
        assertEquals(15, level.getBlockState(gauge).getAnalogOutputSignal(level, gauge), "a full reserve");

        game.runAll("place 910 64 10 minecraft:stone", "place 910 67 10 minecraft:stone"); // a monster spawns in the dark
        // The natural spawn is refused at a spot in served air and allowed at 910 65 10, out in
        // the dark.
        assertNull(game.spawnNaturally(level, ResourceLocation.parse("minecraft:zombified_piglin"), new BlockPos(903, 65, 3)), "no monster in served air");
        assertNotNull(game.spawnNaturally(level, ResourceLocation.parse("minecraft:zombified_piglin"), new BlockPos(910, 65, 10)));

        // Breaking 904 66 2 opens the room to the sky; twenty ticks pass before it is checked.
        game.run("break 904 66 2");
        game.tick(20);
        String leaking = game.run("/polis_atmos seal " + at(scrubber));
        assertTrue(leaking.contains("Room LEAKING (stopped: SKY)") && leaking.contains("Served: true"), leaking);
        assertEquals(2, reading(game.player()).state(), "on the reserve");
        // 240 ticks, twelve seconds, outlast the ten-second reserve.
        game.tick(20 * 12);
        assertTrue(game.run("/polis_atmos probe served 902 66 2").contains("false LEAKING 0.0"));
        assertEquals(3, reading(game.player()).state(), "the reserve spent: open air");
        assertEquals(0, level.getBlockState(gauge).getAnalogOutputSignal(level, gauge));
        game.stop();
    }

    @Test
    void aScrubberBurnsItsFiltersStopsWhenTheyAreSpentAndHandsThemBack(@TempDir Path world) {
        // With filterUnitsPerSqrtBlock at 100 the filters burn quickly enough to be spent within
        // the test.
        Game game = start(world, "[seal]", "filterUnitsPerSqrtBlock = 100.0");
        BlockPos scrubber = room(game, LAYER_0, "polis_atmos:filter_pale 2");
        // The seal status is polled every 200 ticks, counted as ten seconds, for at most 600
        // seconds, stopping once STOPPED appears.
        for (int second = 0; second < 600 && !game.run("/polis_atmos seal " + at(scrubber)).contains("stopped: STOPPED"); second += 10) game.tick(200);
        String stopped = game.run("/polis_atmos seal " + at(scrubber));
        assertTrue(stopped.contains("stopped: STOPPED"), "a room of 27 cells burns a pale filter a minute or so: " + stopped);
        // Slot 0 is emptied so using the scrubber hands filters back instead of putting new ones
        // in.
        game.player().getInventory().setItem(0, net.minecraft.world.item.ItemStack.EMPTY);
        assertTrue(game.run("use " + at(scrubber)).contains("[bar Dev] The scrubber hands back what it cannot use."));
        // Both filters return as the first entry of SPENT_FILTERS.
        assertEquals(2, game.player().getInventory().countItem(net.lordedex.atmos.registry.AtmosItems.SPENT_FILTERS.get(0).get()), "both come back spent");
        game.stop();
    }

    @Test
    void aScrubberTakesOnlyTheFilterItsLayerNeedsAndHandsBackWhatItCannotUse(@TempDir Path world) {
        Game game = start(world);
        BlockPos scrubber = room(game, LAYER_3, "polis_atmos:filter_pale 2");
        // The room helper tried to feed pale filters to a scrubber on layer 3, which refused them.
        String refused = told(game.player());
        assertTrue(refused.contains("This scrubber needs a Yellow Filter."), refused);
        assertEquals(2, game.player().getInventory().countItem(net.lordedex.atmos.registry.AtmosItems.FILTER_PALE.get()), "kept in hand");
        assertTrue(game.run("/polis_atmos seal " + at(scrubber)).contains("stopped: STOPPED"), "no filter, no room");

        hold(game, "polis_atmos:filter_yellow 2");
        game.run("use " + at(scrubber));
        assertEquals(0, game.player().getInventory().countItem(net.lordedex.atmos.registry.AtmosItems.FILTER_YELLOW.get()), "yellow goes in");
        // After yellow filters are in, pale ones are still refused.
        hold(game, "polis_atmos:filter_pale 1");
        assertTrue(game.run("use " + at(scrubber)).contains("This scrubber needs a Yellow Filter."));
        game.player().getInventory().setItem(0, net.minecraft.world.item.ItemStack.EMPTY);
        // With an empty hand and nothing unusable inside, the scrubber hands nothing back.
        String empty = game.run("use " + at(scrubber));
        assertFalse(empty.contains("hands back"), "nothing it cannot use");
        game.stop();
    }

    @Test
    void whereFuelBurnsAScrubberStandsUntilFuelledThenBurnsIt(@TempDir Path world) {
        // Setting fuelFromLayer to 0 makes the scrubber need fuel even on layer 0.
        Game game = start(world, "[seal]", "fuelFromLayer = 0");
        BlockPos scrubber = room(game, LAYER_0, "polis_atmos:filter_pale 4");
        assertTrue(game.run("/polis_atmos seal " + at(scrubber)).contains("Served: false"), "no fuel, no air");
        // 1000 units of diesel are pumped into the scrubber.
        game.run("pump " + at(scrubber) + " createdieselgenerators:diesel 1000");
        // 12000 ticks, ten minutes, pass before the room is checked.
        game.tick(20 * 60 * 10);
        assertTrue(game.run("/polis_atmos seal " + at(scrubber)).contains("Room SEALED (stopped: NONE): cells 27"));
        int left = ((net.lordedex.atmos.create.ScrubberBlockEntity) game.player().serverLevel().getBlockEntity(scrubber)).fuelLeft();
        assertTrue(left > 0 && left < 1000, "fuel burns with the filters: " + left);
        game.stop();
    }

    @Test
    void aRestartKeepsTheScrubbersFiltersAChestsStacksAndThePlayersGoodsAndDose(@TempDir Path world) {
        Game game = start(world);
        BlockPos scrubber = room(game, LAYER_0, "polis_atmos:filter_pale 4");
        hold(game, "minecraft:diamond 3");
        // Two slot clicks move the diamonds into the chest's first slot; the bread and dose are
        // set last, before saving.
        game.runAll("place 10 64 10 minecraft:chest", "use 10 64 10", "slot 27", "slot 0", "give minecraft:bread 5", "tp 901.5 65 3.5",
                "/polis_atmos dose set Dev 30");
        // Stopping saves the world, and Game.start on the same directory loads it again without
        // Air's setup.
        game.stop();

        game = Game.start(world);
        assertEquals(30, dose(game.player()), 0.01);
        assertTrue(game.run("inventory").contains("slot 0: 5 minecraft:bread"));
        assertTrue(game.runAll("use 10 64 10", "slot 0").contains("Dev carries 3 minecraft:diamond"));
        // Dev is made an operator again before the operator-only seal command, and 40 ticks let
        // the scrubber settle.
        game.runAll("op Dev", "tick 40");
        assertTrue(game.run("/polis_atmos seal " + at(scrubber)).contains("Room SEALED (stopped: NONE): cells 27 of 256"), "served by the filters it kept");
        game.stop();
    }
}
