// Stand-in for Minecraft's Attribute: a named number a living body has, with its default value.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    public Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    /** A kind made without a key of its own. */
    protected Attribute(double defaultValue) {
        this(null, defaultValue);
    }

    public String getDescriptionId() { return descriptionId; }

    public double getDefaultValue() { return defaultValue; }

    @Override public String toString() { return descriptionId; }
}
