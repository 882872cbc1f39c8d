package net.lordedex.atmos.record;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.air.ExposureTicker;
import net.lordedex.atmos.registry.AtmosComponents;
import net.lordedex.atmos.registry.AtmosItems;
import net.lordedex.atmos.seal.SealSettings;
import net.lordedex.atmos.seal.Volume;
import net.lordedex.atmos.seal.Volumes;

/**
 * Writing site reports and handing carried ones to the ledger. Both use the same
 * per-hour number.
 */
public final class SiteReports {

    private SiteReports() {
    }

    /**
     * The report for the room the player is standing in, or nothing when there is
     * no sealed room there.
     */
    public static ItemStack write(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // The room is looked up at the eye position, not the feet.
        Volume room = Volumes.servingAt(level, BlockPos.containing(player.getEyePosition()));
        // Callers get EMPTY when no room is sealed here, and must handle it.
        if (room == null || room.state() != Volume.State.SEALED) return ItemStack.EMPTY;

        SealSettings settings = SealSettings.fromConfig();
        UUID keeper = room.keeper();
        // A room without a keeper is credited to the writer. A negative layer from the ticker is
        // stored as 0.
        SiteReportData data = new SiteReportData(
                keeper != null ? keeper : player.getUUID(),
                player.getGameProfile().getName(),
                Math.max(0, ExposureTicker.layerOf(player)),
                room.cells().size(),
                settings.unratedFaces(room),
                room.frozen(),
                SiteReportData.hundredths(settings.filtersPerHour(room)),
                System.currentTimeMillis()
        );
        ItemStack report = new ItemStack(AtmosItems.SITE_REPORT.get());
        report.set(AtmosComponents.SITE.get(), data);
        return report;
    }

    /**
     * Files every site report the bearer is carrying with the ledger; each one
     * accepted is removed from the inventory.
     */
    public static void fileCarried(ServerPlayer bearer) {
        Inventory inventory = bearer.getInventory();
        int filed = 0;
        // Every slot is checked. A refused report stays where it is; an accepted one is removed
        // with its whole slot.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            SiteReportData data = inventory.getItem(slot).get(AtmosComponents.SITE.get());
            if (data == null) continue;
            if (PolisApi.records().siteReportFiled(bearer.getUUID(),
                    bearer.getGameProfile().getName(), data.report())) {
                inventory.setItem(slot, ItemStack.EMPTY);
                filed += 1;
            }
        }
        // Nothing is shown when no report was filed. The message appears above the hotbar, not in
        // chat.
        if (filed > 0) {
            bearer.displayClientMessage(
                    Component.translatable("polis_atmos.site_report.handed", filed), true);
        }
    }
}
