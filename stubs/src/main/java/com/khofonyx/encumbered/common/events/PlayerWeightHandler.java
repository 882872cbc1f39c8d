// Stand-in for Encumbered's PlayerWeightHandler: its weights in grams, a stack's (each item's data-map weight) and a whole player's (their inventory).
package com.khofonyx.encumbered.common.events;

import com.khofonyx.encumbered.datamaps.EncumberedDataMaps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class PlayerWeightHandler {
    private PlayerWeightHandler() {}

    public static double calculateInventory(ItemStack stack) {
        return stack.isEmpty() ? 0 : EncumberedDataMaps.getWeight(BuiltInRegistries.ITEM.wrapAsHolder(stack.getItem())) * stack.getCount();
    }

    public static double calculateWeight(Player player) {
        double grams = 0;
        for (ItemStack stack : player.getInventory().items) grams += calculateInventory(stack);
        return grams;
    }
}
