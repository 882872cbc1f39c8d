// Stand-in for NeoForge's ItemCapability: a capability items give, looked up by the stack's item.
package net.neoforged.neoforge.capabilities;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemCapability<T, C> {
    private final ResourceLocation name;
    private final Map<Item, List<ICapabilityProvider<ItemStack, C, T>>> providers = new IdentityHashMap<>();

    private ItemCapability(ResourceLocation name) {
        this.name = name;
    }

    public static <T, C> ItemCapability<T, C> create(ResourceLocation name, Class<T> type, Class<C> context) { return new ItemCapability<>(name); }

    public ResourceLocation name() { return name; }

    void register(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
        providers.computeIfAbsent(item, i -> new java.util.ArrayList<>()).add(provider);
    }

    /** The first non-null answer of the providers registered for the stack's item. */
    public T getCapability(ItemStack stack, C context) {
        if (stack.isEmpty()) return null;
        for (var provider : providers.getOrDefault(stack.getItem(), List.of())) {
            T found = provider.getCapability(stack, context);
            if (found != null) return found;
        }
        return null;
    }
}
