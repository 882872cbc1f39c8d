/*
 * Builds Heat from a JSON template in which only amplitude and belt_edge vary, then asserts heat
 * at chosen depths and checks the two bounds, mayReach and mayBeWarm, against sampled grids. With
 * amplitude 0 the lines run straight, so the values asserted at z 77 hold for any z.
 */
package net.lordedex.ground;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import net.minecraft.world.level.levelgen.RandomState;
import net.lordedex.ground.war.Front;
import net.lordedex.ground.war.Heat;

// base 1000; depth 10 and 500 hold straight lines (amplitude 0) unless a test bends them
class HeatTest {

    /**
     * The two %s slots take amplitude and belt_edge, in that order.
     */
    private static final String CONFIG = """
            {"front": {"base": 1000, "lines": [10, 500], "noise": "minecraft:ridge", "amplitude": %s, "wavelength": 64},
             "front_full": 10, "front_gone": 50, "belts": [{"low": 100, "high": 300}], "belt_edge": %s,
             "heart_from": 800, "heart_edge": 100, "lookback": 20, "walls": [250], "wall_band": 5}""";

    /**
     * The raw DataResult is returned so that a test can read the refusal message.
     */
    private static DataResult<HeatConfig> read(double amplitude, double beltEdge) {
        return HeatConfig.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(CONFIG.formatted(amplitude, beltEdge)));
    }

    private static Heat straight() {
        return read(0, 50).getOrThrow().wired(RandomState.create(1)).heat();
    }

    private static double at(Heat heat, double depth) {
        return heat.at(1000 + depth, 77);
    }

    @Test
    void beltsRampInOverTheirEdge() {
        Heat heat = straight();
        // Belt 100 to 300 with edge 50: depth 125 is halfway up the 100 to 150 ramp, giving 0.5,
        // and depth 290 is 10 into the last 50, giving 0.2.
        assertEquals(0.5, at(heat, 125), 1e-9);
        assertEquals(0.2, at(heat, 290), 1e-9);
        assertEquals(1.0, at(heat, 200), 1e-9);
        assertEquals(0.0, at(heat, 350), 1e-9);
    }

    @Test
    void theHeartRampsUpAndStaysFull() {
        Heat heat = straight();
        assertEquals(0.0, at(heat, 790), 1e-9);
        // The heart ramps from 800 to 900, so 850 gives 0.5 and every depth beyond stays at 1.
        assertEquals(0.5, at(heat, 850), 1e-9);
        assertEquals(1.0, at(heat, 5000), 1e-9);
    }

    @Test
    void wallsAndLookbackAreCold() {
        Heat heat = straight();
        // Depth 252 falls in the wall at 250 with band 5; 256 lies just outside it, on the belt's
        // falling edge, at (300 - 256) / 50 = 0.88.
        assertEquals(0.0, at(heat, 252), 1e-9);
        assertEquals(0.88, at(heat, 256), 1e-9);
        assertEquals(0.0, at(heat, 10), 1e-9);
        // At depth 25, 15 blocks past the line at 10, the asserted 0.875 fits a linear fall from 1
        // at 10 blocks out to 0 at 50: (50 - 15) / 40.
        assertEquals(0.875, at(heat, 25), 1e-9);
    }

    @Test
    void frontsWarmTheirNeighbourhood() {
        Heat heat = straight();
        assertEquals(1.0, at(heat, 495), 1e-9);
        assertEquals(0.5, at(heat, 530), 1e-9);
        // By the same fall, 530 and 460 lie 30 and 40 from the line at 500, giving 0.5 and 0.25,
        // while 560 lies 60 away, giving 0.
        assertEquals(0.25, at(heat, 460), 1e-9);
        assertEquals(0.0, at(heat, 560), 1e-9);
    }

    @Test
    void bandsThatBreakTheRulesAreRefusedWithTheReason() {
        // A belt edge of 150 is wider than half of the 200-block belt, so the config is refused.
        String message = read(0, 150).error().orElseThrow().message();
        assertTrue(message.contains("a belt has to be wider than both its edges"), message);
    }

    @Test
    void mayReachNeverMissesALineWithinTheLimit() {
        // The config's front() yields the FrontLines, and its front() yields the Front.
        Front bent = read(60, 50).getOrThrow().wired(RandomState.create(42)).front().front();
        Front wild = new Front(List.of(10.0, 300.0), 60, 8, (x, z) -> Math.sin(z / 40)); // bends the full amplitude
        // A straight line at 1500 would lie at distance 0 from both points.
        assertTrue(bent.distance(1500, 0, 50) > 0 || bent.distance(1500, 400, 50) > 0, "the noise bends the lines");

        int near = 0;
        for (Front front : List.of(bent, wild)) {
            // Windows 16 wide stepped by 13 overlap, so no x is left between them; near above 1000
            // shows that enough samples were actually close to a line.
            for (double from = -200; from < 1800; from += 13) {
                boolean reach = false;
                for (int k = 0; k < front.lines(); k++) reach |= front.mayReach(k, from, from + 15, 50, 50);
                for (double x = from; x <= from + 15; x += 5) {
                    for (double z = -600; z <= 600; z += 20) {
                        if (front.distance(x, z, 50) >= 50) continue;
                        near++;
                        assertTrue(reach, "a line within 50 of " + x + ", " + z + " was ruled out");
                    }
                }
            }
        }
        assertTrue(near > 1000);
        assertFalse(bent.mayReach(0, 1200, 1300, 50, 50));
    }

    @Test
    void mayBeWarmIsNeverNoWhereTheHeatIsAboveNought() {
        Heat heat = read(60, 50).getOrThrow().wired(RandomState.create(42)).heat();

        for (double from = 800; from < 2200; from += 16) {
            if (heat.mayBeWarm(from, from + 15)) continue;
            for (double x = from; x <= from + 15; x += 3) {
                for (double z = -600; z <= 600; z += 20) assertEquals(0.0, heat.at(x, z), "at " + x + ", " + z);
            }
        }
        // Past 1500 + 60 + 50 = 1610 no front warms, and the heart begins only at 1800, so 1650 to
        // 1750 must answer no.
        assertFalse(heat.mayBeWarm(1650, 1750));
    }

}
