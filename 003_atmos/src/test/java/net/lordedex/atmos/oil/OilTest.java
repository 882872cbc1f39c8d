/*
 * Starts an OilWorld game, drives it through chat commands and ticks, and asserts on the text each
 * command returns, with has matching expected pieces as substrings. The first test reads the oil
 * book's status, deals the seep blocks, fakes a pump draw by writing the chunk's oil amount
 * directly, then closes the week and sets a stir level. The second test configures the stirring
 * rates and counts the mobs it spawns by their entity tags. Both tests sleep real time between
 * ticks, because the flow and the spawn rate are reckoned per real minute.
 */
package net.lordedex.atmos.oil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.jesz.createdieselgenerators.world.OilChunksSavedData;
import net.lordedex.atmos.OilWorld;
import net.lordedex.atmos.registry.AtmosBlocks;
import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /polis_atmos oil (status, week, deal, stir), the wells' books over Diesel Generators' chunk store, and stirring. */
class OilTest {

    /**
     * Each expected piece only has to appear somewhere in the output, not as a whole line; on
     * failure the whole output is printed for comparison.
     */
    private static void has(String said, String... lines) {
        for (String line : lines) assertTrue(said.contains(line), "no \"" + line + "\" in:\n" + said);
    }

    @Test
    void operatorsReadTheBooksDealAWellAndCloseItsWeek(@TempDir Path world) {
        Game game = OilWorld.start(world, "");
        // Before the player is made operator, the command is only answered with an argument error.
        has(game.run("/polis_atmos oil status"), "Incorrect argument for command");
        game.runAll("op Dev", "tp 776 64 8", "tick 20");
        // The season deals the Rose's two seeps 65% and 35% of its flow, in an order the calendar turns every four weeks.
        String status = game.run("/polis_atmos oil status");
        // Every later expected figure hangs on which season order is in force: 65% of the 60000
        // flow is 39000 and 35% is 21000, and the caps 325000 and 175000 split 500000 in the same
        // ratio.
        boolean rich = status.contains("oil rose-1 store=39000");
        has(status, rich ? "oil rose-1 store=39000 buffer=39000 granted=0 drawn=0 cap=325000"
                        : "oil rose-1 store=21000 buffer=21000 granted=0 drawn=0 cap=175000",
                rich ? "oil rose-2 store=21000" : "oil rose-2 store=39000", "oil maria-1 store=60000", "oil share absent");

        // The seep blocks are laid in each tap's cell though the landmarks' templates are missing.
        has(game.run("/polis_atmos oil deal rose-1"), "oil rose-1 dealt seeps=2/2", "oil rose-1 column -64=oil_seep -63=air");
        ServerLevel level = game.server().overworld();
        // Both cells lie at y -64 within rose-1's tap, and each must hold an oil seep block once
        // the deal has run.
        for (BlockPos cell : List.of(new BlockPos(772, -64, 4), new BlockPos(779, -64, 11))) {
            assertTrue(level.getBlockState(cell).is(AtmosBlocks.OIL_SEEP.get()), "a seep at " + cell);
        }
        has(game.run("/polis_atmos oil deal nowhere"), "oil nowhere unknown");

        // A pump draws the chunk's store down; the next look books it as drawn and pays the flow of the time since.
        OilChunksSavedData.setChunkOilAmount(level, new ChunkPos(48, 0), 9000);
        game.tick(20);
        // The two seconds of real time between the looks let the flow pay back into the chunk,
        // which is why its amount must end above 9000.
        sleep(2000);
        game.tick(20);
        String drawn = game.run("/polis_atmos oil status");
        has(drawn, rich ? "drawn=30000" : "drawn=12000");
        assertTrue(OilChunksSavedData.getChunkOilAmount(level, new ChunkPos(48, 0)) > 9000, drawn);

        // The close is deferred, so the tick that follows is what resets drawn to 0 while the cap
        // stays the same.
        has(game.run("/polis_atmos oil week"), "oil week closes at the next look");
        game.tick(20);
        has(game.run("/polis_atmos oil status"), "oil rose-1 store=", rich ? "drawn=0 cap=325000" : "drawn=0 cap=175000");
        has(game.run("/polis_atmos oil stir rose-1 2"), "oil rose-1 stir=2");
        has(game.run("/polis_atmos oil status"), "stir=2");
        game.stop();
    }

    @Test
    void aStirredSeepSendsTheDeadAtPlayersNearItAndAWarlordAtThree(@TempDir Path world) {
        // Each stir list holds three values; here every one allows 60 spawns a minute with at most
        // one alive, and only zombified piglins are used as mobs and as the boss.
        Game game = OilWorld.start(world, "[oil]\nstirSpawnsPerMinute = [60.0, 60.0, 60.0]\nstirMostAlive = [1, 1, 1]\n"
                + "stirMobs = [\"minecraft:zombified_piglin\"]\nstirBoss = \"minecraft:zombified_piglin\"\n");
        ServerLevel level = game.server().overworld();
        // Lays stone at y 63 from 46 blocks west to 46 east and 48 north to 48 south of the seep,
        // wider than the 41-block outer ring, so every spawn stands at y 64.
        for (int x = 730; x <= 822; x++) {
            for (int z = -40; z <= 56; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 2);
        }
        game.runAll("op Dev", "tp 776 64 8", "tick 200");
        // Two hundred ticks with the player beside the seep and no stir must yield no tagged mob.
        assertEquals(List.of(), tagged(level, Stirring.TAG), "an unstirred seep is quiet");

        // The rate is per minute of real time: the looks are a second and a half apart.
        game.run("/polis_atmos oil stir rose-1 3");
        // Six looks 1.5 seconds apart span about nine seconds; at 60 a minute that allows far more
        // spawns than the cap of one.
        for (int look = 0; look < 6; look++) {
            sleep(1500);
            game.tick(20);
        }
        List<Entity> dead = tagged(level, Stirring.TAG), warlords = tagged(level, Stirring.WARLORD_TAG);
        assertEquals(1, dead.size(), "as many as stirMostAlive: " + dead);
        assertEquals(1, warlords.size(), "one warlord a boss interval: " + warlords);
        for (Entity one : dead) {
            // Distance is taken from the centre of block 776,8 and must fall within 15 to 41
            // blocks.
            double away = Math.hypot(one.getX() - 776.5, one.getZ() - 8.5);
            assertTrue(away >= 15 && away <= 41 && one.getY() == 64, "in the ring round the seep, on the ground: " + one.position());
        }
        game.stop();
    }

    /**
     * An interruption ends the wait early and restores the thread's interrupt flag rather than
     * failing the test.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Walks every entity in the level and keeps those whose tag set holds the given string, in the
     * level's iteration order.
     */
    private static List<Entity> tagged(ServerLevel level, String tag) {
        List<Entity> found = new ArrayList<>();
        level.getAllEntities().forEach(entity -> {
            if (entity.getTags().contains(tag)) found.add(entity);
        });
        return found;
    }
}
