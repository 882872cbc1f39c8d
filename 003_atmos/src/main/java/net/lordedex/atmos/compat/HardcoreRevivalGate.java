package net.lordedex.atmos.compat;

import net.blay09.mods.balm.api.Balm;
import net.blay09.mods.hardcorerevival.api.PlayerAboutToKnockOutEvent;
import net.minecraft.world.entity.player.Player;
import net.lordedex.api.PolisApi;

/**
 * Hooks Hardcore Revival's knockout: a player about to be knocked out where no layer lies at
 * their position is not knocked out. Decided on the server only.
 */
public final class HardcoreRevivalGate {

    private HardcoreRevivalGate() {}

    public static void install() {
        // Registered through Balm's event bus. Each call adds another listener.
        Balm.getEvents().onEvent(PlayerAboutToKnockOutEvent.class, HardcoreRevivalGate::onAboutToKnockOut);
    }

    static void onAboutToKnockOut(PlayerAboutToKnockOutEvent event) {
        Player player = event.getPlayer();
        // Only the server knows the layers; the client leaves the event alone.
        if (player.level().isClientSide()) return;
        String dimension = player.level().dimension().location().toString();
        // -1 is taken as no layer at this column; only then is the knockout cancelled.
        if (PolisApi.server().layerAt(dimension, player.getBlockX(), player.getBlockZ()) == -1) {
            event.setCanceled(true);
        }
    }
}
