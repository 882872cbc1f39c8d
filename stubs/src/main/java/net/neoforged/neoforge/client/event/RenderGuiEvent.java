// Stand-in for NeoForge's RenderGuiEvent: posted before (cancellable) and after the HUD is drawn.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderGuiEvent extends Event {
    private final GuiGraphics graphics;
    /**
     * Kept but never handed out here, while NeoForge's event returns it through getPartialTick.
     */
    private final DeltaTracker partialTick;

    protected RenderGuiEvent(GuiGraphics graphics, DeltaTracker partialTick) {
        this.graphics = graphics;
        this.partialTick = partialTick;
    }

    public GuiGraphics getGuiGraphics() { return graphics; }

    public static class Pre extends RenderGuiEvent implements ICancellableEvent {
        public Pre(GuiGraphics graphics, DeltaTracker partialTick) { super(graphics, partialTick); }
    }

    public static class Post extends RenderGuiEvent {
        public Post(GuiGraphics graphics, DeltaTracker partialTick) { super(graphics, partialTick); }
    }
}
