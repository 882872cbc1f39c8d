package net.lordedex.atmos.compat;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.lordedex.atmos.PolisAtmos;

/**
 * What a player carries with Carry On is weight too. Reads the carry data joined to the player
 * and weighs the carried block and whatever items it holds.
 */
public final class CarryOnLoad {

    /** Recount what is carried once a second. */
    private static final int EVERY_TICKS = 20;

    /**
     * Last count per player as {second, weight}. The keys are weak, so a player who is gone drops
     * out without any cleanup.
     */
    private static final Map<Player, double[]> LAST = new WeakHashMap<>();

    /** null is not yet looked for; findOnce settles it, and after that it never changes. */
    private static volatile Boolean present;

    /**
     * These are set only in findOnce, before present becomes true. Readers reach them only after
     * seeing true in the volatile field.
     */
    private static Method dataOf;
    private static Method carrying;
    private static Method nbtOf;

    private CarryOnLoad() {}

    /**
     * Weight a player carries, asked of the given weigher per item. A carried block weighs as
     * its item, plus the items stored inside it. Nothing carried, 0.
     */
    public static double of(Player player, ToDoubleFunction<ItemStack> weigh) {
        if (!available()) return 0;
        // For example, game times 60 to 79 all give second 3, so every call in that span gets one
        // count.
        long second = player.level().getGameTime() / EVERY_TICKS;
        synchronized (LAST) {
            double[] last = LAST.get(player);
            // The second is kept as a double, which holds whole numbers exactly up to 2^53, so the
            // cast back compares exactly.
            if (last != null && (long) last[0] == second) return last[1];
        }
        // The lock guards the map only. Weighing runs outside it, so two callers in one second may
        // both weigh, and the later put stands.
        double count = weigh(player, weigh);
        synchronized (LAST) {
            LAST.put(player, new double[]{second, count});
        }
        return count;
    }

    private static double weigh(Player player, ToDoubleFunction<ItemStack> weigh) {
        // Nothing carried weighs 0.
        CompoundTag carry;
        try {
            Object data = dataOf.invoke(null, player);
            if (data == null || !(boolean) carrying.invoke(data)) return 0;
            carry = (CompoundTag) nbtOf.invoke(data);
        } catch (ReflectiveOperationException | RuntimeException thrown) {
            // The exception is swallowed and the 0 is not cached, so the next call tries again.
            return 0; // a read that has moved counts nothing rather than breaking the player
        }
        HolderLookup.Provider registries = player.registryAccess();
        double total = 0;
        // A carried entity has no "block" compound, so for an entity only the items it holds
        // count.
        if (carry.contains("block", Tag.TAG_COMPOUND)) {
            Block block = NbtUtils
                    .readBlockState(BuiltInRegistries.BLOCK.asLookup(), carry.getCompound("block"))
                    .getBlock();
            ItemStack whole = new ItemStack(block.asItem());
            if (!whole.isEmpty()) total += weigh.applyAsDouble(whole);
        }
        // Block contents sit under "tile", otherwise "entity". A missing compound reads as empty,
        // so the list is empty and nothing is added.
        CompoundTag inside = carry.contains("tile", Tag.TAG_COMPOUND)
                ? carry.getCompound("tile")
                : carry.getCompound("entity");
        ListTag items = inside.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            // Entries that cannot be parsed come back empty and are skipped.
            ItemStack item = ItemStack.parseOptional(registries, items.getCompound(i));
            if (!item.isEmpty()) total += weigh.applyAsDouble(item);
        }
        return total;
    }

    /** Whether Carry On is loaded and its API is the one weighed against, looked for once. */
    private static boolean available() {
        Boolean found = present;
        return found != null ? found : findOnce();
    }

    /**
     * This is checked again under the lock, so only the first caller does the lookup.
     */
    private static synchronized boolean findOnce() {
        if (present != null) return present;
        Class<?> manager;
        try {
            manager = Class.forName("tschipp.carryon.common.carry.CarryOnDataManager");
        } catch (ClassNotFoundException | LinkageError absent) {
            return present = false;
        }
        try {
            dataOf = manager.getMethod("getCarryData", Player.class);
            Class<?> data = Class.forName("tschipp.carryon.common.carry.CarryOnData");
            carrying = data.getMethod("isCarrying");
            nbtOf = data.getMethod("getNbt");
            present = true;
        } catch (ReflectiveOperationException | LinkageError moved) {
            PolisAtmos.LOGGER.warn("Polis: Atmosphere - Carry On is loaded but its API has "
                    + "changed ({}); what is carried in the arms is not weighed", moved.toString());
            present = false;
        }
        return present;
    }
}
