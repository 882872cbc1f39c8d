package net.lordedex.atmos.heart;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.registry.AtmosComponents;

/** The charge you carry: same exposure rule, shown in its tooltip. */
public class HeartChargeItem extends BlockItem {
    public HeartChargeItem(Block block, Item.Properties props) {
        super(block, props);
    }

    public static int exposure(ItemStack stack) {
        return stack.getOrDefault(AtmosComponents.CHARGE_EXPOSURE.get(), 0);
    }

    /** Whether the charge has lived its life. */
    public static boolean inert(ItemStack stack) {
        // The charge life is read from config on each call, so changing it makes existing charges
        // inert or live again.
        return ChargeLife.inert(exposure(stack), AtmosConfig.heartChargeSeconds());
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        int life = AtmosConfig.heartChargeSeconds();
        int exp = exposure(stack);
        if (ChargeLife.inert(exp, life)) {
            tooltip.add(Component.translatable("item.polis_atmos.heart_charge.inert").withStyle(ChatFormatting.RED));
        } else {
            // Remaining seconds are truncated to whole minutes and then split into hours and
            // minutes. For example, 5000 s left gives 83 minutes, shown as 1 h 23 m.
            int minutes = ChargeLife.left(exp, life) / 60;
            tooltip.add(Component.translatable("item.polis_atmos.heart_charge.left", minutes / 60, minutes % 60)
                    .withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable("item.polis_atmos.heart_charge.how").withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    // Only a slot change or a different item replays the equip animation, so aging the
    // exposure component of a held charge does not.
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || !ItemStack.isSameItem(oldStack, newStack);
    }
}
