// Stand-in for Minecraft's ItemUtils: handing back a filled item in place of one of an empty stack.
package net.minecraft.world.item;

import net.minecraft.world.entity.player.Player;

public final class ItemUtils {
    private ItemUtils() {}

    /** Uses one of the empty stack and gives the filled one: in its place when it was the last, else into the inventory. */
    public static ItemStack createFilledResult(ItemStack empty, Player player, ItemStack filled, boolean limitCreativeStackSize) {
        boolean creative = player.getAbilities().instabuild;
        // Ignores limitCreativeStackSize, which in Minecraft skips filled items already held.
        if (creative) {
            if (!player.getInventory().add(filled.copy())) player.drop(filled, false);
            return empty;
        }
        empty.shrink(1);
        if (empty.isEmpty()) return filled;
        if (!player.getInventory().add(filled)) player.drop(filled, false);
        return empty;
    }
}
