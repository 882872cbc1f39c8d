/*
 * Builds the mod's single creative tab, "polis_atmos:past_the_wall", through a deferred register
 * that register attaches to the mod bus. The displayItems callback reads holders from AtmosItems,
 * AtmosBlocks, CreateCompat, LineRegistry, LogRegistry and OutpostRegistry, so each of those
 * registers must be registered before the tab's contents are built. The order of the accept calls
 * is the order in which entries are shown. The Create machines are read only when Create is
 * loaded.
 */
package net.lordedex.atmos.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.lordedex.atmos.create.CreateCompat;
import net.lordedex.atmos.line.LineRegistry;
import net.lordedex.atmos.outpost.OutpostRegistry;
import net.lordedex.atmos.welllog.LogRegistry;

/**
 * The mod's creative tab, listing items from this and the other registers. The Create machines
 * are listed only when Create is loaded.
 */
public final class AtmosTab {

    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "polis_atmos");

    private AtmosTab() {}

    /**
     * The title key and the icon supplier are resolved lazily, so the yellow filter is looked up
     * only when the tab draws its icon.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("past_the_wall",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("polis_atmos.tab.creative"))
                    .icon(() -> new ItemStack(AtmosItems.FILTER_YELLOW.get()))
                    .displayItems((parameters, output) -> {
                        // The crop comes first: the seeds, then the bloom grades from pale to
                        // black.
                        output.accept(AtmosItems.SULPHURBLOOM_SEEDS.get());
                        output.accept(AtmosItems.SULPHURBLOOM_PALE.get());
                        output.accept(AtmosItems.SULPHURBLOOM_YELLOW.get());
                        output.accept(AtmosItems.SULPHURBLOOM_BLACK.get());
                        // Both lists are ordered pale to black, so the fresh filters appear first
                        // and the spent ones follow in the same tier order.
                        AtmosItems.FILTERS.forEach(item -> output.accept(item.get()));
                        AtmosItems.SPENT_FILTERS.forEach(item -> output.accept(item.get()));
                        output.accept(AtmosItems.BEAST_RESPIRATOR.get());
                        // Without Create these seven entries are skipped and the CreateCompat
                        // holders are never resolved.
                        if (ModList.get().isLoaded("create")) {
                            output.accept(CreateCompat.SCRUBBER_ITEM.get());
                            output.accept(CreateCompat.DEPOT_BOARD_ITEM.get());
                            output.accept(CreateCompat.LUNG_PUMP_ITEM.get());
                            output.accept(CreateCompat.COT_ITEM.get());
                            output.accept(CreateCompat.GROW_LAMP_ITEM.get());
                            output.accept(CreateCompat.BAROMETER_ITEM.get());
                            output.accept(CreateCompat.DECON_CHAMBER_ITEM.get());
                        }
                        // AtmosBlocks exposes its own item holders, so these block items are not
                        // taken from AtmosItems.
                        output.accept(AtmosBlocks.AIR_GAUGE_ITEM.get());
                        output.accept(AtmosBlocks.CRACKED_GLASS_ITEM.get());
                        output.accept(AtmosItems.SOUNDING_GLASS.get());
                        output.accept(AtmosItems.SURVEY_NOTEBOOK.get());
                        output.accept(AtmosItems.GAS_DETECTOR.get());
                        output.accept(AtmosBlocks.CONSIGNMENT_CHEST_ITEM.get());
                        output.accept(AtmosBlocks.WELLHEAD_ITEM.get());
                        output.accept(AtmosItems.GREASE_GUN.get());
                        output.accept(AtmosItems.CUTTING_TORCH.get());
                        // The oil line: terminal, meter and well log.
                        output.accept(LineRegistry.OIL_TERMINAL_ITEM.get());
                        // The meter follows the terminal, then comes the well log from its own
                        // register.
                        output.accept(LineRegistry.PIPELINE_METER_ITEM.get());
                        output.accept(LogRegistry.WELL_LOG_ITEM.get());
                        // The outpost group comes from OutpostRegistry and sits between the oil
                        // line and the frontier items.
                        output.accept(OutpostRegistry.CHARTER_POST_ITEM.get());
                        output.accept(OutpostRegistry.MUSTER_COT_ITEM.get());
                        output.accept(OutpostRegistry.MUSTER_KIT.get());
                        output.accept(OutpostRegistry.SERVICE_COUNTER_ITEM.get());
                        // The frontier entries come last: the heart charge, then the heart valve
                        // block item from AtmosItems.
                        output.accept(AtmosItems.HEART_CHARGE.get());
                        output.accept(AtmosItems.HEART_VALVE_ITEM.get());
                    }).build());

    /**
     * Must be called with the mod event bus, or the tab holder never resolves and the tab never
     * appears.
     */
    public static void register(IEventBus modBus) {
        TABS.register(modBus);
    }
}
