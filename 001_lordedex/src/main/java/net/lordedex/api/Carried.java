package net.lordedex.api;

/**
 * Walks every stack a player carries. `visit` is called once per stack; `put`
 * writes the (possibly empty) replacement back to that slot.
 */
@FunctionalInterface
public interface Carried {
    /** Visits every carried stack in place. */
    void each(net.minecraft.world.entity.player.Player player, Visit visit);

    @FunctionalInterface
    interface Visit {
        void accept(net.minecraft.world.item.ItemStack stack, java.util.function.Consumer<net.minecraft.world.item.ItemStack> put);
    }

    /** Vanilla: the player's own rows and the cursor. */
    Carried PLAIN = (player, visit) -> {
        var inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            // The lambda needs an effectively final copy of the loop index.
            final int at = slot;
            visit.accept(inventory.getItem(slot), put -> inventory.setItem(at, put));
        }
        // The cursor stack is visited last, after every inventory slot; its put replaces what the
        // cursor holds.
        visit.accept(player.containerMenu.getCarried(), put -> player.containerMenu.setCarried(put));
    };
}
