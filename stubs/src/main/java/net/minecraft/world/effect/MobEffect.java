// Stand-in for Minecraft's MobEffect: a kind of status effect, with its category and colour.
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;
    private final int colour;

    protected MobEffect(MobEffectCategory category, int colour) {
        this.category = category;
        this.colour = colour;
    }

    public MobEffectCategory getCategory() { return category; }

    public int getColor() { return colour; }
}
