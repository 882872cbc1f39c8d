/*
 * Wraps the fire block's burn-out check so a Witness snapshot of the position is taken before the
 * check runs and handed to Witness.burnt after it returns.
 */
package net.lordedex.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FireBlock;
import net.lordedex.server.Witness;

import org.spongepowered.asm.mixin.Mixin;

/** Records blocks that fire burns away ({@link net.lordedex.server.Witness}). */
@Mixin(FireBlock.class)
public abstract class BurnRecord {

    @WrapMethod(method = "checkBurnOut")
    private void polisRecordBurn(
            Level level, BlockPos pos, int chance, RandomSource random, int age, Direction face,
            Operation<Void> original) {
        // The snapshot must come before the original call, since the check may change the block at
        // pos.
        Witness.Before saved = Witness.before(level, pos, false);
        original.call(level, pos, chance, random, age, face);
        Witness.burnt(saved);
    }
}
