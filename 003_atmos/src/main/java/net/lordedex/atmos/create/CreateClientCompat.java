/*
 * Wires the client-side parts of the Create integration onto the mod event bus. Client setup adds
 * the Ponder plugin and attaches tooltips, and a listener binds the screen for DECON_MENU. Two
 * small queries forward to CreateCompat: one checks for goggles and one checks for the scrubber
 * block.
 */
package net.lordedex.atmos.create;

import com.simibubi.create.foundation.item.ItemDescription;
import com.simibubi.create.foundation.item.KineticStats;
import com.simibubi.create.foundation.item.TooltipModifier;

import net.createmod.catnip.lang.FontHelper;
import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Mod-bus client half of the Create compat: Ponder, item tooltips and menu screens. */
public final class CreateClientCompat {

    private CreateClientCompat() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener(CreateClientCompat::setup);
        // Binds CreateCompat.DECON_MENU to DeconChamberScreen, so opening that menu on the client
        // shows this screen.
        modBus.addListener((RegisterMenuScreensEvent e) -> e.register(CreateCompat.DECON_MENU.get(), DeconChamberScreen::new));
    }

    private static void setup(FMLClientSetupEvent event) {
        // Deferred through enqueueWork to run on the main thread rather than the parallel setup
        // thread.
        event.enqueueWork(() -> {
            PonderIndex.addPlugin(new AtmosPonder());
            summaries();
        });
    }

    /**
     * Every item of this mod gets Create's description tooltip, followed by its kinetic stats
     * where it has any.
     */
    private static void summaries() {
        for (Item item : BuiltInRegistries.ITEM) {
            // Filters by registry namespace, so items of other mods are left alone. Setup runs
            // after registration, so every item of this mod is already in the registry.
            if (!"polis_atmos".equals(BuiltInRegistries.ITEM.getKey(item).getNamespace())) continue;
            // mapNull lets the chain skip the kinetic part when KineticStats.create returns null.
            TooltipModifier.REGISTRY.register(item,
                    new ItemDescription.Modifier(item, FontHelper.Palette.STANDARD_CREATE)
                            .andThen(TooltipModifier.mapNull(KineticStats.create(item))));
        }
    }

    public static boolean wearingGoggles(Player player) {
        return CreateCompat.wearingGoggles(player);
    }

    public static boolean isScrubber(BlockState state) {
        return state.is(CreateCompat.SCRUBBER.get());
    }
}
