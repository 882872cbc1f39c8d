/*
 * Command-line tool that parses a HeatConfig from JSON, wires it to a seed read from the
 * arguments, and prints two tables. The first lists heat every 50 blocks of depth at five z
 * values, and the second answers mayBeWarm for windows 100 blocks deep. Depth is measured as x
 * minus the front's base throughout.
 */
package net.lordedex.ground;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import net.minecraft.world.level.levelgen.RandomState;
import net.lordedex.ground.war.Heat;

// reads a heat config, wires it to a seed and prints its heat: HeatExample CONFIG.json SEED
public final class HeatExample {

    /**
     * Five sample columns, spaced 256 blocks apart and centred on z 0.
     */
    private static final int[] ZS = {-512, -256, 0, 256, 512};

    private HeatExample() {
    }

    public static void main(String[] args) throws IOException {
        // Any other argument count prints the usage and returns normally.
        if (args.length != 2) {
            System.out.println("usage: HeatExample CONFIG.json SEED");
            return;
        }

        DataResult<HeatConfig> read = HeatConfig.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(Files.readString(Path.of(args[0]))));
        // A refused config prints the codec's reason; a seed that is not a whole number makes
        // Long.parseLong throw.
        if (read.error().isPresent()) {
            System.out.println("refused " + args[0] + ": " + read.error().get().message());
            return;
        }

        HeatConfig config = read.getOrThrow().wired(RandomState.create(Long.parseLong(args[1])));
        Heat heat = config.heat();
        int base = config.front().base();
        // Rows run to 50 past the end of the heart ramp; with heart_from 800 and heart_edge 100
        // that is depth 950.
        int end = (int) Math.ceil(heat.bands().heartFrom() + heat.bands().heartEdge()) + 50;

        System.out.println(args[0] + ", seed " + args[1] + ": depth = x - " + base);
        StringBuilder head = new StringBuilder("heat    depth");
        for (int z : ZS) head.append(String.format("  z=%5d", z));
        System.out.println(head);
        // The first row, at depth -50, samples behind the base.
        for (int depth = -50; depth <= end; depth += 50) {
            StringBuilder row = new StringBuilder(String.format("%13d", depth));
            for (int z : ZS) row.append(String.format("  %7.2f", heat.at(base + depth, z)));
            System.out.println(row);
        }

        System.out.println("may be warm");
        for (int depth = -100; depth <= end; depth += 100) {
            // Each window covers depth through depth+99; a "no" rules out heat in it, whereas
            // "maybe" promises none.
            System.out.println(String.format("%13s  %s", depth + ".." + (depth + 99), heat.mayBeWarm(base + depth, base + depth + 99) ? "maybe" : "no"));
        }
    }

}
