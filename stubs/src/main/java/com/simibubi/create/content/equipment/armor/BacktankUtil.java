// Stand-in for Create's BacktankUtil: the backtanks an entity wears or carries, and the air in them.
package com.simibubi.create.content.equipment.armor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class BacktankUtil {
    private BacktankUtil() {}

    /** Create's backtank air, in seconds of breath. */
    public static final DataComponentType<Integer> BACKTANK_AIR = new DataComponentType<>("create:banktank_air");

    public static int getAir(ItemStack backtank) { return backtank.getOrDefault(BACKTANK_AIR, 0); }

    /** Every stack with air in it that the entity wears (a player: anywhere in the inventory). */
    public static List<ItemStack> getAllWithAir(LivingEntity entity) {
        List<ItemStack> found = new ArrayList<>();
        // Here a non-player gets an empty list; Create also checks backtanks worn by other
        // entities.
        if (entity instanceof Player player) {
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (getAir(stack) > 0) found.add(stack);
            }
        }
        return found;
    }

    public static void consumeAir(LivingEntity entity, ItemStack backtank, float amount) {
        backtank.set(BACKTANK_AIR, Math.max(0, getAir(backtank) - (int) Math.ceil(amount)));
    }
}
