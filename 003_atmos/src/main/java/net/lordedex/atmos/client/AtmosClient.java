/*
 * Sets up the client side at startup: init puts registration handlers on the mod bus and per-tick,
 * fog, tooltip and logout handlers on the NeoForge game bus. It also gives the Polis API the
 * functions it reads for readings, contamination, outposts, outpost rules and survey permission.
 * Readings, OutpostRows and ContaminationClient hold cached values, and the logout listeners clear
 * them so none carry into the next connection. maySurvey and onTooltip keep no state and read the
 * player's position and the stack's components at the moment they are called.
 */
package net.lordedex.atmos.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.lordedex.api.PolisApi;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.contamination.Contamination;
import net.lordedex.atmos.create.CreateClientCompat;
import net.lordedex.atmos.outpost.OutpostRegistry;
import net.lordedex.atmos.record.OutpostRows;
import net.lordedex.atmos.registry.AtmosComponents;
import net.lordedex.atmos.registry.AtmosEffects;
import net.lordedex.atmos.registry.AtmosItems;

/** Client entry point: screens, renderer layers, item decorations, the Polis API providers and client tick hooks.
 *  The Create integration is only initialised when Create is loaded. */
public final class AtmosClient {

    private AtmosClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener(AtmosClient::onClientExtensions);
        // Both the counter and the muster cot menu open the same StallScreen.
        modBus.addListener((RegisterMenuScreensEvent e) -> {
            e.register(OutpostRegistry.COUNTER_MENU.get(), StallScreen::new);
            e.register(OutpostRegistry.MUSTER_COT_MENU.get(), StallScreen::new);
        });
        ToolLooks.init(modBus);
        // BagLayer bakes BagModel.LAYER in its constructor, so this definition is what it finds
        // there.
        modBus.addListener((EntityRenderersEvent.RegisterLayerDefinitions e) ->
                e.registerLayerDefinition(BagModel.LAYER, BagModel::createLayer));
        modBus.addListener(AtmosClient::onAddLayers);
        modBus.addListener(ContaminatedCorner::register);
        modBus.addListener(Veil::register);

        // Passed as method references rather than values, so what they return is looked up when
        // the API calls them.
        PolisApi.readings(Readings::current);
        PolisApi.contamination(ContaminationClient::current);
        PolisApi.outposts(OutpostRows::current);
        PolisApi.outpostRules(AtmosConfig::outpostRules);
        PolisApi.surveyor(AtmosClient::maySurvey);

        // One listener per cache, each resetting its holder to the empty default.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> Readings.forget());
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> OutpostRows.forget());
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> ContaminationClient.forget());
        NeoForge.EVENT_BUS.addListener(AtmosClient::onTooltip);
        NeoForge.EVENT_BUS.addListener(LeakParticles::onClientTick);
        NeoForge.EVENT_BUS.addListener(Fog::onRenderFog);
        NeoForge.EVENT_BUS.addListener(Fog::onFogColor);
        NeoForge.EVENT_BUS.addListener(AshFall::onClientTick);

        if (ModList.get().isLoaded("create")) CreateClientCompat.init(modBus);
    }

    /** Adds the contaminated bag layer to every player renderer. */
    private static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Each skin model has its own renderer, so the layer is added once per model.
        for (PlayerSkin.Model model : event.getSkins()) {
            var renderer = event.getSkin(model);
            // BagLayer needs a PlayerModel parent, so a renderer of any other kind is skipped.
            if (renderer instanceof PlayerRenderer player) {
                player.addLayer(new BagLayer(player, event.getEntityModels()));
            }
        }
    }

    /** Hides the layer effect from the inventory and the HUD. */
    private static void onClientExtensions(RegisterClientExtensionsEvent event) {
        // Only the display is changed; the effect is still registered and applied as usual.
        event.registerMobEffect(new IClientMobEffectExtensions() {
            @Override
            public boolean isVisibleInInventory(MobEffectInstance instance) { return false; }

            @Override
            public boolean isVisibleInGui(MobEffectInstance instance) { return false; }
        }, AtmosEffects.LAYER);
    }

    /** Surveying works above the configured blind layer, or anywhere while a sounding glass is held in either hand. */
    static boolean maySurvey(Player player) {
        String dimension = player.level().dimension().location().toString();
        // The comparison is strict: with a blind-from value of 3, layer 2 may be surveyed
        // bare-handed, while layer 3 and deeper need the glass in either hand.
        int layer = PolisApi.client().layerAt(dimension, player.getBlockX(), player.getBlockZ());
        return layer < AtmosConfig.surveyBlindFromLayer()
                || player.getMainHandItem().is(AtmosItems.SOUNDING_GLASS.get())
                || player.getOffhandItem().is(AtmosItems.SOUNDING_GLASS.get());
    }

    /** Adds tainted and contaminated lines to item tooltips. */
    static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        // The tainted and contaminated checks are independent, so a stack can show both pairs of
        // lines, tainted first.
        if (stack.has(AtmosComponents.TAINTED.get())) {
            event.getToolTip().add(Component.translatable("polis_atmos.tooltip.tainted").withStyle(ChatFormatting.RED));
            event.getToolTip().add(Component.translatable("polis_atmos.tooltip.tainted_how").withStyle(ChatFormatting.GRAY));
        }
        // -1 means the stack is not contaminated.
        int layer = Contamination.layerOf(stack);
        // The layer number becomes part of the band key, so layer 2 names polis.ui.dark_band_2.
        if (layer != -1) {
            event.getToolTip().add(Component.translatable("polis_atmos.tooltip.contaminated",
                    Component.translatable("polis.ui.dark_band_" + layer)).withStyle(ChatFormatting.RED));
            event.getToolTip().add(Component.translatable("polis_atmos.tooltip.contaminated_how")
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
