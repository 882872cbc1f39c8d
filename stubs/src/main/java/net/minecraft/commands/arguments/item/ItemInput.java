// Stand-in for Minecraft's ItemInput: an item typed in a command, made into stacks.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemInput {
    private final Item item;

    public ItemInput(Item item) {
        this.item = item;
    }

    public Item getItem() { return item; }

    /** A stack of count; more than the item stacks to is refused unless allowed. */
    public ItemStack createItemStack(int count, boolean allowOversizedStacks) throws CommandSyntaxException {
        ItemStack stack = new ItemStack(item, count);
        if (!allowOversizedStacks && count > stack.getMaxStackSize()) {
            throw new CommandSyntaxException(BuiltInRegistries.ITEM.getKey(item) + " can only stack up to " + stack.getMaxStackSize());
        }
        return stack;
    }
}
