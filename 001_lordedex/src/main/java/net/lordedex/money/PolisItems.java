/*
 * Creates the coin items and a creative tab that lists them, both through deferred registers under
 * the "polis" namespace that hold no real objects until register hands them to the mod event bus.
 * The tab and its icon reach the coins only through their holders, so they are resolved after
 * registration rather than while the class loads.
 */
package net.lordedex.money;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Монети та вкладка творчого режиму з ними. */
public final class PolisItems {

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("polis");
    private static final DeferredRegister<CreativeModeTab> TABS
            = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "polis");

    /**
     * Each coin stacks to 64 and carries a worth, and each tier is worth 16 times the one below
     * it: 16 × 16 makes one netherite coin worth 256 iron coins.
     */
    public static final DeferredItem<Coin> IRON_COIN = coin("iron_coin", 1);
    public static final DeferredItem<Coin> GOLD_COIN = coin("gold_coin", 16);
    public static final DeferredItem<Coin> NETHERITE_COIN = coin("netherite_coin", 256);

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("polis",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("polis.tab.creative"))
                    .icon(() -> new ItemStack((ItemLike) GOLD_COIN.get()))
                    .displayItems((parameters, output) -> {
                        // Entries appear in the tab in this order, lowest worth first.
                        output.accept((ItemLike) IRON_COIN.get());
                        output.accept((ItemLike) GOLD_COIN.get());
                        output.accept((ItemLike) NETHERITE_COIN.get());
                    })
                    .build());

    private PolisItems() {
    }

    private static DeferredItem<Coin> coin(String path, int worth) {
        return ITEMS.register(path, () -> new Coin(new Item.Properties().stacksTo(64), worth));
    }

    /**
     * Both registers must be attached to the mod bus during mod construction, because until they
     * are the holders above cannot be resolved.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        TABS.register(modBus);
    }
}
