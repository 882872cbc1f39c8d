package net.lordedex.atmos.compat;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.ToDoubleFunction;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.lordedex.api.Carried;
import net.lordedex.atmos.PolisAtmos;

/**
 * What is worn in Curios slots, cosmetic slots included. The weight is cached once a second.
 * Everything is reached by reflection; without Curios, or with an API that has moved, nothing
 * is weighed here.
 */
public final class CuriosWeight {

    /** Recount the curios once a second. */
    private static final int EVERY_TICKS = 20;

    /**
     * {second, weight} per entity, weakly keyed. For example, game time 45 gives second 2, and the
     * count is reused until tick 60.
     */
    private static final Map<LivingEntity, double[]> LAST = new WeakHashMap<>();

    /** null is not yet looked for; findOnce settles it. */
    private static volatile Boolean present;

    private static Method inventoryOf;
    private static Method curiosOf;
    private static Method stacksOf;
    private static Method cosmeticsOf;
    private static Method slotsOf;
    private static Method stackIn;

    private CuriosWeight() {}

    /** Weight worn in curios, asked of the given weigher per item. */
    public static float of(LivingEntity player, ToDoubleFunction<ItemStack> weigh) {
        long second = player.level().getGameTime() / EVERY_TICKS;
        synchronized (LAST) {
            double[] last = LAST.get(player);
            if (last != null && (long) last[0] == second) return (float) last[1];
        }
        // This is an array so the lambda below can add to it.
        double[] total = {0};
        // The cast picks the Consumer overload of worn.
        worn(player, (Consumer<ItemStack>) stack -> total[0] += weigh.applyAsDouble(stack));
        synchronized (LAST) {
            LAST.put(player, new double[]{second, total[0]});
        }
        return (float) total[0];
    }

    /** Visits every stack worn in curios, slot or cosmetic alike. */
    public static void worn(LivingEntity player, Consumer<ItemStack> each) {
        // The put-back is dropped, since a plain visitor never writes.
        worn(player, (Carried.Visit) (stack, putBack) -> each.accept(stack));
    }

    /**
     * Visits every stack worn in curios, slot or cosmetic alike, with a way to put a stack back
     * into its slot when the slot is writable, else null.
     */
    public static void worn(LivingEntity player, Carried.Visit each) {
        if (!available()) return;
        try {
            Optional<?> inventory = (Optional<?>) inventoryOf.invoke(null, player);
            if (inventory.isEmpty()) return;
            // For each slot type, the regular stacks are visited, then the cosmetic ones.
            for (Object handler : ((Map<?, ?>) curiosOf.invoke(inventory.get())).values()) {
                handler(stacksOf.invoke(handler), each);
                handler(cosmeticsOf.invoke(handler), each);
            }
        } catch (ReflectiveOperationException | RuntimeException thrown) {
            // a curios API that has moved stops the visit rather than crashing the tick
        }
    }

    private static void handler(Object stacks, Carried.Visit each) throws ReflectiveOperationException {
        // A put-back is offered only when the handler can be written to; otherwise the visitor
        // gets null.
        IItemHandlerModifiable writable = stacks instanceof IItemHandlerModifiable handler ? handler : null;
        int slots = (int) slotsOf.invoke(stacks);
        for (int slot = 0; slot < slots; slot++) {
            ItemStack stack = (ItemStack) stackIn.invoke(stacks, slot);
            // Empty slots are never visited.
            if (stack.isEmpty()) continue;
            // The slot is copied so the put-back lambda captures a final value.
            int at = slot;
            each.accept(stack, writable == null ? null : put -> writable.setStackInSlot(at, put));
        }
    }

    private static boolean available() {
        Boolean found = present;
        return found != null ? found : findOnce();
    }

    private static synchronized boolean findOnce() {
        if (present != null) return present;
        Class<?> api;
        try {
            api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
        } catch (ClassNotFoundException | LinkageError absent) {
            return present = false;
        }
        try {
            inventoryOf = api.getMethod("getCuriosInventory", LivingEntity.class);
            curiosOf = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler")
                    .getMethod("getCurios");
            Class<?> handler = Class.forName(
                    "top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler");
            stacksOf = handler.getMethod("getStacks");
            cosmeticsOf = handler.getMethod("getCosmeticStacks");
            Class<?> stacks = Class.forName("net.neoforged.neoforge.items.IItemHandler");
            slotsOf = stacks.getMethod("getSlots");
            stackIn = stacks.getMethod("getStackInSlot", int.class);
            present = true;
            // Logged once, since present never changes after it is settled.
            PolisAtmos.LOGGER.info("Polis: Atmosphere - Encumbered weighs what is worn in "
                    + "Curios slots");
        } catch (ReflectiveOperationException | LinkageError moved) {
            PolisAtmos.LOGGER.warn("Polis: Atmosphere - Curios is loaded but its API has "
                    + "changed ({}); what is worn in Curios slots is not weighed", moved.toString());
            present = false;
        }
        return present;
    }
}
