// Stand-in for Minecraft's RandomState: a world's noises, each made once from the world seed and the noise id.
package net.minecraft.world.level.levelgen;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class RandomState {
    private final long seed;
    private final Map<ResourceKey<NormalNoise.NoiseParameters>, NormalNoise> noises = new ConcurrentHashMap<>();

    private RandomState(long seed) {
        this.seed = seed;
    }

    /** The game also takes the world's noise settings and registries; the stand-in needs the seed only. */
    public static RandomState create(long seed) {
        return new RandomState(seed);
    }

    public NormalNoise getOrCreateNoise(ResourceKey<NormalNoise.NoiseParameters> key) {
        // Unlike the game, the key's noise parameters shape nothing here.
        return noises.computeIfAbsent(key, k -> new NormalNoise(seed * 0x9E3779B97F4A7C15L + k.location().hashCode()));
    }
}
