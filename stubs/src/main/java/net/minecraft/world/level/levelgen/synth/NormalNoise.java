// Stand-in for Minecraft's NormalNoise: a smooth seeded noise in [-1, 1] (value noise on a unit lattice, not the game's octaves).
package net.minecraft.world.level.levelgen.synth;

public final class NormalNoise {

    /** What a noise id names; the stand-in's noise takes nothing from it. */
    public record NoiseParameters() {
    }

    private final long seed;

    /**
     * Unlike the game, made from a bare seed, not NormalNoise.create with parameters.
     */
    public NormalNoise(long seed) {
        this.seed = seed;
    }

    /** The lattice corners' values blended with a smooth fade, so it never leaves [-1, 1]. */
    public double getValue(double x, double y, double z) {
        long x0 = (long) Math.floor(x), y0 = (long) Math.floor(y), z0 = (long) Math.floor(z);
        double fx = fade(x - x0), fy = fade(y - y0), fz = fade(z - z0);
        double value = 0.0;
        for (int corner = 0; corner < 8; corner++) {
            int dx = corner & 1, dy = corner >> 1 & 1, dz = corner >> 2;
            double weight = (dx == 0 ? 1 - fx : fx) * (dy == 0 ? 1 - fy : fy) * (dz == 0 ? 1 - fz : fz);
            value += weight * at(x0 + dx, y0 + dy, z0 + dz);
        }
        return Math.max(-1.0, Math.min(1.0, value));
    }

    private double at(long x, long y, long z) {
        long h = mix(mix(mix(seed + x) + y) + z);
        return (h >>> 11) * 0x1.0p-52 - 1.0;
    }

    private static double fade(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
