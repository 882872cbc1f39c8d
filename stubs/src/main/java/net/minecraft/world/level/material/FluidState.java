// Stand-in for Minecraft's FluidState: the fluid in a block space, empty for most blocks.
package net.minecraft.world.level.material;

public class FluidState {
    public static final FluidState EMPTY = new FluidState();

    public boolean isEmpty() { return this == EMPTY; }
}
