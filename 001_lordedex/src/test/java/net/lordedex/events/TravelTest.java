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

    private static final String SETTLED = "{\"clocks\":{\"titleSettleHours\":0}}";

    @Test
    void graceOnGroundClosedUnderfootThenTrespassIsToldToTheHolder(@TempDir Path world) {
        Game game = start(world, SETTLED);
        game.run("join Alice");
        ServerPlayer dev = game.player(), alice = game.player("Alice");
        game.run("tp 40 64 40");
        homestead(game, dev);
        game.runAll("as Alice tp 41 64 41", "tick 2");
        simple(game, dev, "charter_close", dev.getUUID().toString());
        game.tick(2);
        assertEquals(List.of(new PolisPayloads.Grace(dev.getUUID().toString())), got(alice, PolisPayloads.Grace.class));
        assertFalse(told(dev).contains("Alice entered"), "grace is no trespass");

        game.runAll("as Alice tp 200 64 200", "tick 2", "as Alice tp 40 64 40", "tick 2");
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
        send(game, dev, new PolisPayloads.LandAction("way", "", "", 5, List.of(key)));

        game.runAll("as Alice tp 40 64 40", "tick 2");
        assertEquals(List.of(new PolisPayloads.Meter(5)), got(alice, PolisPayloads.Meter.class));
        game.run("leave Alice");
        assertTrue(told(dev).contains("Alice did not pay a toll of"), told(dev));
        game.run("join Alice");
        alice = game.player("Alice");
        assertTrue(told(alice).contains("1 things wait for you"), "the debt is waiting: " + told(alice));
        PolisPayloads.Sync sync = got(alice, PolisPayloads.Sync.class).get(0);
        assertTrue(sync.debts().get(0).contains(";Alice;" + dev.getUUID() + ";Dev;5;1;"), sync.debts().toString());

        game.runAll("as Bob give polis:gold_coin 1", "as Bob tp 40 64 40", "tick 2", "leave Bob");
        assertTrue(told(dev).contains("Bob paid you a toll of"));
        game.stop();
    }
}
