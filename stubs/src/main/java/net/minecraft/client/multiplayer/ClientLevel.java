// Stand-in for Minecraft's ClientLevel: the level as the client sees it: its sky and biomes.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** Plains sky by day, dark by night. */
    public Vec3 getSkyColor(Vec3 at, float partialTick) {
        float dark = getSkyDarken(partialTick);
        return new Vec3(0.47 * dark, 0.65 * dark, 1.0 * dark);
    }

    /** How lit the sky is: 1 at day, 0.2 at night. */
    public float getSkyDarken(float partialTick) { return isDay() ? 1.0F : 0.2F; }

    public Holder<Biome> getBiome(BlockPos pos) { return Holder.direct(Biome.PLAINS); }
}
