/*
 * Checks what happens when players cross chunk lines by tp on settled land. A player standing on
 * ground when it closes gets grace, which lapses once they leave. Dev's land also charges a
 * metered toll: a player without coin takes on a debt, and one with a coin pays. Finally, an
 * enclosed homestead has one corridor chunk through the surrounding group land, and crossing it is
 * not trespass.
 */
package net.lordedex.events;

import static net.lordedex.events.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.land.Title;
import net.lordedex.net.PolisPayloads;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Crossing chunk lines (EnteringSection from `tp`) reaches trespass and the tolls. */
class TravelTest {

    /**
     * A settle time of zero hours lets each claimed title take effect at once.
     */
    private static final String SETTLED = "{\"clocks\":{\"titleSettleHours\":0}}";

    @Test
    void graceOnGroundClosedUnderfootThenTrespassIsToldToTheHolder(@TempDir Path world) {
        Game game = start(world, SETTLED);
        game.run("join Alice");
        ServerPlayer dev = game.player(), alice = game.player("Alice");
        // Dev at 40, 40 claims chunk 2, 2; Alice at 41, 41 stands in the same chunk.
        game.run("tp 40 64 40");
        homestead(game, dev);
        game.runAll("as Alice tp 41 64 41", "tick 2");
        simple(game, dev, "charter_close", dev.getUUID().toString());
        game.tick(2);
        // The grace payload carries the holder's id. It is Alice's only Grace so far, and Dev is
        // told of no entry.
        assertEquals(List.of(new PolisPayloads.Grace(dev.getUUID().toString())), got(alice, PolisPayloads.Grace.class));
        assertFalse(told(dev).contains("Alice entered"), "grace is no trespass");

        game.runAll("as Alice tp 200 64 200", "tick 2", "as Alice tp 40 64 40", "tick 2");
        // Leaving the ground sends a second Grace with an empty holder. Coming back after that
        // counts as trespass on chunk 2, 2, told as land at 32, 32.
        assertEquals(new PolisPayloads.Grace(""), got(alice, PolisPayloads.Grace.class).get(1), "grace lapses off the ground");
        assertTrue(told(dev).contains("Alice entered on your land at 32, 32."));
        game.stop();
    }

    @Test
    void aTollIsMeteredPaidFromThePurseAndAShortfallBecomesADebt(@TempDir Path world) {
        Game game = start(world, SETTLED);
        game.runAll("join Alice", "join Bob");
        ServerPlayer dev = game.player(), alice = game.player("Alice"), bob = game.player("Bob");
        game.run("tp 40 64 40");
        homestead(game, dev);
        String key = Title.key("minecraft:overworld", 2, 2);
        // The way marks chunk 2, 2, Dev's homestead, with a toll of 5.
        send(game, dev, new PolisPayloads.LandAction("way", "", "", 5, List.of(key)));

        game.runAll("as Alice tp 40 64 40", "tick 2");
        // Alice entering gets a Meter of 5. She holds no coin, so leaving turns the toll into a
        // debt to Dev.
        assertEquals(List.of(new PolisPayloads.Meter(5)), got(alice, PolisPayloads.Meter.class));
        game.run("leave Alice");
        assertTrue(told(dev).contains("Alice did not pay a toll of"), told(dev));
        game.run("join Alice");
        alice = game.player("Alice");
        // On rejoin the debt is the one thing waiting, and the first Sync lists it with both names
        // and the amount 5.
        assertTrue(told(alice).contains("Waiting for you: 1. Press N."), "the debt is waiting: " + told(alice));
        PolisPayloads.Sync sync = got(alice, PolisPayloads.Sync.class).get(0);
        assertTrue(sync.debts().get(0).contains(";Alice;" + dev.getUUID() + ";Dev;5;1;"), sync.debts().toString());

        // Bob carries one gold coin when he crosses, so his toll is paid.
        game.runAll("as Bob give polis:gold_coin 1", "as Bob tp 40 64 40", "tick 2", "leave Bob");
        assertTrue(told(dev).contains("Bob paid you a toll of"));
        game.stop();
    }

    @Test
    void anEnclosedHomesteadWalksOutAlongItsCorridorOnly(@TempDir Path world) {
        Game game = start(world, SETTLED);
        game.runAll("join Bob", "tp 40 64 40", "as Bob tp 40 64 40", "as Bob give polis:gold_coin 64");
        ServerPlayer dev = game.player(), bob = game.player("Bob");
        homestead(game, dev);
        // Bob banks 1024 and puts 600 into his new group, Ring, before the group claims land.
        simple(game, bob, "bank_deposit", "1024");
        send(game, bob, new PolisPayloads.GroupAction("found", "", "Ring"));
        String ring = got(bob, PolisPayloads.Sync.class).getLast().groups().get(0).id().toString();
        send(game, bob, new PolisPayloads.GroupAction("deposit", ring, "600"));
        List<String> around = new java.util.ArrayList<>();
        // The eight chunks around 2, 2 (x and z from 1 to 3, skipping the centre) are claimed for
        // Ring, which surrounds Dev's homestead.
        for (int x = 1; x <= 3; x++) for (int z = 1; z <= 3; z++) if (x != 2 || z != 2) around.add(Title.key("minecraft:overworld", x, z));
        send(game, bob, new PolisPayloads.LandAction("claim_batch", "", ring, 0, around));
        simple(game, bob, "charter_close", ring);
        List<String> enclosed = got(dev, PolisPayloads.Sync.class).getLast().enclosures();
        // The enclosure row names Dev, the homestead chunk 2:2 and the corridor chunk 1:2.
        assertEquals(List.of(dev.getUUID() + ";Dev;minecraft:overworld;2:2;1:2"), enclosed, "the way out is chunk 1:2");
        // Point 24, 40 is chunk 1, 2, the corridor, and 8, 40 lies outside the ring, so this walk
        // out tells Bob nothing.
        game.runAll("tp 24 64 40", "tick 2", "tp 8 64 40", "tick 2");
        assertFalse(told(bob).contains("Dev entered"), "the corridor is no trespass");
        game.runAll("tp 200 64 200", "tick 2", "tp 24 64 24", "tick 2");
        // Point 24, 24 is chunk 1, 1, Ring's land off the corridor, which Bob is told of as land
        // at 16, 16.
        assertTrue(told(bob).contains("Dev entered on your land at 16, 16."), "off the corridor it is");
        game.stop();
    }
}
