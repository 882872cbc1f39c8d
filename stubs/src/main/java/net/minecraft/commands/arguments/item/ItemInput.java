// Stand-in for Minecraft's ItemInput: an item typed in a command, made into stacks.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemInput {
    private final Item item;
    private final java.util.Map<net.minecraft.core.component.DataComponentType<?>, Object> components;

    /** An item typed with its components, set on each stack made. */
    public ItemInput(Item item, java.util.Map<net.minecraft.core.component.DataComponentType<?>, Object> components) {
        this.item = item;
        this.components = components;
    }

    public Item getItem() { return item; }

    /** A stack of count, with the typed components; more than the item stacks to is refused unless allowed. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ItemStack createItemStack(int count, boolean allowOversizedStacks) throws CommandSyntaxException {
        ItemStack stack = new ItemStack(item, count);
        components.forEach((type, value) -> stack.set((net.minecraft.core.component.DataComponentType) type, value));
        if (!allowOversizedStacks && count > stack.getMaxStackSize()) {
            throw new CommandSyntaxException(BuiltInRegistries.ITEM.getKey(item) + " can only stack up to " + stack.getMaxStackSize());
        }
        return stack;
    }
}
