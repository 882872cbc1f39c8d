// Stand-in for Create Diesel Generators' FluidRegistry: its fluids (the oils and fuels the mods tag), registered under createdieselgenerators:.
package com.jesz.createdieselgenerators.fluids;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidRegistry {
    private FluidRegistry() {}

    private static boolean registered;

    /** Registers the fluids once, when the loader counts Diesel Generators as loaded. */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        for (String name : new String[] {"crude_oil", "plant_oil", "diesel", "gasoline", "ethanol", "biodiesel"}) {
            BuiltInRegistries.byKey(Registries.FLUID).register(ResourceLocation.fromNamespaceAndPath("createdieselgenerators", name), new Fluid() {});
        }
    }
}
