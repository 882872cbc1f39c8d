package net.lordedex.client;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.lordedex.PolisMod;
import net.lordedex.client.screen.PolisWindow;

/** The client-only event handlers of Polis. Static per bus convention. */
@EventBusSubscriber(modid = "polis", value = Dist.CLIENT)
public final class PolisClientEvents {
    private PolisClientEvents() {
    }

    /** Registers the Polis keys, with the hunt view installed first, and wires the
     *  border view's toggle, tick and side count and the window into the client. */
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        // Installed before keys() is read, so the hunt-cells key is in the array registered here.
        PolisClient.installHuntView();
        for (KeyMapping key : PolisClient.keys()) {
            event.register(key);
        }
        // From here on hasWall() is true, and the border key toggles the real wall instead of
        // reporting it unavailable.
        PolisClient.install(BorderView::toggle, BorderView::tick,
            BorderView::found, PolisWindow::new);
        PolisMod.LOGGER.info("Polis client ready - press {} to open the registry.",
            PolisClient.openKeyName());
    }

    /** Registers the hunt-cell shader. */
    public static void onRegisterShaders(RegisterShadersEvent event) {
        HuntShader.register(event);
    }

    /** Unregisters the encumbrance drawers from the game event bus. */
    public static void onClientSetup(FMLClientSetupEvent event) {
        for (Class<?> drawer : Encumbrance.drawers()) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.unregister(drawer);
        }
    }

    /** Adds an item's weight line to its tooltip. */
    @SubscribeEvent
    public static void onTooltip(net.neoforged.neoforge.event.entity.player.ItemTooltipEvent event) {
        net.minecraft.network.chat.Component weight = Encumbrance.tooltip(event.getItemStack());
        // A null line adds nothing to the tooltip.
        if (weight != null) {
            event.getToolTip().add(weight);
        }
    }

    /** Forget the connection's client state and the hunt view when leaving a world. */
    @SubscribeEvent
    public static void onLoggingOut(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        PolisClient.loggingOut();
        // Runs after PolisClient.loggingOut, which has already saved and dropped the pins.
        HuntView.forget();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        PolisClient.tick();
    }

    /** Runs the inspector's work at the head of the client tick. */
    @SubscribeEvent
    public static void onClientTickStart(ClientTickEvent.Pre event) {
        // Pre fires before Post, so the inspector's key work runs ahead of PolisClient.tick in the
        // same tick.
        PolisClient.beforeTick();
    }

    /** Dresses player name tags with their badges. */
    @SubscribeEvent
    public static void onNameTag(net.neoforged.neoforge.client.event.RenderNameTagEvent event) {
        // Non-player entities and null content pass through unchanged.
        event.setContent(PolisClient.nameTag(event.getEntity(), event.getContent()));
    }
}
