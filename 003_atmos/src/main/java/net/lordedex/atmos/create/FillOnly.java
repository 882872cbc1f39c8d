/*
 * Wraps a FluidTank so callers see its tank count, capacity, contents and validity and can fill
 * it, while both drain forms answer an empty stack and leave the tank's contents alone.
 */
package net.lordedex.atmos.create;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/** A tank as pipes and buckets see it from outside: it takes fluid in and never gives any back. */
final class FillOnly implements IFluidHandler {
    private final FluidTank tank;

    FillOnly(FluidTank tank) {
        this.tank = tank;
    }

    @Override
    public int getTanks() {
        return tank.getTanks();
    }

    @Override
    public FluidStack getFluidInTank(int index) {
        return tank.getFluidInTank(index);
    }

    @Override
    public int getTankCapacity(int index) {
        return tank.getTankCapacity(index);
    }

    @Override
    public boolean isFluidValid(int index, FluidStack stack) {
        return tank.isFluidValid(index, stack);
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        // Fill goes straight through, so the wrapped tank's own validator and free space decide
        // how much is taken, for SIMULATE as well as EXECUTE.
        return tank.fill(resource, action);
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        // Neither the resource asked for nor the action matter here, so a pipe or bucket drawing
        // from this side always comes away empty.
        return FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        return FluidStack.EMPTY;
    }
}
