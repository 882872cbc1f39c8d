// Stand-in for Create's CreateBuiltInRegistries: Create's own registries the mods read.
package com.simibubi.create.api.registry;

import com.simibubi.create.api.contraption.storage.fluid.MountedFluidStorageType;
import com.simibubi.create.api.contraption.storage.item.MountedItemStorageType;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreateBuiltInRegistries {
    private CreateBuiltInRegistries() {}

    public static final Registry<MountedItemStorageType<?>> MOUNTED_ITEM_STORAGE_TYPE =
            BuiltInRegistries.byKey(ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("create", "mounted_item_storage_type")));
    public static final Registry<MountedFluidStorageType<?>> MOUNTED_FLUID_STORAGE_TYPE =
            BuiltInRegistries.byKey(ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("create", "mounted_fluid_storage_type")));
}
