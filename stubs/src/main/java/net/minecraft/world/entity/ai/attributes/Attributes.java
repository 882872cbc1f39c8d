// Stand-in for Minecraft's Attributes: the vanilla attributes the mods name.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Attributes {
    private Attributes() {}

    private static final Registry<Attribute> REGISTRY = BuiltInRegistries.byKey(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("attribute")));

    public static final Holder<Attribute> MOVEMENT_SPEED = register("generic.movement_speed", 0.7);

    private static Holder<Attribute> register(String name, double defaultValue) {
        return REGISTRY.holderOf(REGISTRY.register(ResourceLocation.withDefaultNamespace(name), new Attribute(defaultValue) {}));
    }
}
