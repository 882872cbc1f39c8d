/*
 * Decodes a heat setup made of front-line settings and heat bands, and turns it into a Heat
 * sampler. The band codec rejects any Bands whose fault() reports a problem, so bad settings fail
 * while decoding rather than in the Heat constructor. withNoise and wired each return a new config
 * whose front FrontLines has rebuilt, with the bands carried over unchanged. heat() reads the
 * front and base from whichever config it is called on.
 */
package net.lordedex.ground;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.RandomState;
import net.lordedex.ground.war.Heat;

public record HeatConfig(FrontLines front, Heat.Bands bands) {

    /**
     * A belt is read as a plain low/high pair; its width against belt_edge is checked only by
     * fault() in the validate step below.
     */
    private static final Codec<Heat.Belt> BELT = RecordCodecBuilder.create(instance -> instance.group(
            Codec.DOUBLE.fieldOf("low").forGetter(Heat.Belt::low),
            Codec.DOUBLE.fieldOf("high").forGetter(Heat.Belt::high)
    ).apply(instance, Heat.Belt::new));

    /**
     * Distances and widths are limited to 0..100000, while heart_from and the wall positions may
     * be any double, negative included.
     */
    private static final MapCodec<Heat.Bands> BANDS = RecordCodecBuilder.<Heat.Bands>mapCodec(instance -> instance.group(
            Codec.doubleRange(0.0, 100000.0).fieldOf("front_full").forGetter(Heat.Bands::frontFull),
            Codec.doubleRange(0.0, 100000.0).fieldOf("front_gone").forGetter(Heat.Bands::frontGone),
            BELT.listOf().fieldOf("belts").forGetter(Heat.Bands::belts),
            Codec.doubleRange(0.0, 100000.0).fieldOf("belt_edge").forGetter(Heat.Bands::beltEdge),
            Codec.DOUBLE.fieldOf("heart_from").forGetter(Heat.Bands::heartFrom),
            Codec.doubleRange(0.0, 100000.0).fieldOf("heart_edge").forGetter(Heat.Bands::heartEdge),
            Codec.doubleRange(0.0, 100000.0).fieldOf("lookback").forGetter(Heat.Bands::lookback),
            Codec.DOUBLE.listOf().fieldOf("walls").forGetter(Heat.Bands::walls),
            Codec.doubleRange(0.0, 100000.0).fieldOf("wall_band").forGetter(Heat.Bands::wallBand)
    ).apply(instance, Heat.Bands::new)).validate(bands -> bands.fault() == null ? DataResult.success(bands) : DataResult.error(bands::fault));

    public static final MapCodec<HeatConfig> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            FrontLines.CODEC.fieldOf("front").forGetter(HeatConfig::front),
            BANDS.forGetter(HeatConfig::bands)
    ).apply(instance, HeatConfig::new));

    public static final Codec<HeatConfig> CODEC = MAP_CODEC.codec();

    public HeatConfig withNoise(DensityFunction.NoiseHolder wired) {
        return new HeatConfig(front.withNoise(wired), bands);
    }

    public HeatConfig wired(RandomState random) {
        return new HeatConfig(front.wired(random), bands);
    }

    public Heat heat() {
        return new Heat(front.front(), front.base(), bands);
    }

}
