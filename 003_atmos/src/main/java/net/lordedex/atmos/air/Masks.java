package net.lordedex.atmos.air;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.registry.AtmosItems;
import net.lordedex.atmos.registry.AtmosTags;

/**
 * Masks worn on the head and the filters they burn from the inventory.
 */
public final class Masks {

    private static final double SECONDS_PER_MINUTE = 60.0;

    /** The worn mask tier and the filter tier in use, -1 when no filter is used. */
    public record Worn(int maskTier, int filterTier) {
        public boolean usesFilter() {
            return filterTier >= 0;
        }
    }

    private Masks() {
    }

    /** Only the item on the head counts. */
    static int maskTier(ItemStack head) {
        // The far tag is tested first, so an item with both tags counts as a far mask.
        if (head.is(AtmosTags.BREATHES_FAR)) {
            return FilterRule.FAR_MASK;
        }
        return head.is(AtmosTags.BREATHES_DEEP) ? FilterRule.DEEP_MASK : FilterRule.NO_MASK;
    }

    /** The grade of a filter item, or -1 if it is not one. */
    public static int tierOf(ItemStack stack) {
        // A filter's tier is its index in FILTERS.
        for (int tier = 0; tier < AtmosItems.FILTERS.size(); tier++) {
            if (stack.is(AtmosItems.FILTERS.get(tier).get())) {
                return tier;
            }
        }
        return -1;
    }

    /** The highest filter tier the mask can hold and the player carries. */
    public static Worn worn(ServerPlayer player) {
        int maskTier = maskTier(player.getItemBySlot(EquipmentSlot.HEAD));
        // The search runs from the highest tier down, so the best eligible filter carried wins.
        for (int tier = AtmosItems.FILTERS.size() - 1; tier >= 0; tier--) {
            if (FilterRule.eligible(tier, maskTier) && count(player.getInventory(), tier) > 0) {
                return new Worn(maskTier, tier);
            }
        }
        return new Worn(maskTier, -1);
    }

    /** Adds burn time and uses up one filter of the worn tier once its life is spent. */
    public static void burn(ServerPlayer player, ExposureData data, Worn worn, int layer, double seconds) {
        // Burn time carries over. With a life of 300 and 301 seconds burned, one filter is used
        // and 1 second remains. Only one filter is used per call.
        data.filterSeconds += seconds;
        double life = AtmosConfig.filterSeconds(layer);
        if (data.filterSeconds < life) {
            return;
        }
        data.filterSeconds -= life;
        Inventory inventory = player.getInventory();
        // The first matching stack in slot order shrinks. If none is found, the life is still
        // taken off.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (tierOf(stack) == worn.filterTier()) {
                stack.shrink(1);
                return;
            }
        }
    }

    /** Minutes of filter life left across all carried filters the mask can hold. */
    public static double filterMinutesOnHand(ServerPlayer player, Worn worn, int layer, ExposureData data) {
        if (!worn.usesFilter()) {
            return 0;
        }
        int filters = 0;
        for (int tier = 0; tier < AtmosItems.FILTERS.size(); tier++) {
            if (FilterRule.eligible(tier, worn.maskTier())) {
                filters += count(player.getInventory(), tier);
            }
        }
        // Every eligible tier is counted at this layer's life, minus the partial burn. Three
        // filters at 120 s with 30 burned give (360 - 30) / 60 = 5.5 minutes, never below 0.
        double seconds = filters * AtmosConfig.filterSeconds(layer) - data.filterSeconds;
        return Math.max(0, seconds / SECONDS_PER_MINUTE);
    }

    private static int count(net.minecraft.world.entity.player.Inventory inventory, int tier) {
        return inventory.countItem(AtmosItems.FILTERS.get(tier).get());
    }
}
