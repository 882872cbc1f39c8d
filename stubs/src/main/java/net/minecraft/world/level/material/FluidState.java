// Stand-in for Minecraft's FluidState: the fluid in a block space, empty for most blocks.
package net.minecraft.world.level.material;

public class FluidState {
    public static final FluidState EMPTY = new FluidState();

    public boolean isEmpty() { return this == EMPTY; }

    /** Whether the fluid is in the tag: the stand-in's fluid states are all empty, so never. */
    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) { return false; }
}
