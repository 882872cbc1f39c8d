package net.lordedex.atmos.compat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * An exo-suit piece keeps what it holds in its custom item data: its fitted upgrades and its
 * pouches' contents. This reads that data into items so they can be weighed.
 */
public final class ExoSuitStore {

    private static final String UPGRADES = "ExoSuitUpgrades";
    private static final String POUCHES = "PouchData";

    /** Decoded items per stack, weakly keyed; reused until the stack's data changes. */
    private static final Map<ItemStack, Kept> KEPT = Collections.synchronizedMap(new WeakHashMap<>());

    private ExoSuitStore() {}

    /** A read stays valid while the stack holds the same data instance. */
    private record Kept(CustomData data, List<ItemStack> stacks) {}

    /** What this piece keeps inside it, decoded once per change of its data. */
    public static List<ItemStack> kept(ItemStack stack, HolderLookup.Provider registries) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // The keys are checked on the component itself, so a stack without them is not copied or
        // cached.
        if (data == null || (!data.contains(UPGRADES) && !data.contains(POUCHES))) return List.of();
        Kept cached = KEPT.get(stack);
        // Data components are immutable, so a change to the stack's data puts in a new instance,
        // and == spots it.
        if (cached != null && cached.data() == data) return cached.stacks();
        // A copy is parsed, leaving the stack's own data untouched.
        List<ItemStack> decoded = read(data.copyTag(), registries);
        KEPT.put(stack, new Kept(data, decoded));
        return decoded;
    }

    /** The fitted upgrades, then every pouch's contents. */
    private static List<ItemStack> read(CompoundTag root, HolderLookup.Provider registries) {
        List<ItemStack> found = new ArrayList<>();
        // Missing keys read as an empty compound or list, so a piece with pouches only yields no
        // upgrades.
        ListTag fitted = root.getCompound(UPGRADES).getList("Upgrades", Tag.TAG_COMPOUND);
        for (int i = 0; i < fitted.size(); i++) {
            add(found, fitted.getCompound(i).getCompound("Item"), registries);
        }
        CompoundTag pouches = root.getCompound(POUCHES);
        for (String pouch : pouches.getAllKeys()) {
            ListTag items = pouches.getCompound(pouch).getList("Items", Tag.TAG_COMPOUND);
            for (int i = 0; i < items.size(); i++) add(found, items.getCompound(i), registries);
        }
        // Immutable, so the list shared from the cache cannot be changed by callers.
        return List.copyOf(found);
    }

    private static void add(List<ItemStack> found, CompoundTag tag, HolderLookup.Provider registries) {
        ItemStack stack = ItemStack.parseOptional(registries, tag);
        if (!stack.isEmpty()) found.add(stack);
    }
}
