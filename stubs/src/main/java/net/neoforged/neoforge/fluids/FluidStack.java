// Stand-in for NeoForge's FluidStack: an amount of one fluid, in millibuckets.
package net.neoforged.neoforge.fluids;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getFluid() { return isEmpty() ? Fluids.EMPTY : fluid; }

    public int getAmount() { return isEmpty() ? 0 : amount; }

    public void setAmount(int amount) { if (this != EMPTY) this.amount = amount; }

    public void grow(int by) { setAmount(amount + by); }

    public void shrink(int by) { setAmount(amount - by); }

    public boolean isEmpty() { return this == EMPTY || fluid == Fluids.EMPTY || amount <= 0; }

    public boolean is(Fluid other) { return getFluid() == other; }

    public boolean is(TagKey<Fluid> tag) { return !isEmpty() && BuiltInRegistries.FLUID.holderOf(fluid).is(tag); }

    public FluidStack copy() { return isEmpty() ? EMPTY : new FluidStack(fluid, amount); }

    public FluidStack copyWithAmount(int amount) { return isEmpty() ? EMPTY : new FluidStack(fluid, amount); }

    public static boolean isSameFluid(FluidStack a, FluidStack b) { return a.getFluid() == b.getFluid(); }

    /**
     * Compares only the fluid here; NeoForge's version also requires equal data components.
     */
    public static boolean isSameFluidSameComponents(FluidStack a, FluidStack b) { return isSameFluid(a, b); }

    @Override public String toString() { return getAmount() + " mb " + BuiltInRegistries.FLUID.getKey(getFluid()); }
}
