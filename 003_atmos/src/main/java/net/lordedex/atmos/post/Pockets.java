/*
 * Visits every stack a player carries, including stacks nested inside other stacks. It starts from
 * the plain walk and from worn Curios items, then recurses through Burden.slots with a growing
 * depth. Each visit gets a write-back callback. For a nested stack, that callback also writes back
 * each enclosing holder up to the outermost one.
 */
package net.lordedex.atmos.post;

import java.util.function.Consumer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.lordedex.api.Carried;
import net.lordedex.atmos.compat.CuriosWeight;

public final class Pockets implements Carried {

    @Override
    public void each(Player player, Visit visit) {
        // Wraps the caller's visitor so that each top-level stack is visited first and then
        // descended into.
        Visit deep = (stack, back) -> {
            visit.accept(stack, back);
            into(stack, back, 0, visit);
        };
        PLAIN.each(player, deep);
        CuriosWeight.worn(player, deep);
    }

    private static void into(ItemStack holder, Consumer<ItemStack> holderBack, int depth,
                             Visit visit) {
        Burden.slots(holder, depth, (held, putBack) -> {
            // Empty slots are neither visited nor searched.
            if (held.isEmpty()) {
                return;
            }
            // Writing a nested stack back also writes back the holder that contains it.
            Consumer<ItemStack> back = putBack == null ? null : carried -> {
                putBack.accept(carried);
                if (holderBack != null) {
                    holderBack.accept(holder);
                }
            };
            visit.accept(held, back);
            // Recursion passes the chained callback down, so a stack three levels deep writes back
            // all three holders, innermost first.
            into(held, back, depth + 1, visit);
        });
    }
}
