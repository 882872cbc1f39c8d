package net.lordedex.atmos.mixin;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.lordedex.atmos.oil.PumpjackShare;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Replaces the yield of each pumpjack stroke, before it is clamped to the
 * hole's oil amount, with the share {@link PumpjackShare} grants.
 */
@Mixin(targets = "com.jesz.createdieselgenerators.content.pumpjack.PumpjackHoleBlockEntity", remap = false)
public abstract class PumpjackStrokeShare {

    /**
     * The hole's remaining oil, read so the share can see it before the original clamp runs.
     */
    @Shadow(remap = false)
    public int oilAmount;

    // The first argument of the first Mth.clamp call is the stroke's yield.
    @ModifyArg(method = "pumpjackRotation(Z)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/util/Mth;clamp(III)I", ordinal = 0),
            index = 0, remap = false)
    private int polisAtmosShareStroke(int strokeYield) {
        // The mixin is merged into the target, so this is the block entity itself.
        BlockEntity be = (BlockEntity) (Object) this;
        // Whatever is returned still passes through the original clamp call.
        return PumpjackShare.stroke(be.getLevel(), be.getBlockPos(), strokeYield, this.oilAmount);
    }
}
