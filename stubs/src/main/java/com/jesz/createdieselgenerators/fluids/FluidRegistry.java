// Stand-in for Create Diesel Generators' FluidRegistry: its fluids (the oils and fuels the mods tag) and crude oil's bucket, registered
// under createdieselgenerators:, with the blocks the mods name (the pumpjack's hole and head, the distillation controller) as plain blocks.
package com.jesz.createdieselgenerators.fluids;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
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
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("createdieselgenerators", "crude_oil_bucket"),
                new Item(new Item.Properties().stacksTo(1)));
        for (String name : new String[] {"pumpjack_hole", "pumpjack_head", "distillation_controller"}) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("createdieselgenerators", name);
            Block block = BuiltInRegistries.BLOCK.register(id, new Block(BlockBehaviour.Properties.of()));
            BuiltInRegistries.ITEM.register(id, new BlockItem(block, new Item.Properties()));
        }
    }
}
