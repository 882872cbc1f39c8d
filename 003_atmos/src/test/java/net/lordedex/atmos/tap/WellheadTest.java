package net.lordedex.atmos.tap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.lordedex.atmos.OilWorld;
import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A wellhead on a tap: held, fed from a grease gun, read, and cut through by another party's torch. */
class WellheadTest {

    private static void has(String said, String... lines) {
        for (String line : lines) assertTrue(said.contains(line), "no \"" + line + "\" in:\n" + said);
    }

    @Test
    void anotherPartyCutsThroughTheSealUnlessItsHoldersFeedIt(@TempDir Path world) {
        // softCutMinutes = 1 makes a cut take 1200 ticks.
        Game game = OilWorld.start(world, "[wellhead]\nsoftCutMinutes = 1\n");
        game.runAll("join Alice", "tp 772 -60 4", "as Alice tp 772 -60 6", "give polis_atmos:wellhead",
                "give polis_atmos:grease_gun", "give polis_atmos:cutting_torch", "as Alice give polis_atmos:cutting_torch",
                "place 770 -62 4 polis_atmos:pipeline_meter", "place 775 -62 4 polis_atmos:well_log");
        has(game.run("place 772 -62 4 polis_atmos:wellhead"), "[bar Dev] The tap is yours. The seal is soft for 6 h");
        // Even the holder cannot break his own wellhead.
        has(game.run("break 772 -62 4"), "Dev cannot break the block at 772, -62, 4");

        // The grease gun fills from the line's meter and feeds the seal as far ahead as it takes.
        game.runAll("pump 770 -62 4 createdieselgenerators:crude_oil 1000", "hold 1", "use 770 -62 4");
        // 275 mB buys a seal of 72 h.
        has(game.run("use 772 -62 4"), "[bar Dev] Fed 275 mB: sealed for 72 h 0 min.");
        game.tick(20);
        // A seal already fed as far ahead as it takes refuses more.
        has(game.run("use 772 -62 4"), "[bar Dev] The seal is fed as far ahead as it takes.");
        game.tick(20);
        has(game.runAll("hold 0", "use 772 -62 4"), "[to Dev] Soft seal: 1 min to cut", "[to Dev] Fed for 72 h 0 min",
                "[to Dev] Seep rose-1", "[to Dev] Your party holds this tap.");

        // Torches fill with cutting gas; a party cannot cut its own seal.
        game.runAll("pump 770 -62 4 createdieselgenerators:gasoline 2000", "hold 2", "use 770 -62 4", "as Alice use 770 -62 4");
        has(game.runAll("use 772 -62 4", "tick 1"), "[bar Dev] You cannot cut your own party's seal.");

        // Alice cuts; the holders feeding while she cuts answers the cut, and she has to begin again.
        game.run("as Alice use 772 -62 4");
        // 600 ticks is half of the 1200-tick cut, so the cut is still in progress when Dev feeds.
        game.tick(600);
        has(game.runAll("hold 1", "use 772 -62 4"), "[bar Alice] The holders fed the seal: your cut is lost.",
                "[bar Dev] The holders fed the seal: the cut is answered.");
        // After the feed the cut restarts: 1100 ticks are short of 1200, and 1100 + 200 pass it.
        String cut = game.runAll("tick 1100");
        assertTrue(!cut.contains("Cut through"), "the cut began again: " + cut);
        has(game.run("tick 200"), "[bar Alice] Cut through. The seal is yours, soft for 6 h.");
        game.tick(20);
        has(game.runAll("hold 0", "use 772 -62 4"), "[to Dev] Another party holds this tap.");
        // The well log has recorded the tap's events, 5 lines in all.
        has(game.runAll("give minecraft:paper", "hold 0", "use 775 -62 4"), "[to Dev] Lines taken: 5");
        game.stop();
    }
}
