// Stand-in for Minecraft's Gui: the in-game HUD: the mods' layers below all, the hotbar (missing art: grey boxes, with the items' counts), the action-bar line (3 s), the chat and the mods' layers above all; RenderGuiEvent.Pre and .Post are posted around it.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    private static final ResourceLocation HOTBAR = ResourceLocation.withDefaultNamespace("hud/hotbar");

    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessage;
    private int overlayTime;
    public int leftHeight = 39;
    public int rightHeight = 39;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private final java.util.List<LayeredDraw.Layer> below = new java.util.ArrayList<>();
    private final java.util.List<LayeredDraw.Layer> above = new java.util.ArrayList<>();

    /** The layers the mods registered (RegisterGuiLayersEvent), drawn in the order given. */
    public void addLayers(net.neoforged.neoforge.client.event.RegisterGuiLayersEvent event) {
        below.addAll(event.below().values());
        above.addAll(event.above().values());
    }

    public ChatComponent getChat() { return chat; }

    /** One client tick: the chat's lines age, the action-bar line fades after 3 seconds. */
    public void tick() {
        chat.tick();
        if (overlayTime > 0 && --overlayTime == 0) overlayMessage = null;
    }

    /** The line over the hotbar (printed to the console too). */
    public void setOverlayMessage(Component message) {
        overlayMessage = message;
        overlayTime = 60;
        System.out.println("[bar] " + message.getString());
    }

    public void render(GuiGraphics graphics, DeltaTracker delta) {
        if (NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, delta)).isCanceled()) return;
        leftHeight = 39;
        rightHeight = 39;
        for (LayeredDraw.Layer layer : below) layer.render(graphics, delta);
        int width = graphics.guiWidth(), height = graphics.guiHeight();
        // The selected-slot frame and the offhand slot are left out here, unlike the game's
        // hotbar.
        if (minecraft.player != null) {
            int left = width / 2 - 91;
            graphics.blitSprite(HOTBAR, left, height - 22, 182, 22);
            Inventory inventory = minecraft.player.getInventory();
            for (int slot = 0; slot < 9; slot++) {
                int x = left + 3 + slot * 20, y = height - 19;
                graphics.renderItem(inventory.items.get(slot), x, y);
                graphics.renderItemDecorations(minecraft.font, inventory.items.get(slot), x, y);
            }
        }
        if (overlayMessage != null) {
            // Drawn fully opaque until it goes; the game fades the line out over its last ticks.
            graphics.drawCenteredString(minecraft.font, overlayMessage, width / 2, height - 68, 0xFFFFFFFF);
        }
        chat.render(graphics, minecraft.font, height);
        for (LayeredDraw.Layer layer : above) layer.render(graphics, delta);
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, delta));
    }
}
