// Stand-in for Minecraft's AttributeModifier: an id, an amount and how the amount applies.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    /** How a modifier applies: added to the base, then summed as a share of the base, then each multiplying the total. */
    public enum Operation { ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL }
}
