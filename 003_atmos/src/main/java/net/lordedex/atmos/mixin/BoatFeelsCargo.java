/*
 * Scales the velocity change that one boat control step produces by the share Cargo reports for
 * the controlling rider. The HEAD injection records the velocity before controlBoat runs. The TAIL
 * injection reads that value back, clears it, and rebuilds the velocity as before plus share times
 * the change. The two hooks work as a pair on the same boat, and the stored field is the only
 * state they share.
 */
package net.lordedex.atmos.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;
import net.lordedex.atmos.post.Cargo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The boat's whole acceleration stroke is bracketed and only the cargo's
 * share of the change is carried through.
 */
@Mixin(Boat.class)
public abstract class BoatFeelsCargo {

    /**
     * Holds the pre-stroke velocity between the two hooks; it is null outside a controlBoat call.
     */
    @Unique
    private Vec3 polis$beforeStroke;

    @Inject(method = "controlBoat()V", at = @At("HEAD"))
    private void polis$beforeStroke(CallbackInfo info) {
        polis$beforeStroke = ((Boat) (Object) this).getDeltaMovement();
    }

    @Inject(method = "controlBoat()V", at = @At("TAIL"))
    private void polis$scaleStroke(CallbackInfo info) {
        Boat self = (Boat) (Object) this;
        Vec3 before = polis$beforeStroke;
        // Clearing it first means a stale value never carries over to a later stroke, even when
        // this call returns early.
        polis$beforeStroke = null;
        LivingEntity rider = self.getControllingPassenger();
        if (before == null || rider == null) {
            return;
        }
        double share = Cargo.shareOf(rider);
        // A share of 1 or more leaves the stroke as the boat computed it.
        if (share >= 1) {
            return;
        }
        Vec3 after = self.getDeltaMovement();
        // Only the change is scaled: before (0,0,0), after (0.04,0,0) and share 0.5 give
        // (0.02,0,0).
        self.setDeltaMovement(before.add(after.subtract(before).scale(share)));
    }
}
