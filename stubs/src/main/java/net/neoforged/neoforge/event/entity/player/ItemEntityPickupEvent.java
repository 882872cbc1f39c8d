// Stand-in for NeoForge's ItemEntityPickupEvent: a player picks up (part of) a stack lying in the world.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public abstract class ItemEntityPickupEvent extends Event {
    private final Player player;
    private final ItemEntity item;

    protected ItemEntityPickupEvent(Player player, ItemEntity item) {
        this.player = player;
        this.item = item;
    }

    public Player getPlayer() { return player; }

    public ItemEntity getItemEntity() { return item; }

    /** After the pickup: what the stack was, and what is left of it. */
    public static class Post extends ItemEntityPickupEvent {
        private final ItemStack original;

        public Post(Player player, ItemEntity item, ItemStack original) {
            super(player, item);
            this.original = original;
        }

        public ItemStack getOriginalStack() { return original; }

        public ItemStack getCurrentStack() { return getItemEntity().getItem(); }
    }
}
