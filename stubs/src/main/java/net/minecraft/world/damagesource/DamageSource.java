// Stand-in for Minecraft's DamageSource: what dealt some damage, and who caused it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String type;
    private final Entity direct;
    private final Entity causing;

    public DamageSource(String type, Entity direct, Entity causing) {
        this.type = type;
        this.direct = direct;
        this.causing = causing;
    }

    /**
     * The type id here; Minecraft returns the type's message id.
     */
    public String getMsgId() { return type; }

    /** The damage type, as a holder keyed by its id in the damage_type registry. */
    public net.minecraft.core.Holder<String> typeHolder() {
        var key = net.minecraft.resources.ResourceKey.create(DAMAGE_TYPES, net.minecraft.resources.ResourceLocation.parse(type));
        return new net.minecraft.core.Holder<>() {
            public String value() { return type; }
            // Always false, unlike Minecraft, whose holder tests tag membership.
            public boolean is(net.minecraft.tags.TagKey<String> tag) { return false; }
            public java.util.Optional<net.minecraft.resources.ResourceKey<String>> unwrapKey() { return java.util.Optional.of(key); }
        };
    }

    private static final net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<String>> DAMAGE_TYPES =
            net.minecraft.resources.ResourceKey.createRegistryKey(net.minecraft.resources.ResourceLocation.withDefaultNamespace("damage_type"));

    public Entity getDirectEntity() { return direct; }

    public Entity getEntity() { return causing; }
}
