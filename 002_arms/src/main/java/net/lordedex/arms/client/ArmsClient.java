package net.lordedex.arms.client;

import org.lwjgl.glfw.GLFW;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.lordedex.arms.art.ArtService;
import net.lordedex.arms.net.ArmsPayloads;

/**
 * The client side of the arts: the technique key, held and released, told to the server with the time it was
 * held, and the art the server performed, which keeps the key quiet until it is over.
 */
public final class ArmsClient {

    /** The key a technique is held on. */
    public static final KeyMapping TECHNIQUE = new KeyMapping("key.polis_arms.technique", GLFW.GLFW_KEY_R,
            "key.categories.gameplay");

    /** When the held key went down, in ms; -1 while it is up. */
    private static long heldSince = -1;

    /** Ticks left of the art the server is performing. */
    private static int performing;

    /** Hooks the key onto the mod bus and the key's watch onto the client tick. */
    public static void init(IEventBus modBus) {
        modBus.addListener(ArmsClient::onRegisterKeys);
        NeoForge.EVENT_BUS.addListener(ArmsClient::onClientTick);
    }

    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(TECHNIQUE);
    }

    /**
     * Watches the key each tick: down begins a hold; up releases it with the time held; a menu opened over the hold,
     * or leaving the world, cancels it. A press during a performance is ignored.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        // Counts down before any other check, so a performance runs out even while no world is
        // connected.
        if (performing > 0) {
            performing--;
        }
        Minecraft client = Minecraft.getInstance();
        // Without a connection the hold is dropped and nothing is sent.
        if (client.getConnection() == null) {
            heldSince = -1;
            return;
        }
        long now = Util.getMillis();
        if (heldSince < 0) {
            // A hold begins only with no screen open and no art running; BEGIN goes to the server
            // at once.
            if (TECHNIQUE.isDown() && client.screen == null && performing == 0) {
                heldSince = now;
                send(ArtService.BEGIN, 0);
            }
        } else if (client.screen != null) {
            heldSince = -1;
            send(ArtService.CANCEL, 0);
        } else if (!TECHNIQUE.isDown()) {
            // Held time is wall-clock milliseconds, so it does not depend on the tick rate.
            long held = now - heldSince;
            heldSince = -1;
            send(ArtService.RELEASE, held);
        }
    }

    /** The server performed an art: the key stays quiet until it is over. */
    public static void performed(ArmsPayloads.ArtPerformed performed) {
        // Replaces any count left, and clears the hold so letting go of the key sends no RELEASE.
        performing = performed.ticks();
        heldSince = -1;
    }

    private static void send(int phase, long heldMillis) {
        PacketDistributor.sendToServer(new ArmsPayloads.ArtRequest(phase, heldMillis));
    }

    private ArmsClient() {
    }
}
