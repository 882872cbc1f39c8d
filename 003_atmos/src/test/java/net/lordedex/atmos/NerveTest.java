package net.lordedex.atmos;

import static net.lordedex.atmos.Dark.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import net.lordedex.atmos.client.Readings;
import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Nerve through the start: it drains in the Hush's dark, less with a moving ally, comes back in light, and low it slows digging. */
class NerveTest {

    @Test
    void nerveDrainsInTheDarkLessBesideAMovingAllyAndComesBackInLight(@TempDir Path world) {
        Game game = start(world, "");
        game.runAll("op Dev", "join Bob", "tp 8000 65 0", "place 8000 67 0 minecraft:stone", "place 8000 64 0 minecraft:stone", "tick 1200");
        assertTrue(game.run("/polis_atmos nerve get Dev").contains("Dev: nerve 98.0"), "alone in the dark: two a minute");
        assertEquals(98, Readings.current().nerve(), "the HUD's reading shows it");
        assertTrue(game.run("dig 8000 64 0").contains("at speed 1.0"));

        // Bob paces about within reach for the next minute: company quarters the drain
        for (int i = 0; i < 60; i++) game.runAll("as Bob tp " + (7990 + (i % 2) * 20) + " 65 0", "tick 20");
        assertTrue(game.run("/polis_atmos nerve get Dev").contains("Dev: nerve 97.5"), "half a point a minute with company");

        game.runAll("/polis_atmos nerve set Dev 30", "tick 20");
        assertTrue(game.run("dig 8000 64 0").contains("at speed 0.8"), "under the strain threshold work slows");
        game.runAll("break 8000 67 0", "tick 1200");
        assertTrue(game.run("/polis_atmos nerve get Dev").contains("Dev: nerve 32.0"), "two a minute back under the sky");
        game.stop();
    }
}
