package net.lordedex.money;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.lordedex.Polis;

/**
 * The base of every coin: its worth in iron, reporting coins destroyed as
 * item entities, and the shared worth tooltip.
 */
public class CoinItem extends Item {

    private final int worth;

    public CoinItem(Item.Properties properties, int worth) {
        super(properties);
        this.worth = worth;
    }

    /** Iron one coin of this kind is worth. */
    public int worth() { return worth; }

    @Override
    public void onDestroyed(ItemEntity entity) {
        super.onDestroyed(entity);
        // Only the server reports, so a destroyed stack is not also counted on clients. The long
        // cast keeps worth times count from overflowing an int.
        if (!entity.level().isClientSide())
            Polis.coinsDestroyed((long) worth * entity.getItem().getCount());
    }

    /** Tooltip lines: the worth of one coin, and for a stack its count and
     *  total, plus a breakdown into coins when the total is large enough. */
    public void coinTooltip(ItemStack stack, List<Component> lines) {
        lines.add(Component.translatable("polis.tip.coin_worth", worth)
                .withStyle(ChatFormatting.GOLD));
        if (stack.getCount() > 1) {
            // E.g. 64 netherite coins: 256 * 64 = 16384.
            int oi = worth * stack.getCount();
            lines.add(Component.translatable("polis.tip.coin_stack",
                    stack.getCount(), oi).withStyle(ChatFormatting.GRAY));
            // Below 16 (one gold coin) the breakdown is iron alone, e.g. "15i", which only repeats
            // the total.
            if (oi >= 16)
                lines.add(Component.translatable("polis.tip.coin_breakdown",
                        Currency.breakdown(oi)).withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
