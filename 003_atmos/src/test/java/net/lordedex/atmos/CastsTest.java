package net.lordedex.atmos;

import static net.lordedex.atmos.Dark.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Casts through the start: a spawner in a newly made chunk past the wall is given its layer's cast, once. */
class CastsTest {

    private static String held(Game game, int x) {
        var spawner = (SpawnerBlockEntity) game.server().overworld().getBlockEntity(new BlockPos(x, 40, 0));
        return spawner.getSpawner().save(new CompoundTag()).getCompound("SpawnData").getCompound("entity").getString("id");
    }

    @Test
    void aSpawnerInANewChunkOfTheHushGetsItsCastAndNoOtherIsTouched(@TempDir Path world) {
        Game game = start(world, "");
        game.runAll("place 8000 40 0 minecraft:spawner", "place 100 40 0 minecraft:spawner", "tick 2");
        assertEquals("minecraft:stray", held(game, 8000), "the Hush's cast, of the mobs this install has");
        assertEquals("", held(game, 100), "the answered ground keeps what it had");
        game.runAll("place 8002 40 0 minecraft:spawner", "tick 2");
        assertEquals("", held(game, 8002), "a chunk already made is not dealt again");
        game.stop();
    }
}
