package net.lordedex.atmos;

import static net.lordedex.atmos.Dark.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.lordedex.atmos.registry.AtmosEffects;
import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Life through the start: monsters by day in the dim Ash, crops and bone meal only in clean air, animals in foul air. */
class LifeTest {

    @Test
    void monstersSpawnByDayWhereTheAshIsDimButNotNearerOrWhereItIsBright(@TempDir Path world) {
        Game game = start(world, "");
        // a roof over each spot, a torch eight blocks off (light 6) or four (light 10)
        for (String line : new String[] {"place 4000 70 0 minecraft:stone", "place 4000 64 0 minecraft:stone", "place 4008 65 0 minecraft:torch",
                "place 4000 70 20 minecraft:stone", "place 4000 64 20 minecraft:stone", "place 4004 65 20 minecraft:torch",
                "place 600 70 0 minecraft:stone", "place 600 64 0 minecraft:stone", "place 608 65 0 minecraft:torch"}) game.run(line);
        assertTrue(game.run("spawn minecraft:zombified_piglin 4000 65 0").contains("a minecraft:zombified_piglin spawned"), "dim, in the Ash");
        assertTrue(game.run("spawn minecraft:zombified_piglin 4000 65 20").contains("no minecraft:zombified_piglin spawns"), "too bright");
        assertTrue(game.run("spawn minecraft:zombified_piglin 600 65 0").contains("no minecraft:zombified_piglin spawns"), "before the Ash");
        game.stop();
    }

    private static int age(Game game, int x, int y, int z) {
        var state = game.server().overworld().getBlockState(new BlockPos(x, y, z));
        return ((CropBlock) state.getBlock()).getAge(state);
    }

    private static void ticks(Game game, int x, int y, int z) {
        for (int i = 0; i < 60; i++) game.run("randomtick " + x + " " + y + " " + z);
    }

    @Test
    void cropsAndBoneMealWorkOnlyInCleanAirAndTheSulphurbloomOnlyInFoul(@TempDir Path world) {
        Game game = start(world, "");
        game.runAll("place 10 64 0 minecraft:farmland", "place 10 65 0 minecraft:wheat", "place 620 64 0 minecraft:farmland",
                "place 620 65 0 minecraft:wheat", "tp 602 65 2");
        servedRoom(game, 600, 64, 0, 6, 5, Blocks.STONE, 0);
        game.runAll("place 603 65 3 minecraft:farmland", "place 603 66 3 minecraft:wheat", "tick 40");
        ticks(game, 10, 65, 0);
        ticks(game, 620, 65, 0);
        ticks(game, 603, 66, 3);
        assertTrue(age(game, 10, 65, 0) > 0, "at home");
        assertEquals(0, age(game, 620, 65, 0), "in the dark zone's open air");
        assertTrue(age(game, 603, 66, 3) > 0, "in a served room");

        game.runAll("give minecraft:bone_meal 2", "use 620 65 0");
        assertEquals(0, age(game, 620, 65, 0), "bone meal is refused in foul air");
        game.runAll("place 604 66 3 minecraft:wheat", "place 604 65 3 minecraft:farmland", "use 604 66 3");
        assertTrue(age(game, 604, 66, 3) >= 2, "and works in a served room");

        // the sulphurbloom is the other way about: it wilts in clean air and ripens in foul, to its layer's tier
        game.runAll("place 4000 64 0 minecraft:farmland", "place 4000 65 0 polis_atmos:sulphurbloom", "place 12 64 0 minecraft:farmland",
                "place 12 65 0 polis_atmos:sulphurbloom");
        ticks(game, 4000, 65, 0);
        ticks(game, 12, 65, 0);
        assertTrue(game.run("randomtick 4000 65 0").contains("age=3,tier=1,wilted=false"), "ripe, of the Ash's tier");
        assertTrue(game.run("randomtick 12 65 0").contains("age=0,tier=0,wilted=true"), "wilted at home");
        game.stop();
    }

    private static boolean sulphured(Game game, int x, int z) {
        return game.server().overworld().getEntitiesOfClass(Cow.class, new AABB(x - 2, 60, z - 2, x + 2, 70, z + 2)).stream()
                .anyMatch(cow -> cow.hasEffect(AtmosEffects.LAYER));
    }

    @Test
    void animalsBreedOnlyInCleanAirAndSufferFoulAirUnlessAFedRespiratorSparesThem(@TempDir Path world) {
        // the configured sulphur effect: the mod's own layer marker, for want of Scorched Guns
        Game game = start(world, "[sulphurEffect]\nid = \"polis_atmos:layer\"\n");
        game.runAll("summon minecraft:cow 20 65 0", "summon minecraft:cow 21 65 0", "summon minecraft:cow 620 65 0", "summon minecraft:cow 621 65 0");
        assertTrue(game.run("breed 20 65 0").contains("a young minecraft:cow is born"));
        assertTrue(game.run("breed 620 65 0").contains("no young is born"), "in foul air");
        game.run("tick 120");
        assertTrue(sulphured(game, 620, 0) && !sulphured(game, 20, 0));

        // a respirator fitted, its filters drawn from whoever leads the cow
        game.runAll("summon minecraft:cow 640 65 0", "tp 641 65 0", "give polis_atmos:beast_respirator", "interact minecraft:cow",
                "give polis_atmos:filter_pale 4", "leash minecraft:cow", "tick 120");
        assertTrue(Dark.told(game.player()).contains("Respirator fitted"), Dark.told(game.player()));
        assertFalse(sulphured(game, 640, 0), "spared while a filter lasts");
        game.stop();
    }
}
