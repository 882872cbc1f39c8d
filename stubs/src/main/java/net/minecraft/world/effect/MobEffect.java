// Stand-in for Minecraft's MobEffect: a kind of status effect, named by its translation key.
package net.minecraft.world.effect;

public class MobEffect {
    private final String descriptionId;
    private final MobEffectCategory category;
    private final int colour;

    public MobEffect(String descriptionId) {
        this.descriptionId = descriptionId;
        this.category = MobEffectCategory.NEUTRAL;
        this.colour = 0;
    }

    /** A mod's effect: its key comes from the id it is registered under. */
    protected MobEffect(MobEffectCategory category, int colour) {
        this.descriptionId = null;
        this.category = category;
        this.colour = colour;
    }

    /** "effect.NAMESPACE.PATH" for a registered effect. */
    public String getDescriptionId() {
        if (descriptionId != null) return descriptionId;
        var id = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getResourceKey(this);
        return id.map(key -> "effect." + key.location().getNamespace() + "." + key.location().getPath()).orElse("effect.unregistered");
    }

    public MobEffectCategory getCategory() { return category; }

    public int getColor() { return colour; }

    @Override public String toString() { return getDescriptionId(); }
}
