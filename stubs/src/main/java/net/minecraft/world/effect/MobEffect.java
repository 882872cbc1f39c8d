// Stand-in for Minecraft's MobEffect: a kind of status effect, named by its translation key.
package net.minecraft.world.effect;

public class MobEffect {
    private final String descriptionId;

    public MobEffect(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    public String getDescriptionId() { return descriptionId; }

    @Override public String toString() { return descriptionId; }
}
