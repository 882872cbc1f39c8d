// Stand-in for NeoForge's FluidHandlerItemStack: an item's one tank, kept in a data component of the stack.
package net.neoforged.neoforge.fluids.capability.templates;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public class FluidHandlerItemStack implements IFluidHandlerItem {
    protected final Supplier<DataComponentType<SimpleFluidContent>> componentType;
    protected ItemStack container;
    protected int capacity;

    public FluidHandlerItemStack(Supplier<DataComponentType<SimpleFluidContent>> componentType, ItemStack container, int capacity) {
        this.componentType = componentType;
        this.container = container;
        this.capacity = capacity;
    }

    @Override public ItemStack getContainer() { return container; }

    public FluidStack getFluid() { return container.getOrDefault(componentType.get(), SimpleFluidContent.EMPTY).copy(); }

    protected void setFluid(FluidStack fluid) { container.set(componentType.get(), SimpleFluidContent.copyOf(fluid)); }

    public boolean canFillFluidType(FluidStack fluid) { return true; }

    public boolean canDrainFluidType(FluidStack fluid) { return true; }

    @Override public int getTanks() { return 1; }

    @Override public FluidStack getFluidInTank(int tank) { return getFluid(); }

    @Override public int getTankCapacity(int tank) { return capacity; }

    @Override public boolean isFluidValid(int tank, FluidStack stack) { return true; }

    @Override public int fill(FluidStack resource, FluidAction action) {
        if (container.getCount() != 1 || resource.isEmpty() || !canFillFluidType(resource)) return 0;
        FluidStack held = getFluid();
        if (!held.isEmpty() && !FluidStack.isSameFluidSameComponents(held, resource)) return 0;
        int filled = Math.min(capacity - held.getAmount(), resource.getAmount());
        if (filled > 0 && action.execute()) setFluid(resource.copyWithAmount(held.getAmount() + filled));
        return Math.max(0, filled);
    }

    @Override public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !FluidStack.isSameFluidSameComponents(resource, getFluid())) return FluidStack.EMPTY;
        return drain(resource.getAmount(), action);
    }

    @Override public FluidStack drain(int maxDrain, FluidAction action) {
        FluidStack held = getFluid();
        if (container.getCount() != 1 || held.isEmpty() || !canDrainFluidType(held)) return FluidStack.EMPTY;
        int drained = Math.min(maxDrain, held.getAmount());
        // A tank drained to nothing gets the empty content set in its component; NeoForge's
        // handler removes the component instead.
        if (drained > 0 && action.execute()) setFluid(held.copyWithAmount(held.getAmount() - drained));
        return held.copyWithAmount(drained);
    }
}
