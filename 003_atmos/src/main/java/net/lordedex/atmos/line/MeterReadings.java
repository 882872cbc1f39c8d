package net.lordedex.atmos.line;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.lordedex.api.PolisApi;

/**
 * Files meter readings carried by a player.
 *
 * <p>A reading is consumed the moment it files; a reading the ledger does not
 * accept is marked refused and kept.
 */
public final class MeterReadings {

    private MeterReadings() {
    }

    /**
     * File every unrefused reading the bearer carries.
     */
    public static void fileCarried(ServerPlayer bearer) {
        Inventory inventory = bearer.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            MeterReadingData data = stack.get(LineRegistry.METER_READING.get());
            // Refused sheets are skipped so the ledger never sees them again. A null reading means
            // the slot holds no sheet.
            if (data == null || data.refused()) {
                continue;
            }
            // The ledger's answer alone decides whether the sheet is used up or marked refused.
            boolean filed = PolisApi.records().pipelineRead(
                    data.reading(bearer.getUUID(), bearer.getGameProfile().getName()));
            if (filed) {
                // One sheet is consumed per slot per call.
                stack.shrink(1);
            } else {
                // Mark it refused so it is not offered again.
                stack.set(LineRegistry.METER_READING.get(), data.refuse());
                bearer.displayClientMessage(
                        Component.translatable("polis_atmos.meter.reading_refused")
                                .withStyle(ChatFormatting.RED),
                        false);
            }
            // The inventory is marked changed after every sheet handled, filed or refused.
            inventory.setChanged();
        }
    }
}
