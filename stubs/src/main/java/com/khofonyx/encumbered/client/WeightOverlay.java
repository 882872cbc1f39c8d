// Stand-in for Encumbered's WeightOverlay: its HUD drawer, and the local player's load in grams (the mod syncs it from the server; here it is summed from the player's inventory).
package com.khofonyx.encumbered.client;

import com.khofonyx.encumbered.datamaps.EncumberedDataMaps;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public final class WeightOverlay {
    private WeightOverlay() {}

    public static float getSyncedWeight() {
        var player = Minecraft.getInstance().player;
        if (player == null) return 0f;
        double grams = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (!stack.isEmpty()) grams += EncumberedDataMaps.getWeight(BuiltInRegistries.ITEM.wrapAsHolder(stack.getItem())) * stack.getCount();
        }
        return (float) grams;
    }
}
