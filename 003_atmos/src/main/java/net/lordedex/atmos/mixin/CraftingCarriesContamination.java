/*
 * Stamps each crafting-table result with the deepest contamination layer found across the whole
 * grid. The hook runs inside slotChangedCraftingGrid right after the result container's setItem
 * call, so the stack it stamps is the one just placed. The grid is folded slot by slot through
 * ContaminationRule.deeper, and the total goes to Contamination.stamp.
 */
package net.lordedex.atmos.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.lordedex.atmos.contamination.Contamination;
import net.lordedex.atmos.contamination.ContaminationRule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * What comes out of the crafting table wears what went in: once the result
 * is set, it is stamped with the deepest layer of anything in the grid.
 */
@Mixin(CraftingMenu.class)
public abstract class CraftingCarriesContamination {

    /**
     * Because of shift AFTER, the result slot already holds the new stack when this method reads
     * it.
     */
    @Inject(method = "slotChangedCraftingGrid",
            at = @At(value = "INVOKE", shift = At.Shift.AFTER,
                    target = "Lnet/minecraft/world/inventory/ResultContainer;setItem(ILnet/minecraft/world/item/ItemStack;)V"))
    private static void polisAtmosCarryContamination(AbstractContainerMenu menu, Level level,
                                                     Player player, CraftingContainer grid, ResultContainer result,
                                                     RecipeHolder<CraftingRecipe> recipe, CallbackInfo ci) {
        // -1 is the seed that deeper folds each slot's layer into; a grid with no slots stamps the
        // result with -1.
        int deepest = -1;
        // Every slot is visited, empty ones included, so layerOf decides what an empty stack
        // contributes.
        for (int i = 0; i < grid.getContainerSize(); i++) {
            deepest = ContaminationRule.deeper(deepest, Contamination.layerOf(grid.getItem(i)));
        }
        // Slot 0 is the result container's only output slot read here.
        Contamination.stamp(result.getItem(0), deepest);
    }
}
