// Stand-in for NeoForge's IClientFluidTypeExtensions: a fluid's textures and tint on the client.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions WATER = new IClientFluidTypeExtensions() {
        @Override public ResourceLocation getStillTexture() { return ResourceLocation.withDefaultNamespace("block/water_still"); }

        @Override public int getTintColor() { return 0xFF3F76E4; }
    };
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {};

    /**
     * Any fluid but water gets the lava texture, untinted, while NeoForge uses each fluid type's
     * registered look.
     */
    static IClientFluidTypeExtensions of(Fluid fluid) { return fluid == Fluids.WATER ? WATER : DEFAULT; }

    default ResourceLocation getStillTexture() { return ResourceLocation.withDefaultNamespace("block/lava_still"); }

    default int getTintColor() { return 0xFFFFFFFF; }
}
