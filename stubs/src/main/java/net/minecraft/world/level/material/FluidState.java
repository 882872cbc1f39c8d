// Stand-in for Minecraft's FluidState: the fluid in a block space, empty for most blocks.
package net.minecraft.world.level.material;

public class FluidState {
    public static final FluidState EMPTY = new FluidState();

    /**
     * Identity check here; the game asks whether the fluid type is empty.
     */
    public boolean isEmpty() { return this == EMPTY; }

    private Fluid type = Fluids.EMPTY;
    private boolean source;

    /** The state of a still (source) fluid. */
    public static FluidState source(Fluid fluid) {
        FluidState state = new FluidState();
        state.type = fluid;
        state.source = true;
        return state;
    }

    public Fluid getType() { return type; }

    public boolean isSource() { return source; }

    public boolean is(Fluid fluid) { return type == fluid; }

    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) { return !isEmpty() && net.minecraft.core.registries.BuiltInRegistries.FLUID.holderOf(type).is(tag); }
}
