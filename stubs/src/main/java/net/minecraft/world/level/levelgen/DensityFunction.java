// Stand-in for Minecraft's DensityFunction: only its NoiseHolder, a noise named by id and, once wired to a world, the noise itself.
package net.minecraft.world.level.levelgen;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public interface DensityFunction {

    /** A noise by id; {@code noise} is null until the world's RandomState wires it, and it reads as nought till then. */
    record NoiseHolder(Holder<NormalNoise.NoiseParameters> noiseData, NormalNoise noise) {

        private static final ResourceKey<Registry<NormalNoise.NoiseParameters>> NOISE =
                ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("worldgen/noise"));

        /** The noise's id as a string, e.g. "minecraft:ridge". */
        public static final Codec<NoiseHolder> CODEC = Codec.STRING.flatXmap(NoiseHolder::read,
                holder -> holder.noiseData().unwrapKey()
                        .map(key -> DataResult.success(key.location().toString()))
                        .orElseGet(() -> DataResult.error(() -> "A noise without an id: " + holder)));

        public double getValue(double x, double y, double z) {
            return noise == null ? 0.0 : noise.getValue(x, y, z);
        }

        private static DataResult<NoiseHolder> read(String id) {
            ResourceLocation location = ResourceLocation.tryParse(id);
            if (location == null) return DataResult.error(() -> "Not a noise id: " + id);
            ResourceKey<NormalNoise.NoiseParameters> key = ResourceKey.create(NOISE, location);
            // Blank parameters, with no registry lookup; the game's codec resolves the id or takes
            // inline parameters.
            NormalNoise.NoiseParameters parameters = new NormalNoise.NoiseParameters();
            Holder<NormalNoise.NoiseParameters> holder = new Holder<>() {
                @Override public NormalNoise.NoiseParameters value() { return parameters; }

                @Override public boolean is(TagKey<NormalNoise.NoiseParameters> tag) { return false; }

                @Override public Optional<ResourceKey<NormalNoise.NoiseParameters>> unwrapKey() { return Optional.of(key); }

                @Override public String toString() { return "Reference{" + key + "}"; }
            };
            return DataResult.success(new NoiseHolder(holder, null));
        }
    }
}
