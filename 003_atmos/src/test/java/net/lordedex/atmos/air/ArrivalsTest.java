package net.lordedex.atmos.air;

import static net.lordedex.atmos.air.Air.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Arriving past the wall: by pearl or from another dimension it costs a dose; a death sends you to a served bed, else home. */
class ArrivalsTest {

    @Test
    void pearlsAndPortalsCostADoseAndOnlyAServedBedKeepsTheRespawnPastTheWall(@TempDir Path world) {
        Game game = start(world);
        ServerPlayer dev = game.player();
        game.run("pearl " + LAYER_0 + " 64 30");
        assertEquals(10, dose(dev), 0.05, "a pearl into a layer");
        assertEquals(15, dev.getHealth(), 0.01);
        game.runAll("tp 0 64 0 minecraft:the_nether", "/polis_atmos dose set Dev 0", "tp " + LAYER_0 + " 64 30 minecraft:overworld");
        assertEquals(10, dose(dev), 0.05, "a dimension change into a layer");
        game.runAll("pearl 100 64 30", "/polis_atmos dose set Dev 0", "tp 100 64 30 minecraft:the_nether", "tp 100 64 30 minecraft:overworld");
        assertEquals(0, dose(dev), 1e-9, "home costs nothing");

        // a bed in open air past the wall: the death sends you home
        game.runAll("join Bob", "tp 950 64 10", "place 950 63 10 minecraft:stone", "place 950 63 11 minecraft:stone");
        hold(game, "minecraft:red_bed");
        game.runAll("use 950 63 10", "use 950 64 10", "/polis_atmos dose set Dev 60");
        String died = kill(game);
        assertTrue(died.contains("[to Dev] Your bed is past the wall in a room without air, so you woke at the world spawn."), died);
        assertTrue(died.contains("Dev respawned at 0, 64, 0"), died);
        assertEquals(0, dose(dev), 1e-9, "a fresh body, at home");

        // a bed in a served room keeps you: you wake there at the respawn dose
        room(game, LAYER_0, "polis_atmos:filter_pale 4");
        game.run("tp 901.5 65 0.5");
        hold(game, "minecraft:red_bed");
        game.runAll("use 901 64 1", "use 901 65 1", "/polis_atmos dose set Dev 80");
        assertEquals(new BlockPos(901, 65, 2), dev.getRespawnPosition());
        died = kill(game);
        assertTrue(died.contains("Dev respawned at 901, 66, 2"), died);
        assertEquals(35, dose(dev), 1e-9, "the respawn dose past the wall");
        game.tick(20);
        assertEquals(1, reading(dev).state());
        game.stop();
    }

    /** Bob strikes Dev down where he stands. */
    private static String kill(Game game) {
        var dev = game.player();
        game.run("as Bob tp " + dev.getX() + " " + dev.getY() + " " + dev.getZ());
        StringBuilder said = new StringBuilder();
        for (int blow = 0; blow < 20 && !said.toString().contains(" respawned at "); blow++) said.append(game.run("as Bob attack Dev"));
        return said.toString();
    }
}
