/*
 * Checks two rules that run once a second, each driven by second, which sleeps past a wall-clock
 * second and ticks once. A vote seats a bench candidate only on that next run. A homestead is
 * redrawn into the BlueMap marker file, and the players file is written with Alice but not Dev.
 */
package net.lordedex.events;

import static net.lordedex.events.Play.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that run on the server's ticks, once a second. */
class TicksTest {

    @Test
    void aVacantBenchSeatIsFilledOnTheTickByTheVotedCandidate(@TempDir Path world) {
        // Both seasoned clocks are set to zero in the rules file written before start.
        Game game = start(world, "{\"clocks\":{\"seasonedHours\":0,\"seasonedDays\":0}}");
        game.runAll("op Dev", "join Alice");
        ServerPlayer dev = game.player(), alice = game.player("Alice");
        second(game); // the first count opens the bench's term
        simple(game, alice, "bench_stand", "");
        simple(game, dev, "bench_vote", alice.getUUID().toString());
        // Standing and voting alone don't seat Alice; the list changes only once a second has
        // passed.
        assertFalse(game.run("/polis bench list").contains("Alice"), "not before the rules run");
        second(game);
        assertTrue(game.run("/polis bench list").contains("Alice"));
        game.stop();
    }

    @Test
    void theMapIsRedrawnWhenLandMovesAndHidesWhoIsInTheDark(@TempDir Path world) throws Exception {
        // Dev claims at 40, 40, inside the veil, and after the redraw Alice moves to 600, 600,
        // past it.
        Game game = start(world, DarkTest.VEIL);
        game.runAll("join Alice", "tp 40 64 40");
        homestead(game, game.player());
        second(game);
        game.run("as Alice tp 600 64 600");
        String alice = game.player("Alice").getUUID().toString(), dev = game.player().getUUID().toString();
        game.stop();
        // The map files are read only after stop.
        assertTrue(Files.readString(world.resolve("bluemap/markers/overworld.json")).contains("Dev"), "Dev's homestead is drawn");
        String players = Files.readString(world.resolve("bluemap/players.json"));
        // The players file must list Alice's id and must not list Dev's.
        assertTrue(players.contains(alice) && !players.contains(dev), players);
    }
}
