/*
 * Runs in a game started without Lootr, where a cache site is one real chest shared by everyone.
 * Dev opens it first and it fills from the cache table. Alice then finds the same box, holding
 * whatever Dev left in it.
 */
package net.lordedex.events;

import static net.lordedex.events.DarkTest.*;
import static net.lordedex.events.Play.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Without Lootr (its own JVM: mods load once per game) a cache is one box everybody shares. */
class SharedCacheTest {

    @Test
    void aCacheWithoutLootrFillsOnceForEveryone(@TempDir Path world) {
        // "--without lootr" is passed to the start, so the cache falls back to a plain shared
        // chest.
        Game game = start(world, VEIL, "--without", "lootr");
        game.runAll("op Dev", "join Alice", "tp 600 64 600", "as Alice tp 600 64 600", "place 601 64 601 minecraft:chest",
                "/polis cache add 601 64 601");
        assertTrue(game.run("use 601 64 601").contains("[to Dev] [Polis] Cache opened. It refills in 24 hours."));
        List<String> rolled = loot(game.player());
        assertFalse(rolled.isEmpty(), "filled from polis:dark_cache");
        // Dev closes the chest without taking anything, so Alice must see exactly the items Dev
        // rolled.
        game.player().closeContainer();
        assertTrue(game.run("as Alice use 601 64 601").contains("[to Alice] [Polis] This cache is empty. It refills in 24 hours."));
        assertEquals(rolled, loot(game.player("Alice")), "the same box: what Dev left");
        game.stop();
    }
}
