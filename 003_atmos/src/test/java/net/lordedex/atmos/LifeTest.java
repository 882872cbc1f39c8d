/*
 * Drives a dark-zone world through Game commands to check living things: monster spawns by day
 * depend on distance past the wall and on light; crops grow and take bone meal at home or in a
 * served room but not in the open dark zone; the sulphurbloom does the reverse. Cows breed only in
 * clean air and take the configured effect in foul air unless a fed respirator spares them, and
 * carried loads slow a mount or a boat's driver. Each test starts its own world in a temporary
 * directory and stops the game at its end.
 */
package net.lordedex.atmos;

import static net.lordedex.atmos.Dark.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import net.lordedex.atmos.post.Cargo;
import net.lordedex.atmos.registry.AtmosEffects;
import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.horse.Donkey;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Life through the start: monsters by day in the dim Ash, crops only in clean air, animals in foul air and under loads. */
class LifeTest {

    @Test
    void monstersSpawnByDayWhereTheAshIsDimButNotNearerOrWhereItIsBright(@TempDir Path world) {
        Game game = start(world, "");
        // a roof over each spot, a torch eight blocks off (light 6) or four (light 10)
        for (int[] at : new int[][] {{4000, 0, 8}, {4000, 20, 4}, {600, 0, 8}}) {
            // Each spot gets stone at y=70 as a roof and stone at y=64 as a floor, with a torch
            // at[2] blocks east at y=65.
            game.runAll("place " + at[0] + " 70 " + at[1] + " minecraft:stone", "place " + at[0] + " 64 " + at[1] + " minecraft:stone",
                    "place " + (at[0] + at[2]) + " 65 " + at[1] + " minecraft:torch");
        }
        // The spawn command's reply holds " spawned" on success and "no " when refused.
        assertTrue(game.run("spawn minecraft:zombified_piglin 4000 65 0").contains(" spawned"), "dim, in the Ash");
        assertTrue(game.run("spawn minecraft:zombified_piglin 4000 65 20").contains("no "), "too bright");
        assertTrue(game.run("spawn minecraft:zombified_piglin 600 65 0").contains("no "), "before the Ash");
        game.stop();
    }

    /**
     * The cast fails unless the block at the spot is a crop.
     */
    private static int age(Game game, int x, int y, int z) {
        var state = game.server().overworld().getBlockState(new BlockPos(x, y, z));
        return ((CropBlock) state.getBlock()).getAge(state);
    }

    /**
     * Sixty forced random ticks give growth many chances, so a crop still at age 0 afterwards is
     * read as refused.
     */
    private static void ticks(Game game, int x, int y, int z) {
        for (int i = 0; i < 60; i++) game.run("randomtick " + x + " " + y + " " + z);
    }

    @Test
    void cropsAndBoneMealWorkOnlyInCleanAirAndTheSulphurbloomOnlyInFoul(@TempDir Path world) {
        Game game = start(world, "");
        game.runAll("place 10 64 0 minecraft:farmland", "place 10 65 0 minecraft:wheat", "place 620 64 0 minecraft:farmland",
                "place 620 65 0 minecraft:wheat", "tp 602 65 2");
        // A 6 by 6 by 5 stone box spanning 600 to 605, 64 to 68 and 0 to 5, with a pale-filter
        // scrubber at 601 65 1; the player stands inside at 602 65 2.
        servedRoom(game, 600, 64, 0, 6, 5, Blocks.STONE, 0);
        // The wheat sits on farmland at y=65 inside the box's floor, and 40 ticks let the room
        // fill before any growth.
        game.runAll("place 603 65 3 minecraft:farmland", "place 603 66 3 minecraft:wheat", "tick 40");
        for (int[] at : new int[][] {{10, 65, 0}, {620, 65, 0}, {603, 66, 3}}) ticks(game, at[0], at[1], at[2]);
        assertTrue(age(game, 10, 65, 0) > 0, "at home");
        // x=620 is past the answered ground's end at 511 but outside the room.
        assertEquals(0, age(game, 620, 65, 0), "in the dark zone's open air");
        assertTrue(age(game, 603, 66, 3) > 0, "in a served room");

        // Two bone meals are given: one is spent on the wheat at 620, the other on the wheat at
        // 604.
        game.runAll("give minecraft:bone_meal 2", "use 620 65 0");
        assertEquals(0, age(game, 620, 65, 0), "bone meal is refused in foul air");
        game.runAll("place 604 66 3 minecraft:wheat", "place 604 65 3 minecraft:farmland", "use 604 66 3");
        // One bone meal must move the wheat at least two stages.
        assertTrue(age(game, 604, 66, 3) >= 2, "and works in a served room");

        // the sulphurbloom is the other way about: it wilts in clean air and ripens in foul, to its layer's tier
        game.runAll("place 4000 64 0 minecraft:farmland", "place 4000 65 0 polis_atmos:sulphurbloom", "place 12 64 0 minecraft:farmland",
                "place 12 65 0 polis_atmos:sulphurbloom");
        // Sixty random ticks each; the one after, in the assertions below, also prints the block's
        // state.
        for (int x : new int[] {4000, 12}) ticks(game, x, 65, 0);
        assertTrue(game.run("randomtick 4000 65 0").contains("age=3,tier=1,wilted=false"), "ripe, of the Ash's tier");
        assertTrue(game.run("randomtick 12 65 0").contains("age=0,tier=0,wilted=true"), "wilted at home");
        assertTrue(game.run("break 4000 65 0").contains("1 polis_atmos:sulphurbloom_yellow dropped"), "its harvest, of its tier");
        game.stop();
    }

    private static boolean sulphured(Game game, int x, int z) {
        // True when any cow within 2 blocks across and between y=60 and 70 bears LAYER, which this
        // test's config names as the sulphur effect.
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
        // 120 ticks are enough for the effect to reach the cows at 620 but not those at 20.
        assertTrue(sulphured(game, 620, 0) && !sulphured(game, 20, 0));

        // a respirator fitted, its filters drawn from whoever leads the cow
        game.runAll("summon minecraft:cow 640 65 0", "tp 641 65 0", "give polis_atmos:beast_respirator", "interact minecraft:cow",
                "give polis_atmos:filter_pale 4", "leash minecraft:cow", "tick 120");
        assertTrue(told(game.player()).contains("Respirator fitted"));
        assertFalse(sulphured(game, 640, 0), "spared while a filter lasts");
        game.stop();
    }

    @Test
    void aLoadedRiderSlowsTheirMountAndALoadedBoatmanHimself(@TempDir Path world) {
        Game game = start(world, "");
        ServerPlayer dev = game.player();
        // 100 stone in two stacks, which the assertion message puts at 25 kg, before mounting the
        // donkey.
        game.runAll("give minecraft:stone 64", "give minecraft:stone 36", "summon minecraft:donkey 2 65 2", "ride minecraft:donkey", "tick 20");
        // The donkey is found in a box around where it was summoned; get(0) takes the only one.
        Donkey donkey = game.server().overworld().getEntitiesOfClass(Donkey.class, new AABB(-8, 0, -8, 8, 200, 8)).get(0);
        assertEquals(0.6, Cargo.shareOf(donkey), 1e-9, "25 kg on it: past Encumbered's first step");
        game.runAll("give minecraft:stone 64", "give minecraft:stone 36", "tick 20");
        assertEquals(0.3, Cargo.shareOf(donkey), 1e-9, "50 kg: past the second");
        game.runAll("dismount", "tick 20");
        // After dismounting, the donkey's share returns to 1.0 though the player still holds 200
        // stone.
        assertEquals(1.0, Cargo.shareOf(donkey), 1e-9, "unloaded, it keeps its speed");

        game.runAll("summon minecraft:boat 4 65 4", "ride minecraft:boat", "tick 20");
        // In a boat the share falls on the driver: the same 50 kg gives 0.3, as it did on the
        // donkey.
        assertEquals(0.3, Cargo.shareOf(dev), 1e-9, "a boat's driver carries his own load");
        game.run("dismount");
        assertEquals(1.0, Cargo.shareOf(dev), 1e-9, "off the boat at once");
        game.stop();
    }
}
