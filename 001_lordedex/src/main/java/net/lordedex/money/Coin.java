/*
 * A coin item whose only change from CoinItem is filling its hover text with the shared coin
 * tooltip.
 */
package net.lordedex.money;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** A coin item whose tooltip names its worth. */
public final class Coin extends CoinItem {

    public Coin(Item.Properties properties, int worth) { super(properties, worth); }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
            List<Component> lines, TooltipFlag flag) {
        // The context and flag go unused, so the lines depend only on the stack.
        coinTooltip(stack, lines);
    }
}
