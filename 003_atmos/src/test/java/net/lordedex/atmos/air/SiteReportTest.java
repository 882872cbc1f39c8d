/*
 * Writes a site report with the survey notebook in a sealed room and then files it at home. After
 * 120 ticks in the room the inventory shows a site_report carrying cells=27. Moving to 100 64 3
 * for 40 ticks files the report, which leaves the inventory.
 */
package net.lordedex.atmos.air;

import static net.lordedex.atmos.air.Air.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A site report: written with the survey notebook in a sealed room past the wall, filed with polis on the way home. */
class SiteReportTest {
    @Test
    void aSiteReportIsWrittenInASealedRoomAndFiledAtHome(@TempDir Path world) {
        Game game = start(world);
        room(game, LAYER_0, "polis_atmos:filter_pale 4");
        game.run("tp 902.5 65 3.5");
        hold(game, "polis_atmos:survey_notebook");
        // runAll returns the output of all three commands, so the message and the inventory
        // listing are checked together.
        String written = game.runAll("useitem", "tick 120", "inventory");
        assertTrue(written.contains("Site report written.") && written.contains("polis_atmos:site_report polis_atmos:site=") && written.contains("cells=27"), written);
        String home = game.runAll("tp 100 64 3", "tick 40", "inventory");
        assertTrue(home.contains("Site report by Dev in Rose: cells 27") && home.contains("Site reports filed: 1."), home);
        // After filing, no site_report is left in the inventory listing.
        assertTrue(!home.contains("site_report"), "handed over: " + home);
        game.stop();
    }
}
