// Stand-in for Gateways' GatewayObjects: the gate pearl item, and the data component naming the gate a pearl opens.
package dev.shadowsoffire.gateways;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class GatewayObjects {
    private GatewayObjects() {}

    /** The gate a pearl opens (gateways:gateway), by id. */
    public static final DataComponentType<ResourceLocation> GATEWAY = BuiltInRegistries.DATA_COMPONENT_TYPE.register(
            ResourceLocation.fromNamespaceAndPath("gateways", "gateway"),
            DataComponentType.<ResourceLocation>builder().persistent(Codec.STRING.xmap(ResourceLocation::parse, ResourceLocation::toString)).build());

    public static final Item GATE_PEARL = BuiltInRegistries.ITEM.register(
            ResourceLocation.fromNamespaceAndPath("gateways", "gate_pearl"), new Item(new Item.Properties().stacksTo(1)));

    /** Loads this class, registering the pearl and its component. */
    public static void bootstrap() {}
}
