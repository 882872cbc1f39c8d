package net.lordedex.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lordedex.api.PolisApi;
import net.lordedex.client.screen.PolisScreen;
import net.lordedex.net.PolisPayloads;
import net.lordedex.watch.Settled;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The client's keys and what it shows outside the screen: borders, HUD labels and ribbon, the inspector, tooltips, surveys. */
class ClientKeysTest extends ClientPlay {

    private void homestead(ServerPlayer player) {
        // A single homestead claim, with no further arguments.
        as(player, PolisPayloads.LandAction.single("homestead", "", "", 0));
    }

    @Test
    void bordersLabelsAndHuntCellsByTheirKeys() throws Exception {
        start(null);
        homestead(game.player());
        // Gives the claim time to reach the client before the keys are tried.
        play("tick 2");
        assertTrue(play("key B", "tick 1").contains("Borders shown: 4."));
        play("key J 5", "tick 1");
        assertDrawn(me + " · Your land");
        // The start state of the hunt areas isn't fixed, so either order of the two toggles
        // passes.
        String first = play("key key.polis.hunt_cells", "tick 1"), second = play("key key.polis.hunt_cells", "tick 1");
        assertTrue(first.contains("Hunt areas hidden.") && second.contains("Hunt areas shown.")
                || first.contains("Hunt areas shown.") && second.contains("Hunt areas hidden."), first + second);
    }

    @Test
    void inspectKeyShowsABlocksHistoryAndWithAttackItsLog() throws Exception {
        start(null);
        homestead(game.player());
        play("place 0 65 3 minecraft:stone");
        // The placement should be recorded before its history is asked for.
        Settled.await();
        play("key I 40", "tick 2");
        Thread.sleep(300); // the aim rests a quarter second before the history is asked
        play("tick 3");
        awaitDrawn(me + " · Placed");
        assertDrawn("Stone · 0, 65, 3");
        // Attacking while inspecting opens the PolisScreen with the block's log.
        play("key key.attack", "tick 5");
        assertTrue(mc().screen instanceof PolisScreen);
        assertDrawn("at 0, 65, 3");
        // The log comes back later, so it is awaited rather than asserted at once.
        awaitDrawn("+1");
    }

    @Test
    void aHeavyPackShowsItsLoadAndEachItemsWeight() throws Exception {
        start(null);
        // 128 cobblestone at 250 each weigh 32000.
        play("give minecraft:cobblestone 64", "give minecraft:cobblestone 64", "key J 5", "tick 1");
        assertDrawn("Heavy load 80%");
        play("key N", "tick 2", "click Market", "tick 1", "click Sell", "tick 1");
        // Only text drawn at x 130 or more counts, so the sell pane's "64" is found instead of
        // another one further left.
        GuiGraphics.Placed slot = at("64", 130);
        mc().point(slot.x(), slot.y());
        drawn(); // the tooltip is put off to the next frame
        assertDrawn("Weight: 250 each, 16000 in all");
    }

    @Test
    void aSurveyFiledFromTheItemAsksItsNameOnTheMap() throws Exception {
        start(null);
        play("tick 1");
        // Files a survey as if from the item, without a held item.
        PolisApi.fileSurvey("north_seep", 2);
        play("tick 1");
        assertDrawn("File a survey of this site in");
        fill(0, "Black Well");
        play("press ENTER", "tick 3");
        assertDrawn("Free land: claim for");
        // no survey report is listed while polis_atmos is not loaded, so the registry refuses it
        assertDrawn("Unknown survey.");
    }
}
