/*
 * Drives one operator session through the /polis_atmos commands and checks the text each returns:
 * dose set and get, reading, the probes, the benches and seal. The steps depend on order. The dose
 * is set before the reading that reports it. The probes act on the same player, Dev. The confirmed
 * room bench runs before the last seal command, which shows the room is built again afterwards.
 */
package net.lordedex.atmos.air;

import static net.lordedex.atmos.air.Air.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The operator's air commands: dose, reading, probe, bench; none for a player who is not one. */
class CommandsTest {

    @Test
    void anOperatorReadsAndSetsTheAirAndTimesTheRooms(@TempDir Path world) {
        Game game = start(world);
        BlockPos scrubber = room(game, LAYER_0, "polis_atmos:filter_pale 4");
        // Bob joins as a second player, so the same dose command can be tried by someone who is
        // not an operator.
        game.runAll("join Bob", "tp 906 64 2");

        assertTrue(game.run("/polis_atmos dose set Dev 55.5").contains("[to Dev] Dev has a dose of 55.50"));
        // At 55.50 Dev is past the first threshold, so the dose command leaves the tag
        // polis_atmos.dose1 on him.
        assertTrue(game.player().getTags().contains("polis_atmos.dose1"), "past the first threshold");
        assertTrue(game.run("/polis_atmos dose get Dev").contains("Dev has a dose of 55.50"));
        String reading = game.run("/polis_atmos reading Dev");
        // The reading shows 55.5 as 56; secondsLeft varies from run to run, so only the text
        // before it is matched.
        assertTrue(reading.contains("ZoneReading[state=3, dose=56, secondsLeft="), reading);
        // If Bob's command had run, its answer would contain "dose of"; its absence shows the
        // command was refused.
        assertFalse(game.run("as Bob /polis_atmos dose set Bob 0").contains("dose of"), "not an operator");

        assertTrue(game.run("/polis_atmos probe dose Dev set 10").contains("atmos dose Dev 10.000 1.000"));
        // Air's dose helper reads the value back, checking that the probe wrote it and did not
        // only print it.
        assertEquals(10, dose(game.player()), 1e-9);
        assertTrue(game.run("/polis_atmos probe filter Dev seconds 30").contains("atmos filter Dev 30.0"));
        assertTrue(game.run("/polis_atmos probe nerve Dev set 40").contains("atmos nerve Dev 40.000"));
        assertTrue(game.run("/polis_atmos probe layer Dev").contains("atmos layer Dev 0 395"));
        // 902 66 2 lies inside the sealed room and 906 65 2 outside it, so the two answers show
        // served and unserved air.
        assertTrue(game.run("/polis_atmos probe served 902 66 2").contains("atmos served 902,66,2 true SEALED"));
        assertTrue(game.run("/polis_atmos probe served 906 65 2").contains("false NONE 0.0"));

        // Benching from the scrubber fills the sealed room and processes all 27 of its cells;
        // started outside, the fill leaks to the sky.
        assertTrue(game.run("/polis_atmos bench " + at(scrubber) + " 1000 3").contains("Fill SEALED (NONE): cells 27, processed 27"));
        assertTrue(game.run("/polis_atmos bench 906 65 2 1000").contains("Fill LEAK (SKY)"));
        // Without confirm, the rooms bench only warns and names how many rooms it would
        // invalidate, here one.
        assertTrue(game.run("/polis_atmos bench rooms").contains("invalidates every room of this level (1)"));
        String rooms = game.run("/polis_atmos bench rooms confirm");
        assertTrue(rooms.contains("Rooms: 1; 10000 invalidations"), rooms);
        game.tick(5);
        // Only the shape of the tick bench answer is checked, because its count varies.
        assertTrue(game.run("/polis_atmos bench tick").matches("(?s).*Ticks: \\d+; .*"));
        assertTrue(game.run("/polis_atmos seal " + at(scrubber)).contains("Room SEALED"), "rebuilt after the bench");
        game.stop();
    }
}
