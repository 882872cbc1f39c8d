package net.lordedex.atmos;

import static net.lordedex.atmos.Dark.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import net.lordedex.atmos.post.Cargo;
import net.minecraft.client.main.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.horse.Donkey;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cargo through the start: what a rider carries, weighed by Encumbered, slows the mount under them, or them in a boat. */
class CargoTest {

    @Test
    void aLoadedRiderSlowsTheirMountAndALoadedBoatmanHimself(@TempDir Path world) {
        Game game = start(world, "");
        ServerPlayer dev = game.player();
        game.runAll("give minecraft:stone 64", "give minecraft:stone 36", "summon minecraft:donkey 2 65 2", "ride minecraft:donkey", "tick 20");
        Donkey donkey = game.server().overworld().getEntitiesOfClass(Donkey.class, new AABB(-8, 0, -8, 8, 200, 8)).get(0);
        assertEquals(0.6, Cargo.shareOf(donkey), 1e-9, "25 kg on it: past Encumbered's first step");
        game.runAll("give minecraft:stone 64", "give minecraft:stone 36", "tick 20");
        assertEquals(0.3, Cargo.shareOf(donkey), 1e-9, "50 kg: past the second");
        game.runAll("dismount", "tick 20");
        assertEquals(1.0, Cargo.shareOf(donkey), 1e-9, "unloaded, it keeps its speed");

        game.runAll("summon minecraft:boat 4 65 4", "ride minecraft:boat", "tick 20");
        assertEquals(0.3, Cargo.shareOf(dev), 1e-9, "a boat's driver carries his own load");
        game.run("dismount");
        assertEquals(1.0, Cargo.shareOf(dev), 1e-9, "off the boat at once");
        game.stop();
    }
}
