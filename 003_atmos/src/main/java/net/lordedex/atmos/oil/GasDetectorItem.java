/*
 * Shows a gas reading in ppm on the action bar once every EVERY_TICKS game ticks while the stack
 * is held in either hand on the server. The reading comes from the nearest non-heart well in the
 * Wells list. Distance and a per-player, per-day noise value are handed to GasRule.ppm.
 */
package net.lordedex.atmos.oil;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.lordedex.atmos.air.ExposureTicker;

/**
 * Reads gas in ppm from the nearest well and writes it to the action bar while held.
 */
public final class GasDetectorItem extends Item {

    private static final int EVERY_TICKS = 20;

    public GasDetectorItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (!(level instanceof ServerLevel server) || !(entity instanceof ServerPlayer player)) return;
        // Keying on game time puts every detector on the same ticks: once a second at 20 ticks per
        // second.
        if (level.getGameTime() % EVERY_TICKS != 0) return;
        // Compares by identity, so only this exact stack in a hand reads; an equal stack elsewhere
        // in the inventory does nothing.
        if (player.getMainHandItem() != stack && player.getOffhandItem() != stack) return;
        // A player for whom ExposureTicker.layerOf gives -1 gets no reading.
        if (ExposureTicker.layerOf(player) == -1) return;
        // No reading while a survey notebook is being written.
        if (SurveyNotebookItem.writing(player)) return;

        int ppm = reading(server, player);
        player.displayClientMessage(Component.translatable("polis_atmos.gas.reading", ppm), true);
    }

    /**
     * The reading at the player, from the nearest well within reach.
     */
    static int reading(ServerLevel level, ServerPlayer player) {
        WellList list = Wells.list();
        // The well list belongs to one dimension; any other dimension reads 0.
        if (!level.dimension().location().toString().equals(list.dimension())) return 0;

        // The nearest well within reach, leaving out the hearts.
        Well nearest = null;
        // Starting best at REACH means a well at or beyond REACH is never chosen, so with none
        // nearer, nearest stays null and the reading is 0.
        double best = GasRule.REACH;
        for (Well well : list.wells()) {
            if (Wells.heart(well)) continue;
            // Horizontal distance to the block centre; height is ignored.
            double away = Math.hypot(well.x() + 0.5 - player.getX(), well.z() + 0.5 - player.getZ());
            if (away < best) { best = away; nearest = well; }
        }
        if (nearest == null) return 0;

        // The day comes from the wall clock through floorDiv, so each player's noise for a well
        // changes at each UTC midnight, not with game time.
        double noise = GasRule.noise(level.getSeed(), nearest.id(), player.getUUID(),
                GasRule.day(System.currentTimeMillis()));
        return GasRule.ppm(best, noise);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("polis_atmos.gas_detector.how").withStyle(ChatFormatting.GRAY));
    }
}
