package net.lordedex.arms.combat;

import net.minecraft.world.item.ItemStack;

/** How much a piece still has in it: its condition, as the share of its durability left. */
public final class Cover {

    /** The durability left, in percent (0 to 100), or -1 when the item does not wear. */
    public static int condition(ItemStack stack) {
        int max = stack.getMaxDamage();
        // Checking max first keeps the division below from dividing by zero.
        if (max <= 0 || !stack.isDamageableItem()) {
            return -1;
        }
        // For example, max 250 with 100 damage gives 60; 3 left of 200 is 1.5, which rounds to 2.
        return Math.round(100.0F * (max - stack.getDamageValue()) / max);
    }

    private Cover() {
    }
}
