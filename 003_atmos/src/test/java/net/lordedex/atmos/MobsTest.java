/*
 * Checks two features across restarts of one world. A boss killed near a stronghold listed in
 * polis-war-map.json is remembered, and once eight days have passed in the save it stands again,
 * by command or when a player comes near; a kill away from any stronghold is not remembered.
 * Spawners placed in a new chunk far past the wall are given a mob, while others keep what they
 * had. Time is passed by stopping the game and rewriting the saved warlord data before the next
 * start.
 */
package net.lordedex.atmos;

import static net.lordedex.atmos.Dark.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mobs past the wall through the start: spawners dealt their layer's cast, a stronghold's fallen boss standing again. */
class MobsTest {
    /**
     * One stronghold at x=700 z=0, layer 0, whose boss list holds only the zombified piglin.
     */
    private static final String KEEP = "{\"strongholds\":[{\"n\":1,\"id\":\"polis:keep\",\"layer\":0,\"sector\":0,\"x\":700,\"z\":0,"
            + "\"bosses\":[\"minecraft:zombified_piglin\"]}]}";

    private static void killNearest(Game game, int x, int z) {
        game.run("tp " + x + " 65 " + z);
        // Twenty attacks are taken as enough to kill the nearest piglin.
        for (int i = 0; i < 20; i++) game.run("attack minecraft:zombified_piglin");
    }

    private static int bossesAt(Game game, int x, int z) {
        return game.server().overworld().getEntitiesOfClass(ZombifiedPiglin.class, new AABB(x - 8, 0, z - 8, x + 8, 200, z + 8)).size();
    }

    /**
     * Exactly one row is expected, so the piglin killed at 1200 must not be recorded; its fall is
     * moved 8 × 86,400,000 = 691,200,000 ms back.
     */
    private static void eightDaysAgo(CompoundTag data) {
        var rows = data.getList("warlords", 10);
        assertEquals(1, rows.size());
        rows.getCompound(0).putLong("fellAt", System.currentTimeMillis() - 8 * 86_400_000L);
    }

    @Test
    void aFallenWarlordStandsAgainOnceItsDaysArePast(@TempDir Path world) {
        write(world.resolve("polis-war-map.json"), KEEP);
        Game game = start(world, "");
        game.runAll("op Dev", "summon minecraft:zombified_piglin 710 65 10", "summon minecraft:zombified_piglin 1200 65 0");
        killNearest(game, 710, 10);
        killNearest(game, 1200, 0); // no stronghold's: not a warlord
        assertTrue(game.run("/polis_atmos warlords return").contains("Warlords returned: 0."), "not before its days");
        game.stop();

        // eight days pass: the save's fall is set back; only the stronghold's boss is remembered
        rewrite(world, "polis_atmos_warlords", MobsTest::eightDaysAgo);

        game = start(world, "");
        game.runAll("op Dev", "tick 200");
        // With no player near, 200 ticks bring nothing back.
        assertEquals(0, bossesAt(game, 710, 10), "nobody near: it waits");
        assertTrue(game.run("/polis_atmos warlords return").contains("Warlords returned: 1."), "but not for the command");
        assertEquals(1, bossesAt(game, 710, 10));
        // A second return finds the boss already standing and returns none.
        assertTrue(game.run("/polis_atmos warlords return").contains("Warlords returned: 0."), "one stands already");

        // it falls again; when its days are past a player near brings it back on the server's own rounds
        killNearest(game, 710, 10);
        game.stop();
        rewrite(world, "polis_atmos_warlords", MobsTest::eightDaysAgo);
        game = start(world, "");
        // The player at 700 65 0 is near the stronghold, so the server's own rounds bring the boss
        // back within 200 ticks without the command.
        game.runAll("tp 700 65 0", "tick 200");
        assertEquals(1, bossesAt(game, 710, 10));
        game.stop();
    }

    private static String held(Game game, int x) {
        var spawner = (SpawnerBlockEntity) game.server().overworld().getBlockEntity(new BlockPos(x, 40, 0));
        // Reads the entity id from the spawner's saved SpawnData; an empty string means no mob was
        // set.
        return spawner.getSpawner().save(new CompoundTag()).getCompound("SpawnData").getCompound("entity").getString("id");
    }

    @Test
    void aSpawnerInANewChunkOfTheHushGetsItsCastAndNoOtherIsTouched(@TempDir Path world) {
        Game game = start(world, "");
        // x=8000 lies past 7511, where Dark's comment starts layer 3; x=100 is on the answered
        // ground.
        game.runAll("place 8000 40 0 minecraft:spawner", "place 100 40 0 minecraft:spawner", "tick 2");
        assertEquals("minecraft:stray", held(game, 8000), "the Hush's cast, of the mobs this install has");
        assertEquals("", held(game, 100), "the answered ground keeps what it had");
        // 8002 is in the same chunk as 8000 (both in chunk x 500, blocks 8000 to 8015), so that
        // chunk is not new.
        game.runAll("place 8002 40 0 minecraft:spawner", "tick 2");
        assertEquals("", held(game, 8002), "a chunk already made is not dealt again");
        game.stop();
    }
}
