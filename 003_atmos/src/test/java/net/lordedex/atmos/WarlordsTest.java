package net.lordedex.atmos;

import static net.lordedex.atmos.Dark.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Game;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Warlords through the start: a stronghold's boss that fell stands again at its place once its days are past. */
class WarlordsTest {
    private static final String KEEP = "{\"strongholds\":[{\"n\":1,\"id\":\"polis:keep\",\"layer\":0,\"sector\":0,\"x\":700,\"z\":0,"
            + "\"bosses\":[\"minecraft:zombified_piglin\"]}]}";

    private static void killNearest(Game game, int x, int z) {
        game.run("tp " + x + " 65 " + z);
        for (int i = 0; i < 5; i++) game.run("attack minecraft:zombified_piglin");
    }

    private static int bossesAt(Game game, int x, int z) {
        return game.server().overworld().getEntitiesOfClass(ZombifiedPiglin.class, new AABB(x - 8, 0, z - 8, x + 8, 200, z + 8)).size();
    }

    @Test
    void aFallenWarlordStandsAgainOnceItsDaysArePast(@TempDir Path world) throws Exception {
        write(world.resolve("polis-war-map.json"), KEEP);
        Game game = start(world, "");
        game.runAll("op Dev", "summon minecraft:zombified_piglin 710 65 10", "summon minecraft:zombified_piglin 1200 65 0");
        killNearest(game, 710, 10);
        killNearest(game, 1200, 0); // no stronghold's: not a warlord
        assertTrue(game.run("/polis_atmos warlords return").contains("0 warlords returned."), "not before its days");
        game.stop();

        // eight days pass: the save's falls are set back
        Path saved = world.resolve("data/polis_atmos_warlords.dat");
        CompoundTag root;
        try (var in = new DataInputStream(Files.newInputStream(saved))) {
            root = NbtIo.read(in);
        }
        var rows = root.getCompound("data").getList("warlords", 10);
        assertEquals(1, rows.size(), "only the stronghold's boss is remembered");
        rows.getCompound(0).putLong("fellAt", System.currentTimeMillis() - 8 * 86_400_000L);
        try (var out = new DataOutputStream(Files.newOutputStream(saved))) {
            NbtIo.write(root, out);
        }

        game = start(world, "");
        game.runAll("op Dev", "tick 200");
        assertEquals(0, bossesAt(game, 710, 10), "nobody near: it waits");
        assertTrue(game.run("/polis_atmos warlords return").contains("1 warlords returned."));
        assertEquals(1, bossesAt(game, 710, 10));
        assertTrue(game.run("/polis_atmos warlords return").contains("0 warlords returned."), "one stands already");

        // it falls again; when its days are past a player near brings it back on the server's own rounds
        killNearest(game, 710, 10);
        game.stop();
        try (var in = new DataInputStream(Files.newInputStream(saved))) {
            root = NbtIo.read(in);
        }
        root.getCompound("data").getList("warlords", 10).getCompound(0).putLong("fellAt", System.currentTimeMillis() - 8 * 86_400_000L);
        try (var out = new DataOutputStream(Files.newOutputStream(saved))) {
            NbtIo.write(root, out);
        }
        game = start(world, "");
        game.runAll("tp 700 65 0", "tick 200");
        assertEquals(1, bossesAt(game, 710, 10));
        game.stop();
    }
}
