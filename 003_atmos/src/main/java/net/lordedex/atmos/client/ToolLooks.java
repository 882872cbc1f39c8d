package net.lordedex.atmos.client;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.heart.HeartChargeItem;
import net.lordedex.atmos.registry.AtmosItems;

/**
 * Item model properties for the tools: {@code cutting} is 1 while an entity is using the cutting
 * torch, and {@code ripeness} grows with a heart charge's exposure
 * ({@link net.lordedex.atmos.heart.HeartChargeItem#exposure}) against the configured charge time.
 */
public final class ToolLooks {

    public static final ResourceLocation CUTTING =
            ResourceLocation.fromNamespaceAndPath("polis_atmos", "cutting");
    public static final ResourceLocation RIPENESS =
            ResourceLocation.fromNamespaceAndPath("polis_atmos", "ripeness");

    private ToolLooks() {}

    public static void init(IEventBus modBus) {
        // Client setup runs off the main thread, so registration is queued onto it.
        modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(ToolLooks::register));
    }

    /** Queued from client setup onto the main thread. */
    private static void register() {
        ItemProperties.register(AtmosItems.CUTTING_TORCH.get(), CUTTING,
                (stack, level, entity, seed) ->
                        entity != null && entity.isUsingItem() && entity.getUseItem() == stack ? 1.0F : 0.0F);

        ItemProperties.register(AtmosItems.HEART_CHARGE.get(), RIPENESS,
                (stack, level, holder, seed) -> Math.min(1.0F,
                        (float) HeartChargeItem.exposure(stack) / Math.max(1, AtmosConfig.heartChargeSeconds())));
    }
}
