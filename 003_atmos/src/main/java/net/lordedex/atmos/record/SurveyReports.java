/*
 * Counts every survey item in the carrier's inventory and, when at least one is present, sends a
 * gold chat message with that count and the player's bound use key.
 */
package net.lordedex.atmos.record;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.lordedex.atmos.registry.AtmosComponents;

/**
 * Reminds a player who carries survey reports that they are waiting to be
 * handed in.
 */
public final class SurveyReports {

    private SurveyReports() {
    }

    /** Prompts the carrier when reports are waiting. */
    public static void remind(ServerPlayer bearer) {
        int carried = carried(bearer.getInventory());
        // Nothing is sent when no survey is carried, so the reminder never shows a count of zero.
        if (carried <= 0) return;
        // The false flag puts the message in chat rather than above the hotbar.
        bearer.displayClientMessage(
                Component.translatable("polis_atmos.survey.carried_home", carried,
                        Component.keybind("key.use"))
                        .withStyle(ChatFormatting.GOLD), false);
    }

    private static int carried(Inventory inventory) {
        int count = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.get(AtmosComponents.SURVEY.get()) != null) {
                // Whole stack sizes are added, so one slot holding a stack of 3 surveys counts as
                // 3.
                count += stack.getCount();
            }
        }
        return count;
    }
}
