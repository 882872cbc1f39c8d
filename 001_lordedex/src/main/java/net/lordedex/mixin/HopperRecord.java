/*
 * Wraps a hopper's two transfer routines, ejecting and pulling in. Each builds a Witness.Hop from
 * two positions before the original runs, passes it to Witness.hopped only when the original
 * returns true, and returns that result unchanged.
 */
package net.lordedex.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.Hopper;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.lordedex.server.Witness;

import org.spongepowered.asm.mixin.Mixin;

/** Records items a hopper moves ({@link net.lordedex.server.Witness}). */
@Mixin(HopperBlockEntity.class)
public abstract class HopperRecord {

    @WrapMethod(method = "ejectItems")
    private static boolean polisRecordEject(
            Level level, BlockPos pos, HopperBlockEntity hopper, Operation<Boolean> original) {
        // For ejecting, the second position is the neighbour the hopper's FACING property points
        // to, and the flag is true.
        Witness.Hop hop = Witness.hop(level, pos,
                pos.relative(hopper.getBlockState().getValue(HopperBlock.FACING)), hopper, true);
        boolean moved = original.call(level, pos, hopper);
        if (moved) Witness.hopped(hop);
        return moved;
    }

    @WrapMethod(method = "suckInItems")
    private static boolean polisRecordSuck(
            Level level, Hopper hopper, Operation<Boolean> original) {
        // The hopper's coordinates become a block position; the block above comes first and the
        // hopper's own second, with false.
        BlockPos at = BlockPos.containing(hopper.getLevelX(), hopper.getLevelY(), hopper.getLevelZ());
        Witness.Hop hop = Witness.hop(level, at.above(), at, hopper, false);
        boolean moved = original.call(level, hopper);
        if (moved) Witness.hopped(hop);
        return moved;
    }
}
