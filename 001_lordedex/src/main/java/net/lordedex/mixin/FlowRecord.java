/*
 * Wraps two steps of fluid spreading: the whole spread call is bracketed by Witness.spreading and
 * Witness.spread, and each spreadTo reports its target position and the state it was given as
 * replaced to Witness.flowed.
 */
package net.lordedex.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.lordedex.server.Witness;

import org.spongepowered.asm.mixin.Mixin;

/** Records blocks that spreading fluid replaces ({@link net.lordedex.server.Witness}). */
@Mixin(FlowingFluid.class)
public abstract class FlowRecord {

    @WrapMethod(method = "spread")
    private void polisRecordSpreadFrom(
            Level level, BlockPos pos, FluidState state, Operation<Void> original) {
        // The value from spreading is passed back to spread in the finally block, so it is
        // restored even if the original throws.
        long previous = Witness.spreading(level, pos);
        try { original.call(level, pos, state); }
        finally { Witness.spread(previous); }
    }

    @WrapMethod(method = "spreadTo")
    private void polisRecordSpreadTo(
            LevelAccessor level, BlockPos pos, BlockState was, Direction direction, FluidState fluid,
            Operation<Void> original) {
        original.call(level, pos, was, direction, fluid);
        // flowed is called only after the original write has returned.
        Witness.flowed(level, pos, was);
    }
}
