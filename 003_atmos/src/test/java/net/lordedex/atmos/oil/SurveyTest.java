/*
 * Walks one player through the survey tools with chat commands: the gas detector's ppm reading on
 * the action bar, a survey report written over a seep, the report filed when carried home and then
 * charted through its screen, and a survey map looted from a dark cache. The second test sets
 * surveyBlindFromLayer and samples PolisApi.maySurvey for the client player at three places and
 * holdings. Expected output is matched by substring through has, and ppm pulls the number out of
 * the detector's line.
 */
package net.lordedex.atmos.oil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lordedex.api.PolisApi;
import net.lordedex.atmos.OilWorld;
import net.lordedex.atmos.registry.AtmosItems;
import net.minecraft.client.main.Game;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The gas detector, the survey notebook over a seep, the report filed at home (the seep charted, its week booked), and the survey map in dark caches. */
class SurveyTest {

    private static void has(String said, String... lines) {
        for (String line : lines) assertTrue(said.contains(line), "no \"" + line + "\" in:\n" + said);
    }

    /**
     * Returns the number from the first action-bar line "Gas: N ppm" sent to Dev, and fails the
     * test if there is none, so the detector has to be held.
     */
    private static int ppm(String said) {
        Matcher m = Pattern.compile("\\[bar Dev] Gas: (\\d+) ppm").matcher(said);
        assertTrue(m.find(), said);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void aSeepIsSurveyedChartedAtHomeAndRumouredOnSurveyMaps(@TempDir Path world) {
        Game game = OilWorld.start(world, "");
        game.runAll("op Dev", "give polis_atmos:gas_detector", "give polis_atmos:survey_notebook");
        // The detector, given first, sits in slot 0 and the notebook in slot 1; on the home side
        // of the wall no reading appears.
        assertFalse(game.run("tick 20").contains("Gas:"), "the detector reads nothing this side of the wall");
        has(game.runAll("hold 1", "useitem"), "[bar Dev] You can only survey past the wall.");

        // The first tick after a move lets the reading settle, and only the next batch is parsed;
        // x 700 lies farther from the seep at 776 than x 770, so the reading must rise, and far
        // must be above nought.
        game.runAll("tp 700 64 8", "hold 0", "tick 20");
        int far = ppm(game.run("tick 20"));
        game.run("tp 770 64 8");
        int near = ppm(game.run("tick 20"));
        assertTrue(near > far && far > 0, far + " ppm far, " + near + " ppm near");
        game.runAll("tp 700 64 8", "hold 1", "tick 20");
        // Away from a seep the notebook writes no report, and the reply quotes the detector's
        // reading instead.
        has(game.runAll("useitem", "tick 101"), "[to Dev] There is no seep under you. The detector reads ");

        game.runAll("tp 776 64 8", "tick 20", "useitem");
        has(game.run("tick 101"), "[to Dev] Survey report written.");
        game.run("tp 0 64 0");
        has(game.run("tick 40"), "[to Dev] Survey reports carried home: 1.");
        // Opens the report screen, clicks at screen point 240,122, types the seep's name and
        // submits it with ENTER.
        game.runAll("useitem", "tick 2", "click 240 122", "type Rose Well", "press ENTER");
        has(game.run("tick 3"), "[Polis] Dev charted seep Rose Well in Rose");
        assertFalse(game.player().getInventory().contains(s -> s.is(AtmosItems.SURVEY_REPORT.get())), "the report was handed in");
        game.run("press ESCAPE");

        // The week closes into polis's oil book, which names the seep charted.
        game.run("/polis_atmos oil week");
        // The week closes at the next look, so its report comes out of the following ticks.
        String week = game.run("tick 20");
        // the calendar's season deals rose-1 the Rose's larger or smaller share: a cap of 325 or 175 buckets
        assertTrue(week.contains("[Polis] Oil this week: seeps 1, buckets drawn 0 of 325.")
                || week.contains("[Polis] Oil this week: seeps 1, buckets drawn 0 of 175."), week);
        has(week, "Charted this week: Rose Well (Dev).");

        // A dark cache in the Rose holds a survey map rumouring the Rose's uncharted seep, rose-2 at 904,168.
        game.runAll("tp 776 64 40", "place 776 64 42 minecraft:chest", "/polis cache add 776 64 42", "use 776 64 42");
        ItemStack map = ItemStack.EMPTY;
        // The open menu lists the cache's slots and the player's own; skipping Inventory slots
        // counts only what the cache holds.
        for (var slot : game.player().containerMenu.slots) {
            if (!(slot.container instanceof Inventory) && slot.getItem().getHoverName().getString().equals("Survey Map")) map = slot.getItem();
        }
        assertFalse(map.isEmpty(), "a survey map in the cache");
        // The map's "+" decoration is the rumour mark; its offset from rose-2 is checked as 63 to
        // 129 blocks, one wider each side than the 64 to 128 the message names.
        MapItemSavedData.Mark mark = map.get(MapItemSavedData.DECORATIONS).get("+");
        assertNotNull(mark);
        double away = Math.hypot(mark.pos().getX() - 904, mark.pos().getZ() - 168);
        assertTrue(away >= 63 && away <= 129, "the mark lies 64 to 128 blocks from rose-2: " + mark.pos());
        assertEquals(1, map.getCount());
        game.stop();
    }

    @Test
    void aSoundingGlassInHandLetsPolisSurveyInBlindLayers(@TempDir Path world) {
        // Slot 0 holds bread and slot 1 the sounding glass; x 1928, z -56 lies in the Maria.
        Game game = OilWorld.start(world, "[survey]\nsurveyBlindFromLayer = 1\n");
        var client = net.minecraft.client.Minecraft.getInstance();
        game.runAll("give minecraft:bread", "give polis_atmos:sounding_glass", "tp 1928 64 -56", "tick 20");
        boolean blind = PolisApi.maySurvey(client.player);
        game.runAll("hold 1", "tick 20");
        boolean seeing = PolisApi.maySurvey(client.player);
        game.runAll("tp 776 64 8", "hold 0", "tick 20");
        boolean shallow = PolisApi.maySurvey(client.player);
        // The three answers are taken first and asserted only after stop, so a failed assertion
        // cannot leave the game running.
        game.stop();
        assertFalse(blind, "the Maria is blind from layer 1");
        assertTrue(seeing, "a sounding glass in hand sees there");
        assertTrue(shallow, "the Rose is not blind");
    }
}
