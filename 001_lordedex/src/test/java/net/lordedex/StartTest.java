/*
 * Starts the game on a temporary world and uses /polis commands as an operator to seat a player on
 * the bench, grant diamonds, add a cache site and open two rifts. It then stops the game and
 * starts a second one on the same directory. There each change must still show: the bench and
 * cache lists, both rifts in the atlas once closed, and the granted diamonds taken from the store.
 */
package net.lordedex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;
import net.minecraft.client.main.Game;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start: polis loads, answers /polis, and what an operator changed (open rifts too) survives a restart. */
class StartTest {

    @Test
    void aSeatedJudgeAGrantedStoreAndACacheSiteSurviveARestart(@TempDir Path world) throws Exception {
        // The rules file is written before the first start so that both runs read the same veil
        // bounds.
        Files.writeString(world.resolve("polis-rules.json"),
                "{\"veil\":{\"minecraft:overworld\":{\"minX\":-512,\"maxX\":511,\"minZ\":-512,\"maxZ\":511}}}");
        Game game = Game.start(world);
        game.runAll("op Dev", "join Alice");
        assertTrue(game.run("/polis bench seat Alice").contains("Alice is seated on the bench."));
        game.runAll("/polis grant Dev minecraft:diamond 3", "/polis cache add 2000 64 10");
        game.runAll("/polis rift opened Ashgate", "/polis rift opened Bellmouth");
        game.stop();

        Game again = Game.start(world);
        again.run("op Dev");
        assertTrue(again.run("/polis bench list").contains("Alice"));
        assertTrue(again.run("/polis cache list").contains("minecraft:overworld 2000 64 10"));
        String atlas = again.runAll("/polis rift closed Bellmouth Dev", "/polis rift closed Ashgate Dev", "/polis atlas");
        // Both rifts were opened before the restart, so finding them in the atlas shows they were
        // saved.
        assertTrue(atlas.contains("2 Unnamed, rift Bellmouth") && atlas.contains("1 Unnamed, rift Ashgate"), atlas);
        // The take-all action goes in as a client payload and is handled on the next tick. The
        // player then holds exactly the 3 diamonds granted before the restart.
        Net.toServer(new PolisPayloads.SimpleAction("store_take_all", ""));
        again.run("tick 1");
        assertEquals(3, again.player().getInventory().items.stream().filter(s -> s.is(Items.DIAMOND)).mapToInt(ItemStack::getCount).sum());
        again.stop();
    }
}
