// Stand-in for NeoForge's FluidTank: one tank of a capacity, with a check on what it takes.
package net.neoforged.neoforge.fluids.capability.templates;

import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class FluidTank implements IFluidHandler {
    protected final Predicate<FluidStack> validator;
    protected FluidStack fluid = FluidStack.EMPTY;
    protected int capacity;

    public FluidTank(int capacity) {
        this(capacity, e -> true);
    }

    public FluidTank(int capacity, Predicate<FluidStack> validator) {
        this.capacity = capacity;
        this.validator = validator;
    }

    public FluidTank setCapacity(int capacity) {
        this.capacity = capacity;
        return this;
    }

    public int getCapacity() { return capacity; }

    public FluidStack getFluid() { return fluid; }

    public int getFluidAmount() { return fluid.getAmount(); }

    public int getSpace() { return Math.max(0, capacity - fluid.getAmount()); }

    public boolean isEmpty() { return fluid.isEmpty(); }

    public void setFluid(FluidStack stack) { this.fluid = stack; }

    public boolean isFluidValid(FluidStack stack) { return validator.test(stack); }

    @Override public int getTanks() { return 1; }

    @Override public FluidStack getFluidInTank(int tank) { return fluid; }

    @Override public int getTankCapacity(int tank) { return capacity; }

    @Override public boolean isFluidValid(int tank, FluidStack stack) { return isFluidValid(stack); }

    @Override public int fill(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !isFluidValid(resource)) return 0;
        if (!fluid.isEmpty() && !FluidStack.isSameFluidSameComponents(fluid, resource)) return 0;
        int filled = Math.min(capacity - fluid.getAmount(), resource.getAmount());
        if (filled <= 0) return 0;
        if (action.execute()) {
            if (fluid.isEmpty()) fluid = resource.copyWithAmount(filled);
            else fluid.grow(filled);
            onContentsChanged();
        }
        return filled;
    }

    @Override public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !FluidStack.isSameFluidSameComponents(resource, fluid)) return FluidStack.EMPTY;
        return drain(resource.getAmount(), action);
    }

    @Override public FluidStack drain(int maxDrain, FluidAction action) {
        int drained = Math.min(maxDrain, fluid.getAmount());
        if (drained <= 0) return FluidStack.EMPTY;
        FluidStack out = fluid.copyWithAmount(drained);
        if (action.execute()) {
            fluid.shrink(drained);
            if (fluid.isEmpty()) fluid = FluidStack.EMPTY;
            onContentsChanged();
        }
        return out;
    }

    protected void onContentsChanged() {}

    /** Reads the fluid id and amount back from {@link #writeToNBT}. */
    public FluidTank readFromNBT(HolderLookup.Provider lookup, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        fluid = id == null || !BuiltInRegistries.FLUID.containsKey(id) ? FluidStack.EMPTY
                : new FluidStack(BuiltInRegistries.FLUID.get(id), tag.getInt("amount"));
        return this;
    }

    /**
     * Writes id and amount straight into the given tag and ignores the lookup; NeoForge saves the
     * whole fluid stack, components included, in its own layout.
     */
    public CompoundTag writeToNBT(HolderLookup.Provider lookup, CompoundTag tag) {
        if (!fluid.isEmpty()) {
            tag.putString("id", String.valueOf(BuiltInRegistries.FLUID.getKey(fluid.getFluid())));
            tag.putInt("amount", fluid.getAmount());
        }
        return tag;
    }
}
