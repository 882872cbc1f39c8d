/*
 * Wraps Create's block-destroying helper. When no player is passed, a Witness snapshot of the
 * position is taken before the original runs, and afterwards the break is reported through
 * Witness.machineBroke with the actor from Machines.current. Breaks with a player go through
 * untouched.
 */
package net.lordedex.mixin.create;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.lordedex.record.Machines;
import net.lordedex.server.Witness;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Records blocks that Create destroys with no player behind the break, and
 * books them to the current machine.
 */
@Pseudo
@Mixin(targets = "com.simibubi.create.foundation.utility.BlockHelper", remap = false)
public abstract class DrillRecord {

    @SuppressWarnings("UnresolvedMixinReference")
    @WrapMethod(method = "destroyBlockAs(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/entity/player/Player;"
            + "Lnet/minecraft/world/item/ItemStack;FLjava/util/function/Consumer;)V",
            remap = false)
    private static void polisRecordDestroyBlockAs(
            Level level, BlockPos pos, Player player, ItemStack tool, float effectChance,
            Consumer<ItemStack> drops, Operation<Void> original) {
        // Only a break without a player is the machine's.
        Witness.Before saved = player == null ? Witness.before(level, pos, true) : null;
        original.call(level, pos, player, tool, effectChance, drops);
        // saved is null exactly when a player was passed, so player breaks are never reported;
        // Machines.current is read after the original call, so the actor in effect when it
        // finishes is the one booked.
        if (saved != null) Witness.machineBroke(saved, Machines.current());
    }
}
