// Stand-in for NeoForge's FluidBucketWrapper: a vanilla bucket as a one-bucket tank (a full bucket drains whole into
// an empty one; an empty bucket fills whole with water or lava).
package net.neoforged.neoforge.fluids.capability.wrappers;

import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public class FluidBucketWrapper implements IFluidHandlerItem {
    public static final int BUCKET = 1000;

    protected ItemStack container;

    public FluidBucketWrapper(ItemStack container) {
        this.container = container;
    }

    @Override public ItemStack getContainer() { return container; }

    public FluidStack getFluid() {
        return container.getItem() instanceof BucketItem bucket && bucket.content != Fluids.EMPTY ? new FluidStack(bucket.content, BUCKET) : FluidStack.EMPTY;
    }

    @Override public int getTanks() { return 1; }

    @Override public FluidStack getFluidInTank(int tank) { return getFluid(); }

    @Override public int getTankCapacity(int tank) { return BUCKET; }

    /**
     * Only water and lava pass here; NeoForge's wrapper also accepts any fluid that has a bucket
     * item.
     */
    @Override public boolean isFluidValid(int tank, FluidStack stack) { return stack.is(Fluids.WATER) || stack.is(Fluids.LAVA); }

    @Override public int fill(FluidStack resource, FluidAction action) {
        if (container.getCount() != 1 || resource.getAmount() < BUCKET || !getFluid().isEmpty() || !isFluidValid(0, resource)) return 0;
        if (action.execute()) container = new ItemStack(resource.is(Fluids.WATER) ? Items.WATER_BUCKET : Items.LAVA_BUCKET);
        return BUCKET;
    }

    @Override public FluidStack drain(FluidStack resource, FluidAction action) {
        return FluidStack.isSameFluid(resource, getFluid()) ? drain(resource.getAmount(), action) : FluidStack.EMPTY;
    }

    @Override public FluidStack drain(int maxDrain, FluidAction action) {
        FluidStack held = getFluid();
        if (container.getCount() != 1 || maxDrain < BUCKET || held.isEmpty()) return FluidStack.EMPTY;
        if (action.execute()) container = new ItemStack(Items.BUCKET);
        return held;
    }
}
