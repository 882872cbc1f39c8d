package net.lordedex.mixin.create;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.lordedex.record.Machines;
import net.lordedex.watch.Actor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Marks Create's block-breaking kinetic machines as the actor while they
 * break a block, so the break is booked to the machine.
 */
@Pseudo
@Mixin(targets = "com.simibubi.create.content.kinetics.base.BlockBreakingKineticBlockEntity",
        remap = false)
public abstract class BreakerRecord {

    /**
     * The target class belongs to another mod and may be absent, so the reference cannot resolve
     * at build time and is not remapped.
     */
    @SuppressWarnings("UnresolvedMixinReference")
    @WrapMethod(method = "onBlockBroken(Lnet/minecraft/world/level/block/state/BlockState;)V",
            remap = false)
    private void polisRecordOnBlockBroken(BlockState state, Operation<Void> original) {
        // Enter the machine around the whole call and restore the outer actor after.
        Actor outer = Machines.enter(Machines.of((BlockEntity) (Object) this));
        // finally puts back the outer actor even when the break throws, so the machine is never
        // left as the actor for later changes.
        try {
            original.call(state);
        } finally {
            Machines.leave(outer);
        }
    }
}
