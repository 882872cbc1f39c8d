// Stand-in for Minecraft's ItemContainerContents: the stacks a container item holds, slot by slot.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    /** The stacks slot by slot, each as its saved tag. */
    public static final com.mojang.serialization.Codec<ItemContainerContents> CODEC = net.minecraft.nbt.TagParser.AS_CODEC.listOf().xmap(
            tags -> fromItems(tags.stream().map(tag -> ItemStack.parseOptional(net.minecraft.core.RegistryAccess.EMPTY, tag)).toList()),
            contents -> contents.items.stream().map(stack -> (net.minecraft.nbt.CompoundTag) stack.save(net.minecraft.core.RegistryAccess.EMPTY)).toList());

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    /**
     * Keeps trailing empty stacks, which Minecraft trims, so getSlots counts them.
     */
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack stack : items) copies.add(stack.copy());
        return new ItemContainerContents(List.copyOf(copies));
    }

    public int getSlots() { return items.size(); }

    /** Copies the stacks into a list, as many as fit. */
    public void copyInto(NonNullList<ItemStack> into) {
        for (int i = 0; i < into.size(); i++) into.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }

    public Iterable<ItemStack> nonEmptyItems() {
        return items.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy).toList();
    }
}
