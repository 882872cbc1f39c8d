/*
 * Holds front lines as depths past a base x, together with a noise that bends them, in a form the
 * codec reads from config. wired rebuilds the record with that noise made from a RandomState, and
 * front turns the result into a Front, which does the distance geometry. Callers wire first so
 * that the bend actually varies.
 */
package net.lordedex.ground;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.RandomState;
import net.lordedex.ground.war.Front;

public record FrontLines(int base, List<Double> lines, DensityFunction.NoiseHolder noise, double amplitude, double wavelength) {

    // lines are depths past base, like belts and walls; the noise bends each by up to amplitude, about once a wavelength
    public static final Codec<FrontLines> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("base").forGetter(FrontLines::base),
            Codec.DOUBLE.listOf().fieldOf("lines").forGetter(FrontLines::lines),
            DensityFunction.NoiseHolder.CODEC.fieldOf("noise").forGetter(FrontLines::noise),
            Codec.doubleRange(0.0, 100000.0).fieldOf("amplitude").forGetter(FrontLines::amplitude),
            Codec.doubleRange(8.0, 100000.0).fieldOf("wavelength").forGetter(FrontLines::wavelength)
    ).apply(instance, FrontLines::new));

    public FrontLines {
        // List.copyOf makes the lines immutable and throws on a null entry.
        lines = List.copyOf(lines);
    }

    public FrontLines withNoise(DensityFunction.NoiseHolder wired) {
        return new FrontLines(base, lines, wired, amplitude, wavelength);
    }

    public FrontLines wired(RandomState random) {
        // The noise is found again by its registry key, so orElseThrow fails when the holder
        // carries no key.
        return withNoise(new DensityFunction.NoiseHolder(noise.noiseData(), random.getOrCreateNoise(noise.noiseData().unwrapKey().orElseThrow())));
    }

    public Front front() { // unwired, the noise reads nought and the lines run straight
        // Base 1000 with depths 10 and 500 gives lines at x 1010 and 1500.
        List<Double> xs = lines.stream().map(depth -> base + depth).toList();

        // Sampling at x and z divided by the wavelength makes one noise unit span a wavelength;
        // wavelength 64 yields straight pieces 8 blocks long.
        return new Front(xs, amplitude, wavelength / 8.0, (x, z) -> noise.getValue(x / wavelength, 0.0, z / wavelength));
    }

}
