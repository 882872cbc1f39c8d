package net.lordedex.atmos.post;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.lordedex.api.Carried;
import net.lordedex.atmos.compat.CarryOnLoad;
import net.lordedex.atmos.compat.CreatePackage;
import net.lordedex.atmos.compat.ExoSuitStore;
import net.lordedex.atmos.registry.AtmosTags;

/**
 * Weight carried inside items: heavy fluids, item handler slots, Create
 * packages and exo-suit storage.
 */
public final class Burden {
    /** How many levels of "held inside a held inside..." the walk follows. */
    public static final int DEPTH = 4;
    private static final int EVERY_TICKS = 20;

    private Burden() {}

    /** The weight of a stack including everything packed into it. */
    public static ToDoubleFunction<ItemStack> whole(ToDoubleFunction<ItemStack> weigh, HolderLookup.Provider registries) {
        // An empty stack weighs 0 without calling weigh.
        return stack -> stack.isEmpty() ? 0.0 : weigh.applyAsDouble(stack) + beyond(stack, weigh, registries);
    }

    /** The weight packed inside everything the player holds (not the held
        stacks themselves), plus any Carry On load. Cached per player for one
        second of game time. */
    public static double onPlayer(Player player, ToDoubleFunction<ItemStack> weigh) {
        // Ticks 0-19 give second 0, ticks 20-39 give second 1.
        long second = player.level().getGameTime() / 20L;
        // The lock is held only for the lookup; two threads may both walk, and the last put wins.
        synchronized (LAST) {
            double[] known = LAST.get(player);
            // The second is stored as a double; exact while game time stays below 2^53.
            if (known != null && (long) known[0] == second) return known[1];
        }
        double weight = walk(player, weigh);
        synchronized (LAST) {
            LAST.put(player, new double[] {second, weight});
        }
        return weight;
    }

    /** Weak keys, so players who are gone are not kept. */
    private static final Map<Player, double[]> LAST = new WeakHashMap<>();

    private static double walk(Player player, ToDoubleFunction<ItemStack> weigh) {
        HolderLookup.Provider registries = player.registryAccess();
        double total = 0;
        // Main inventory, offhand, armor and the stack on the cursor, so an item picked up in a
        // menu still counts.
        for (ItemStack stack : player.getInventory().items) {
            total += beyond(stack, weigh, registries);
        }
        total += beyond(player.getOffhandItem(), weigh, registries);
        for (ItemStack stack : player.getArmorSlots()) {
            total += beyond(stack, weigh, registries);
        }
        total += beyond(player.containerMenu.getCarried(), weigh, registries);
        // The Carry On load is weighed whole, itself included, unlike the held stacks.
        total += CarryOnLoad.of(player, whole(weigh, registries));
        return total;
    }

    /**
     * Receives each piece a stack carries.
     */
    @FunctionalInterface
    public interface Held {
        /**
         * @param stack the piece
         * @param weighed true for stacks from the item's handler slots, whose
         *        own weight {@link #beyond} does not add again
         */
        void accept(ItemStack stack, boolean weighed);
    }

    /**
     * The weight of what a stack carries — heavy fluid and packed items, at
     * any depth the walk follows — without the stack itself.
     */
    public static double beyond(ItemStack stack, ToDoubleFunction<ItemStack> weigh, HolderLookup.Provider registries) {
        return beyond(stack, weigh, registries, 0);
    }

    private static double beyond(ItemStack stack, ToDoubleFunction<ItemStack> weigh, HolderLookup.Provider registries, int depth) {
        if (stack.isEmpty()) return 0;
        // An array, so the lambda can add to it.
        double[] total = {0};
        long oil = heavyMillibuckets(stack);
        if (oil > 0) total[0] += CargoRule.fluidWeight(oil, drumWeight(weigh));
        // Handler-slot pieces add only what they carry; exo-suit and package pieces add their own
        // weight too. Each level passes depth + 1.
        inside(
                stack,
                registries,
                depth,
                (held, weighed) -> total[0] += (weighed ? 0 : weigh.applyAsDouble(held)) + beyond(held, weigh, registries, depth + 1));
        return total[0];
    }

    /**
     * Passes each piece the stack carries to {@code each}: exo-suit storage
     * always, and while {@code depth} is below {@link #DEPTH} also the item
     * handler's slots and Create package contents. The caller recurses.
     */
    public static void inside(ItemStack stack, HolderLookup.Provider registries, int depth, Held each) {
        for (ItemStack kept : ExoSuitStore.kept(stack, registries)) {
            each.accept(kept, false);
        }
        if (depth >= DEPTH) return;
        // Only read here; the put-back writer is ignored.
        slots(stack, depth, (held, putBack) -> each.accept(held, true));
        for (ItemStack packed : CreatePackage.contents(stack)) {
            each.accept(packed, false);
        }
    }

    /**
     * Visits each slot of the stack's item handler, with a way to write a new
     * stack into that slot when the handler is modifiable.
     */
    public static void slots(ItemStack vessel, int depth, Carried.Visit each) {
        if (depth >= DEPTH || vessel.isEmpty()) return;
        var handler = vessel.getCapability(Capabilities.ItemHandler.ITEM);
        if (handler == null) return;
        var writable = handler instanceof IItemHandlerModifiable modifiable ? modifiable : null;
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            // Copied to a final local for the writer lambda.
            int at = slot;
            // The writer is null when the handler cannot be written.
            each.accept(
                    handler.getStackInSlot(slot),
                    writable == null ? null : put -> writable.setStackInSlot(at, put));
        }
    }

    /** How much heavy-tagged fluid the stack holds, in millibuckets: across
        every tank it has, or failing that in a bucket, times the stack count. */
    private static long heavyMillibuckets(ItemStack stack) {
        long held = 0;
        var fluids = stack.getCapability(Capabilities.FluidHandler.ITEM);
        if (fluids != null) {
            for (int tank = 0; tank < fluids.getTanks(); tank++) {
                FluidStack fluid = fluids.getFluidInTank(tank);
                if (!fluid.isEmpty() && fluid.is(AtmosTags.HEAVY_FLUIDS)) {
                    held += fluid.getAmount();
                }
            }
        } else if (stack.getItem() instanceof BucketItem bucket && bucket.content.is(AtmosTags.HEAVY_FLUIDS)) {
            // A bucket counts as 1000 mB, and only for an item with no fluid handler.
            held = 1000;
        }
        // Three heavy buckets in one stack give 3000 mB.
        return held * stack.getCount();
    }

    /** The weight of the first item tagged as an oil drum, or nothing at all
        when the tag is empty. */
    private static double drumWeight(ToDoubleFunction<ItemStack> weigh) {
        Optional<HolderSet.Named<Item>> drums = BuiltInRegistries.ITEM.getTag(AtmosTags.OIL_DRUMS);
        // No tag, or an empty one, weighs nothing, so heavy fluid then adds no weight.
        if (drums.isEmpty() || drums.get().size() == 0) return 0;
        // The first entry in tag order stands for every drum.
        Holder<Item> drum = drums.get().get(0);
        return weigh.applyAsDouble(new ItemStack(drum));
    }
}
