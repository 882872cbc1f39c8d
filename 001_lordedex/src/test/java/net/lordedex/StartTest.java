package net.lordedex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start: polis loads, answers /polis, and what an operator changed survives a restart. */
class StartTest {

    @Test
    void aSeatedJudgeIsStillSeatedAfterARestart(@TempDir Path world) {
        Game game = Game.start(world);
        game.runAll("op Dev", "join Alice");
        assertTrue(game.run("/polis bench seat Alice").contains("Alice is seated on the bench."));
        game.stop();

        Game again = Game.start(world);
        again.run("op Dev");
        assertTrue(again.run("/polis bench list").contains("Alice"));
        again.stop();
    }
}
