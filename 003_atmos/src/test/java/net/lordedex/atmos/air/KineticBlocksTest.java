/*
 * Exercises blocks driven by a creative motor. A lung pump, a cot and a depot board are set in a
 * sealed room. Dev sleeps on the cot while his dose falls faster while Bob works the pump than
 * while Dev works it himself. A grow lamp is lit only while its motor stands and is found by
 * GrowLamps.nearest. A barometer answers differently at home and far out. The shared goggles
 * helper reads any block entity with goggle information; the board and barometer checks use it to
 * match text.
 */
package net.lordedex.atmos.air;

import static net.lordedex.atmos.air.Air.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.atmos.create.GrowLampBlock;
import net.lordedex.atmos.life.GrowLamps;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Create blocks of the air: the depot board reads its room, a lung pump worked by another speeds a sleeper on a cot, a grow lamp lights while it turns, a barometer reads the fronts. */
class KineticBlocksTest {

    @Test
    void aPumpWorkedByAnotherSpeedsTheSleeperOnACotAndTheBoardReadsTheRoom(@TempDir Path world) {
        Game game = start(world);
        ServerPlayer dev = game.player();
        room(game, LAYER_0, "polis_atmos:filter_pale 4");
        // The motor is placed at 902 64 1, and the pump is later set on top of it by using that
        // block. This puts the pump at 902 65 1.
        game.runAll("place 902 64 1 create:creative_motor", "tp 901.5 65 0.5");
        hold(game, "polis_atmos:lung_pump");
        game.run("use 902 64 1");
        hold(game, "polis_atmos:cot");
        game.run("use 901 64 1");
        hold(game, "polis_atmos:depot_board");
        game.run("use 903 64 1");
        // Bob stands in the room, and 41 ticks pass before the board is read.
        game.runAll("join Bob", "as Bob tp 903.5 65 3.5", "tick 41");
        String board = goggles(game, new BlockPos(903, 65, 1));
        // Hours and minutes of air vary, so only their digits are matched. The power and scrubber
        // figures are fixed.
        assertTrue(board.matches("(?s).*Depot Board.*Air for \\d+ h \\d+ min.*Power: 128 of 262144 su.*Scrubber: <1%.*"), board);

        // Using the cot at 901 65 1 puts Dev to sleep even by day; the dose is then set to 80.
        game.runAll("use 901 65 1", "/polis_atmos dose set Dev 80");
        assertTrue(dev.isSleeping(), "a cot takes you by day");
        long day = dev.level().getDayTime();
        // 120 rounds of ten ticks make 1200 ticks, one minute, with Bob working the pump each
        // round.
        for (int i = 0; i < 120; i++) game.runAll("as Bob use 902 65 1", "tick 10");
        assertTrue(dev.isSleeping());
        // The dose falls from 80 to 40: forty in one minute.
        assertEquals(40, dose(dev), 0.5, "four times ten a minute");
        // Sixty rounds of ten ticks make half a minute with Dev working the pump himself. The dose
        // falls from 40 to 35, only the plain ten a minute.
        for (int i = 0; i < 60; i++) game.runAll("use 902 65 1", "tick 10");
        assertEquals(35, dose(dev), 0.5, "no help from a pump you work yourself: ten a minute for half a minute");

        // Once Bob leaves, every player left is asleep; Dev wakes within the next 101 ticks.
        game.runAll("leave Bob", "tick 101");
        assertFalse(dev.isSleeping(), "everyone slept");
        // The expected day time adds only the 1200, 600 and 101 ticks that ran, so sleeping did
        // not jump the clock forward.
        assertEquals(day + 60 * 20 + 30 * 20 + 101, dev.level().getDayTime(), 1, "a day's sleep does not skip the day");
        game.stop();
    }

    @Test
    void aGrowLampLightsWhileItTurnsAndABarometerReadsTheFronts(@TempDir Path world) {
        Game game = start(world);
        ServerLevel level = game.player().serverLevel();
        // The motor is placed at 20 64 0, and the lamp is set on it at 20 65 0.
        game.runAll("tp 20.5 64 -1.5", "place 20 64 0 create:creative_motor");
        hold(game, "polis_atmos:grow_lamp");
        game.runAll("use 20 64 0", "tick 2");
        BlockPos lamp = new BlockPos(20, 65, 0);
        assertTrue(level.getBlockState(lamp).getValue(GrowLampBlock.LIT));
        assertEquals(15, level.getBlockState(lamp).getLightEmission());
        // For a point two blocks east of the lamp, searched within 8, GrowLamps.nearest returns 2.
        assertEquals(2, GrowLamps.nearest(level, lamp.offset(2, 0, 0), 8), "known to the crops near");
        // Breaking the motor stops the lamp. Afterwards it is unlit and nearest returns NONE.
        game.runAll("break 20 64 0", "tick 2");
        assertFalse(level.getBlockState(lamp).getValue(GrowLampBlock.LIT), "still once the motor is gone");
        assertEquals(GrowLamps.NONE, GrowLamps.nearest(level, lamp.offset(2, 0, 0), 8));

        hold(game, "polis_atmos:barometer");
        // Stone is placed first so the barometer can be set on it at 22 65 0.
        game.runAll("place 22 64 0 minecraft:stone", "use 22 64 0", "tick 21");
        String home = goggles(game, new BlockPos(22, 65, 0));
        assertTrue(home.contains("Fronts do not reach this side of the wall"), home);
        hold(game, "polis_atmos:barometer");
        game.runAll("tp 2000.5 64 -1.5", "place 2000 64 0 minecraft:stone", "use 2000 64 0", "tick 21");
        String deep = goggles(game, new BlockPos(2000, 65, 0));
        // Out at x 2000 the answer depends on where the fronts are, so any of the three messages
        // is accepted.
        assertTrue(deep.matches("(?s).*(No front within \\d+ min|A front arrives in \\d+ min|A front is overhead).*"), deep);
        game.stop();
    }

    /** What goggles show over a block, the folded lines joined again. */
    static String goggles(Game game, BlockPos pos) {
        // Any block entity with goggle information can be read here; the cast throws for one
        // without it. Each line is trimmed and joined with a space, so text folded over lines
        // matches as one sentence.
        var lines = new ArrayList<Component>();
        ((IHaveGoggleInformation) game.player().serverLevel().getBlockEntity(pos)).addToGoggleTooltip(lines, false);
        StringBuilder shown = new StringBuilder();
        for (Component line : lines) shown.append(line.getString().trim()).append(' ');
        return shown.toString();
    }
}
