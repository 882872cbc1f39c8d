// Stand-in for NeoForge's GrindstoneEvent: the grindstone's two inputs, top and bottom.
package net.neoforged.neoforge.event;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class GrindstoneEvent extends Event {
    private final ItemStack top;
    private final ItemStack bottom;

    protected GrindstoneEvent(ItemStack top, ItemStack bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    public ItemStack getTopItem() { return top; }

    public ItemStack getBottomItem() { return bottom; }

    /** An item was placed in the grindstone; cancelling leaves it with no output. */
    public static class OnPlaceItem extends GrindstoneEvent implements ICancellableEvent {
        /**
         * No output or experience setters, unlike NeoForge.
         */
        public OnPlaceItem(ItemStack top, ItemStack bottom) {
            super(top, bottom);
        }
    }
}
