package net.lordedex.atmos;

import static net.lordedex.atmos.Dark.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import com.mojang.blaze3d.systems.RenderSystem;

import net.lordedex.api.PolisApi;
import net.lordedex.atmos.oil.Wells;
import net.lordedex.atmos.registry.AtmosBlocks;
import net.lordedex.atmos.weather.FrontRule;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Weather through the start: the week's fronts from the world seed, a front's dose factor, its fog and ash, its cracks. */
class WeatherTest {
    /** Fronts in plenty, a day to a layer, as wide as a layer, each unrated pane cracking at the most. */
    private static final String FRONTS = "[weather]\nleastAWeek = 14\nmostAWeek = 14\nhoursPerLayer = 24.0\nwidthShare = 1.0\ncrackPerHour = 1.0\n";
    private static final FrontRule.Shape SHAPE = new FrontRule.Shape(14, 14, 2, 24.0, 1.0);

    @Test
    void aFrontInTheAshRaisesTheDoseFogsTheViewDropsAshAndCracksAServedRoomsGlass(@TempDir Path world) {
        // a seed whose fronts put one in the thick of the Ash now, well inside its life
        long now = System.currentTimeMillis();
        long seed = 0;
        double middle = 0;
        for (long s = 1; seed == 0; s++) {
            for (FrontRule.Front front : FrontRule.between(s, Wells.weekStart(now), now, now + 1, 7, SHAPE)) {
                double at = front.middle(SHAPE, now);
                if (now - front.start() > 1_800_000L && front.end(SHAPE) - now > 1_800_000L && at > 2.2 && at < 2.9) {
                    seed = s;
                    middle = at;
                }
            }
        }
        Game game = start(world, FRONTS, "--seed", Long.toString(seed));
        String week = game.run("/polis_atmos weather");
        assertTrue(week.contains("Fronts in the coming week") && week.contains("born in the"));
        var zone = PolisApi.server();
        int x = 511 + (int) Math.round(zone.layerStart(2) + (middle - 2) * (zone.layerStart(3) - zone.layerStart(2)));

        game.runAll("op Dev", "tp " + (x + 7) + " 65 24", "tick 40");
        assertTrue(game.run("/polis_atmos probe dose Dev").contains(" 3.000"), "the thick of a front triples the dose");
        Minecraft.getInstance().shot();
        assertEquals(32f, RenderSystem.getShaderFogEnd(), "the front's fog closes in");
        float[] ash = RenderSystem.getShaderFogColor();
        assertTrue(ash[0] > 0.25f && ash[2] < 0.33f, "the fog leans to ash");
        var level = Minecraft.getInstance().level;
        assertTrue(level.particles("minecraft:ash") + level.particles("minecraft:white_ash") > 100, "ash falls");

        // a served room of glass in the front: a pass of the fronts a minute cracks its unrated panes
        servedRoom(game, x, 64, 0, 14, 6, Blocks.GLASS, 0);
        game.run("tick 2400");
        int cracked = 0;
        for (BlockPos at : BlockPos.betweenClosed(new BlockPos(x, 64, 0), new BlockPos(x + 13, 69, 13))) {
            if (game.server().overworld().getBlockState(at).is(AtmosBlocks.CRACKED_GLASS.get())) cracked++;
        }
        assertTrue(cracked > 0 && cracked <= 8, "at most four a room a pass: " + cracked);
        assertTrue(game.run("/polis_atmos seal " + (x + 1) + " 65 1").contains("Served: false"), "the cracks let the air out");

        game.runAll("tp 0 65 0", "tick 40");
        assertTrue(game.run("/polis_atmos probe dose Dev").contains(" 1.000"), "no front over the answered ground");
        game.stop();
    }

    @Test
    void underAShaderPackTheAshIsVeiledSkywards(@TempDir Path world) {
        Game game = start(world, "");
        game.runAll("tp 4000 65 0", "tick 40"); // the Ash's own tint, a fifth
        int bare = Minecraft.getInstance().shot().getRGB(5, 5) & 0xFF;
        write(world.resolve("config/iris.properties"), "enableShaders=true\nshaderPack=Photon\n");
        int veiled = Minecraft.getInstance().shot().getRGB(5, 5) & 0xFF;
        assertTrue(veiled > bare + 20, "the sky's blue over the top of the view: " + bare + " to " + veiled);
        game.stop();
    }
}
