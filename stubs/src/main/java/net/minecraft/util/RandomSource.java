// Stand-in for Minecraft's RandomSource: a seeded source of random numbers.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override public int nextInt(int bound) { return random.nextInt(bound); }

            @Override public int nextInt() { return random.nextInt(); }

            @Override public long nextLong() { return random.nextLong(); }

            @Override public double nextDouble() { return random.nextDouble(); }

            @Override public float nextFloat() { return random.nextFloat(); }

            @Override public boolean nextBoolean() { return random.nextBoolean(); }
        };
    }

    /**
     * The seed is System.nanoTime here, not the game's unique-seed generator, so two calls in the
     * same nanosecond give the same sequence.
     */
    static RandomSource create() { return create(System.nanoTime()); }

    int nextInt(int bound);

    int nextInt();

    long nextLong();

    double nextDouble();

    float nextFloat();

    boolean nextBoolean();

    default int nextIntBetweenInclusive(int min, int max) { return min + nextInt(max - min + 1); }
}
