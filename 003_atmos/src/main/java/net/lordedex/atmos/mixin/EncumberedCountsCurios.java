/*
 * Adds the weight of worn curio gear to the player total that calculateWeight returns. A
 * Burden.whole built from the handler's own per-stack formula and the player's registry access is
 * handed to CuriosWeight.of. That way worn items weigh what the same items would weigh if carried.
 */
package net.lordedex.atmos.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.lordedex.atmos.compat.CuriosWeight;
import net.lordedex.atmos.post.Burden;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Worn curio gear joins the one weight number Encumbered computes, at the
 * weight its own formula assigns that gear when carried.
 */
@Mixin(targets = "com.khofonyx.encumbered.common.events.PlayerWeightHandler", remap = false)
public abstract class EncumberedCountsCurios {

    /**
     * Binds to the target's per-stack weight method; the body here is never executed.
     */
    @Shadow
    public static float calculateInventory(ItemStack stack) {
        throw new AssertionError("shadowed");
    }

    @Inject(method = "calculateWeight(Lnet/minecraft/world/entity/player/Player;)F",
            at = @At("RETURN"), cancellable = true, remap = false)
    private static void polisAtmosAddCurios(Player player, CallbackInfoReturnable<Float> cir) {
        // Passing the shadowed method makes worn items go through the same formula the handler
        // uses for inventory.
        var whole = Burden.whole(stack -> calculateInventory(stack), player.registryAccess());
        float worn = CuriosWeight.of(player, whole);
        // Only a positive curio weight changes the return value.
        if (worn > 0) {
            cir.setReturnValue(cir.getReturnValueF() + worn);
        }
    }
}
