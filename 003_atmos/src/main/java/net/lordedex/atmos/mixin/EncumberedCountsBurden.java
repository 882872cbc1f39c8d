/*
 * Adds two weights to the player total returned by the weight handler's calculateWeight. These are
 * the burden Burden.onPlayer finds, weighed with the handler's own per-stack formula, and the
 * cargo the player leads. The curios mixin in this package hooks the same return, so both
 * additions stack.
 */
package net.lordedex.atmos.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.lordedex.atmos.post.Burden;
import net.lordedex.atmos.post.Cargo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Encumbered's single weight number, joined by the burden it does not count
 * on the player and by the cargo the player leads.
 */
@Mixin(targets = "com.khofonyx.encumbered.common.events.PlayerWeightHandler", remap = false)
public abstract class EncumberedCountsBurden {

    /**
     * Binds to the target class's own per-stack weight method; this body is replaced at apply time
     * and never runs.
     */
    @Shadow
    public static float calculateInventory(ItemStack stack) {
        throw new AssertionError("shadowed");
    }

    /**
     * cancellable is needed so the computed return value can be replaced at RETURN.
     */
    @Inject(method = "calculateWeight(Lnet/minecraft/world/entity/player/Player;)F",
            at = @At("RETURN"), cancellable = true, remap = false)
    private static void polisAtmosAddBurden(Player player, CallbackInfoReturnable<Float> cir) {
        double added = Burden.onPlayer(player, stack -> calculateInventory(stack))
                + Cargo.ledBy(player);
        // A total of zero or less leaves the original weight untouched.
        if (added > 0) {
            cir.setReturnValue(cir.getReturnValueF() + (float) added);
        }
    }
}
