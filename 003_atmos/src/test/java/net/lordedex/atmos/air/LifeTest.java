/*
 * Two scenarios follow life in the air. In the first, a respirator is fitted to a cow, refused a
 * second time, and draws filters from the player leading the cow. It is then removed with shears
 * while sneaking, and is dropped again when a refitted cow is killed. In the second, sulphurbloom
 * seeds are planted inside a served room and in open air. The served plant wilts and ignores bone
 * meal, while the foul one ripens as a tier 0 bloom. Small private helpers test block states and
 * count dropped respirators.
 */
package net.lordedex.atmos.air;

import static net.lordedex.atmos.air.Air.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.lordedex.atmos.life.Respirators;
import net.lordedex.atmos.life.SulphurbloomBlock;
import net.lordedex.atmos.registry.AtmosItems;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Life and the air: a respirator fitted to a beast draws its leader's filters; a sulphurbloom wilts in clean air and ripens in foul. */
class LifeTest {

    @Test
    void aRespiratorIsFittedDrawsTheLeadersFiltersAndComesOffWithShears(@TempDir Path world) {
        // The config sets filterMinutes to 0.1 and wildCheckSeconds to 1. These small values let
        // the fourteen seconds ticked later use up some of the leader's filters.
        Game game = start(world, "[masks]", "filterMinutes = 0.1", "[life]", "wildCheckSeconds = 1");
        ServerPlayer dev = game.player();
        game.runAll("tp " + LAYER_0 + " 64 10", "summon minecraft:cow " + (LAYER_0 + 2.5) + " 64 10.5");
        // The cow was summoned at x + 2.5, so it is looked up in block x + 2.
        Animal cow = (Animal) game.standingAt(dev.serverLevel(), new BlockPos(LAYER_0 + 2, 64, 10));
        hold(game, "polis_atmos:beast_respirator");
        // Fitting consumes the respirator in hand and reports on Dev's action bar.
        assertTrue(game.run("interact " + (LAYER_0 + 2) + " 64 10").contains("[bar Dev] Respirator fitted."));
        assertTrue(dev.getMainHandItem().isEmpty(), "used up");
        assertTrue(Respirators.fitted(cow));
        hold(game, "polis_atmos:beast_respirator");
        // A second fitting on the same cow is refused, and the item stays in hand.
        assertTrue(game.run("interact " + (LAYER_0 + 2) + " 64 10").contains("[bar Dev] This animal already wears a respirator."));
        assertEquals(1, dev.getMainHandItem().getCount(), "kept");

        // With the cow leashed to Dev, the filters it breathes through are taken from Dev's
        // inventory.
        cow.setLeashedTo(dev);
        game.run("give polis_atmos:filter_pale 4");
        // 280 ticks is fourteen seconds.
        game.tick(20 * 14);
        assertTrue(dev.getInventory().countItem(AtmosItems.FILTER_PALE.get()) < 4, "the cow breathes through its leader's filters");

        // Shears remove the respirator only while Dev sneaks. Sneaking is released afterwards so
        // the next interaction fits a new one.
        dev.setShiftKeyDown(true);
        hold(game, "minecraft:shears");
        game.run("interact " + (LAYER_0 + 2) + " 64 10");
        assertFalse(Respirators.fitted(cow));
        assertEquals(1, respirators(dev.serverLevel()), "taken off, it drops");
        dev.setShiftKeyDown(false);
        hold(game, "polis_atmos:beast_respirator");
        game.run("interact " + (LAYER_0 + 2) + " 64 10");
        // Twenty blows kill the cow, and the count of two respirators is the one shorn off plus
        // the one dropped on death.
        for (int blow = 0; blow < 20; blow++) game.run("attack " + (LAYER_0 + 2) + " 64 10");
        assertEquals(2, respirators(dev.serverLevel()), "a fitted beast drops its respirator when it dies");
        game.stop();
    }

    @Test
    void aSulphurbloomWiltsInCleanAirAndRipensInFoul(@TempDir Path world) {
        Game game = start(world);
        ServerLevel level = game.player().serverLevel();
        room(game, LAYER_0, "polis_atmos:filter_pale 4");
        // The farmland at 901 64 3 lies inside the served room and the one at 910 64 3 lies
        // outside it.
        game.runAll("place 901 64 3 minecraft:farmland", "place 910 64 3 minecraft:farmland", "tp 910.5 65 1.5");
        hold(game, "polis_atmos:sulphurbloom_seeds 2");
        // Using the seeds on each farmland plants a bloom one block up, at y 65.
        game.runAll("use 901 64 3", "use 910 64 3");
        BlockPos served = new BlockPos(901, 65, 3), foul = new BlockPos(910, 65, 3);
        // Wilting waits for a random tick, so ticks run in steps of 100, up to 30000, stopping as
        // soon as the served bloom has wilted.
        for (int ticks = 0; ticks < 30_000 && !wilted(level.getBlockState(served)); ticks += 100) game.tick(100);
        assertTrue(wilted(level.getBlockState(served)), "served air wilts it at its next random tick");
        hold(game, "minecraft:bone_meal 4");
        assertTrue(game.run("use 901 65 3").contains("nothing happens"), "bone meal does not take in clean air");
        assertEquals(0, level.getBlockState(served).getValue(SulphurbloomBlock.AGE));
        // Three uses of bone meal on the foul bloom bring it to AGE 3, which ripe checks.
        game.runAll("use 910 65 3", "use 910 65 3", "use 910 65 3");
        assertTrue(ripe(level.getBlockState(foul)), "foul air lets it ripen");
        assertFalse(wilted(level.getBlockState(foul)));
        assertEquals(0, level.getBlockState(foul).getValue(SulphurbloomBlock.TIER), "a pale bloom in the first layer");
        game.stop();
    }

    /**
     * The block is checked first, so a state of another block gives false instead of throwing on a
     * missing property.
     */
    private static boolean wilted(BlockState state) {
        return state.getBlock() instanceof SulphurbloomBlock && state.getValue(SulphurbloomBlock.WILTED);
    }

    private static boolean ripe(BlockState state) {
        return state.getBlock() instanceof SulphurbloomBlock && state.getValue(SulphurbloomBlock.AGE) == 3;
    }

    /**
     * Counts the beast respirators lying as item entities anywhere in the level, skipping removed
     * ones.
     */
    private static int respirators(ServerLevel level) {
        int found = 0;
        for (var entity : level.getAllEntities()) {
            if (entity instanceof ItemEntity item && !item.isRemoved() && item.getItem().is(AtmosItems.BEAST_RESPIRATOR.get())) found++;
        }
        return found;
    }
}
