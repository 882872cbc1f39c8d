// Stand-in for Minecraft's Fluids: the vanilla fluids, registered in BuiltInRegistries.FLUID.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Lacks Minecraft's FLOWING_WATER and FLOWING_LAVA; each fluid here is an empty anonymous
 * subclass.
 */
public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = register("empty", new Fluid() {});
    public static final FlowingFluid WATER = register("water", new FlowingFluid() {});
    public static final FlowingFluid LAVA = register("lava", new FlowingFluid() {});

    private static <F extends Fluid> F register(String name, F fluid) {
        return BuiltInRegistries.byKey(net.minecraft.core.registries.Registries.FLUID).register(ResourceLocation.withDefaultNamespace(name), fluid);
    }
}
