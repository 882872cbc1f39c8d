package net.lordedex.atmos;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Hand delivery helper: gives a copy of a stack to a player and reports how
 * many items actually landed in the inventory.
 */
public final class Hands {
    private Hands() {}

    public static int give(Player player, ItemStack stack) {
        if (stack.isEmpty()) return 0;
        Item item = stack.getItem();
        int before = player.getInventory().countItem(item);
        // Adding a copy leaves the caller's stack unchanged. The amount delivered is measured by
        // counting the item before and after.
        player.getInventory().add(stack.copy());
        // Clamped to 0..stack count. For example, 64 offered with room for only 40 returns 40.
        return Math.max(0, Math.min(stack.getCount(), player.getInventory().countItem(item) - before));
    }
}
