package net.lordedex.atmos.mixin;

import net.minecraft.world.inventory.AnvilMenu;
import net.lordedex.atmos.contamination.Contamination;
import net.lordedex.atmos.contamination.ContaminationRule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The anvil joins two items, and the result answers for both: each time
 * {@code AnvilMenu#createResult} runs, the deeper layer of the two inputs
 * stamps the result.
 */
@Mixin(AnvilMenu.class)
public abstract class AnvilCarriesContamination {

    /**
     * Slot indices within AnvilMenu: the two inputs, then the output.
     */
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    private static final int RESULT = 2;

    /**
     * At RETURN the result slot already holds what createResult built, so the stamp lands on the
     * final item each time the result is recomputed.
     */
    @Inject(method = "createResult", at = @At("RETURN"))
    private void polisAtmosCarryContamination(CallbackInfo ci) {
        AnvilMenu self = (AnvilMenu) (Object) this;
        int deepest = ContaminationRule.deeper(
                Contamination.layerOf(self.getSlot(LEFT).getItem()),
                Contamination.layerOf(self.getSlot(RIGHT).getItem()));
        Contamination.stamp(self.getSlot(RESULT).getItem(), deepest);
    }
}
