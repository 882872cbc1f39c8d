package net.lordedex.atmos.line;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.lordedex.atmos.compat.CuriosWeight;
import net.lordedex.atmos.post.Burden;
import net.lordedex.atmos.registry.AtmosTags;

/**
 * How much hauled fluid items and players carry, in millibuckets, so {@link HaulRule} can judge
 * a haul by what it holds.
 */
public final class HaulOil {

    private HaulOil() {
    }

    /** One full bucket, in millibuckets. */
    private static final long BUCKET = 1000L;

    /** The fluid a stack holds, in millibuckets, following the stack and what it nests. */
    public static long of(ItemStack stack, HolderLookup.Provider registries) {
        return of(stack, registries, 0);
    }

    /**
     * What a stack holds: its own measure, plus whatever its contents hold, walked through
     * {@link net.lordedex.atmos.post.Burden}.
     */
    private static long of(ItemStack stack, HolderLookup.Provider registries, int depth) {
        // Empty stacks, such as empty slots or an empty cursor, add nothing and are not walked.
        if (stack.isEmpty()) {
            return 0L;
        }
        // A one-element array lets the lambda add to the running total.
        long[] total = {own(stack)};
        // The depth passed to Burden.inside grows by one per level of nesting.
        Burden.inside(stack, registries, depth,
                (stored, stackCount) -> total[0] += of(stored, registries, depth + 1));
        return total[0];
    }

    /** The stack's own measure: tagged items, then a fluid container, then a bucket. */
    private static long own(ItemStack stack) {
        if (stack.is(AtmosTags.HAUL_OIL)) {
            // A tagged item counts as one full bucket each: a stack of 4 counts 4000.
            return BUCKET * stack.getCount();
        }

        IFluidHandlerItem tank = stack.getCapability(Capabilities.FluidHandler.ITEM);
        if (tank != null) {
            // Every item in the stack is taken to hold what the capability reports for the stack,
            // so 3 tanks of 500 count 1500.
            return ofTank(tank) * stack.getCount();
        }

        // A bucket item without a fluid capability is read by its fluid content.
        if (stack.getItem() instanceof BucketItem bucket && bucket.content.is(AtmosTags.HAUL_FLUIDS)) {
            return BUCKET * stack.getCount();
        }

        return 0L;
    }

    /** A tank's load of hauled fluids, in millibuckets. */
    public static long ofTank(IFluidHandler tank) {
        long held = 0L;
        // Only fluids tagged HAUL_FLUIDS are summed; other fluids in the same tank are ignored.
        for (int t = 0; t < tank.getTanks(); t++) {
            FluidStack fluid = tank.getFluidInTank(t);
            if (!fluid.isEmpty() && fluid.is(AtmosTags.HAUL_FLUIDS)) {
                held += fluid.getAmount();
            }
        }
        return held;
    }

    /**
     * Everything the player carries: inventory, offhand, armour, the stack under the cursor, and
     * worn curios.
     */
    public static long carried(ServerPlayer player) {
        HolderLookup.Provider registries = player.registryAccess();
        Inventory inventory = player.getInventory();

        long[] total = {0L};
        // Main inventory, offhand and armour are walked in turn; the cursor stack and curios are
        // added after.
        for (List<ItemStack> part : List.of(inventory.items, inventory.offhand, inventory.armor)) {
            for (ItemStack stack : part) {
                total[0] += of(stack, registries);
            }
        }
        total[0] += of(player.containerMenu.getCarried(), registries);

        CuriosWeight.worn(player, stack -> total[0] += of(stack, registries));
        return total[0];
    }
}
