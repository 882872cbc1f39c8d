/*
 * Cancels a weight packet to a player when the weight equals the last value recorded for that
 * player. Each call records the new weight, then compares it with the value it displaced.
 */
package net.lordedex.atmos.mixin;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A weight identical to the last one sent to the same player cannot change
 * anything, so it is not sent.
 */
@Mixin(targets = "com.khofonyx.encumbered.networking.NetworkingHandler", remap = false)
public abstract class EncumberedSkipsUnchangedWeight {

    /**
     * Weak keys let entries vanish once a player object is no longer referenced; access is
     * synchronized because WeakHashMap is not.
     */
    private static final Map<ServerPlayer, Float> polis$last = new WeakHashMap<>();

    @Inject(method = "sendWeightToClient(Lnet/minecraft/server/level/ServerPlayer;F)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void polisAtmosSkipUnchanged(ServerPlayer serverPlayer, float weight, CallbackInfo ci) {
        Float previous;
        synchronized (polis$last) {
            // put both stores the new weight and returns the old one, so the record stays current
            // even when the send is cancelled.
            previous = polis$last.put(serverPlayer, weight);
        }
        // The first send to a player always goes out because previous is null; the Float unboxes
        // here, so 3.5 after 3.5 is skipped.
        if (previous != null && previous == weight) {
            ci.cancel();
        }
    }
}
