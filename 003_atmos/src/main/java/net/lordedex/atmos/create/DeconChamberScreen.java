package net.lordedex.atmos.create;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.lordedex.atmos.registry.AtmosItems;

/**
 * Screen of the decontamination chamber: a beveled panel with slot wells, a water gauge, a
 * progress arrow with percentage, and up to three lines of status text below the grids.
 */
public final class DeconChamberScreen extends AbstractContainerScreen<DeconChamberMenu> {

    private static final ResourceLocation ARROW = ResourceLocation.withDefaultNamespace("container/furnace/burn_progress");
    // Progress arrow between the input and output grids.
    private static final int ARROW_X = 87;
    private static final int ARROW_Y = 27;
    private static final int ARROW_W = 24;
    private static final int ARROW_H = 16;

    // Percentage text under the arrow.
    private static final int PERCENT_Y = 46;

    private static final int GAUGE_X = 8;
    private static final int GAUGE_Y = 18;
    private static final int GAUGE_W = 12;
    private static final int GAUGE_H = 52;

    private static final int STATUS_X = 8;
    private static final int STATUS_Y = 82;
    // Status text wraps to at most three lines above the inventory label.
    private static final int STATUS_W = 160;
    private static final int STATUS_LINES = 3;
    private static final int LINE = 10;

    private static final int TILE = 16;

    private static final int PANEL = 0xFFC6C6C6;
    private static final int LIGHT = 0xFFFFFFFF;
    private static final int SHADE = 0xFF555555;
    private static final int EDGE = 0xFF000000;
    private static final int WELL = 0xFF8B8B8B;
    private static final int WELL_DARK = 0xFF373737;
    private static final int GHOST = 0x99C6C6C6;
    private static final int LABEL = 0x404040;
    private static final int ARROW_EMPTY = 0xFF8B8B8B;

    // Unpacking the fluid tint into colour channels.
    private static final float CHANNEL = 255.0F;
    private static final int RED_SHIFT = 16;
    private static final int GREEN_SHIFT = 8;
    private static final int BYTE = 0xFF;

    public DeconChamberScreen(DeconChamberMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = DeconChamberMenu.WIDTH;
        this.imageHeight = DeconChamberMenu.HEIGHT;
        // 206 - 94 = 112, which is 12 px above the backpack row at INVENTORY_Y 124.
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after super.render so the gauge and arrow tooltips sit above the slots and items.
        renderTooltip(graphics, mouseX, mouseY);
        if (inside(mouseX, mouseY, GAUGE_X, GAUGE_Y, GAUGE_W, GAUGE_H)) {
            // 8000 is also the full-scale value of the gauge fill, so the two must stay in step.
            graphics.renderTooltip(font, Component.translatable("polis_atmos.goggles.decon.water",
                menu.data(3), 8000), mouseX, mouseY);
        } else if (inside(mouseX, mouseY, ARROW_X, ARROW_Y, ARROW_W, ARROW_H)) {
            graphics.renderTooltip(font, status(), mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;

        panel(graphics, x, y, imageWidth, imageHeight);

        for (Slot slot : menu.slots) {
            // Slots are inset by one pixel, so the 18 px well starts one pixel up and left of the
            // 16 px item.
            well(graphics, x + slot.x - 1, y + slot.y - 1);
        }

        gauge(graphics, x + GAUGE_X, y + GAUGE_Y);
        arrow(graphics, x + ARROW_X, y + ARROW_Y);

        ghostFilter(graphics);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderLabels(graphics, mouseX, mouseY);

        // Percentage centred under the arrow, only while a batch is running.
        int progress = menu.data(0);
        int target = menu.data(1);
        // A target of 0 means no batch is running, so no percentage is shown.
        if (target > 0) {
            String percent = DeconChamberBlockEntity.percent(progress, target) + "%";
            // Centred under the arrow: a text 18 px wide lands at 87 + (24 - 18) / 2 = 90.
            graphics.drawString(font, percent, ARROW_X + (ARROW_W - font.width(percent)) / 2, PERCENT_Y, LABEL, false);
        }

        DeconChamberBlockEntity.Status state = statusNow();
        // getColor is null for formats that are not colours, hence the LABEL fallback.
        Integer colour = DeconStatus.colour(state).getColor();
        List<FormattedCharSequence> lines = font.split(status(), STATUS_W);
        // Extra wrapped lines are dropped: 82 + 3 * 10 = 112 reaches the inventory label.
        for (int i = 0; i < Math.min(STATUS_LINES, lines.size()); i++) {
            graphics.drawString(font, lines.get(i), STATUS_X, STATUS_Y + i * LINE,
                colour == null ? LABEL : colour, false);
        }
    }

    /** The status synced from the server; the tooltip and the text lines both use it. */
    private DeconChamberBlockEntity.Status statusNow() {
        return DeconChamberBlockEntity.statusOf(menu.data(2));
    }

    private Component status() {
        return DeconStatus.line(statusNow(),
            menu.data(0),
            menu.data(1),
            menu.data(4),
            menu.data(5),
            menu.data(6),
            menu.data(7));
    }

    /**
     * Beveled panel: black edge, light top-left, shadow bottom-right.
     */
    private static void panel(GuiGraphics graphics, int x, int y, int w, int h) {
        // Two overlapping black fills leave the four corner pixels unpainted, rounding the frame.
        graphics.fill(x + 1, y, x + w - 1, y + h, EDGE);
        graphics.fill(x, y + 1, x + w, y + h - 1, EDGE);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, PANEL);
        graphics.fill(x + 1, y + 1, x + w - 2, y + 3, LIGHT);
        graphics.fill(x + 1, y + 1, x + 3, y + h - 2, LIGHT);
        graphics.fill(x + 2, y + h - 3, x + w - 1, y + h - 1, SHADE);
        graphics.fill(x + w - 3, y + 2, x + w - 1, y + h - 1, SHADE);
    }

    /**
     * Sunken slot well behind one slot.
     */
    private static void well(GuiGraphics graphics, int x, int y) {
        int size = DeconChamberMenu.CELL;
        graphics.fill(x, y, x + size, y + size, WELL);
        // Dark top-left edges and a light bottom-right edge make the well look sunken.
        graphics.fill(x, y, x + size - 1, y + 1, WELL_DARK);
        graphics.fill(x, y, x + 1, y + size - 1, WELL_DARK);
        graphics.fill(x + 1, y + size - 1, x + size, y + size, LIGHT);
        graphics.fill(x + size - 1, y + 1, x + size, y + size, LIGHT);
    }

    /**
     * Water gauge: a framed column filled from the bottom with the water texture. The exact amount
     * is shown in the tooltip.
     */
    private void gauge(GuiGraphics graphics, int x, int y) {
        // Dark outer frame with a light lower-right edge, then the dark interior the water fills.
        graphics.fill(x - 1, y - 1, x + GAUGE_W + 1, y + GAUGE_H + 1, WELL_DARK);
        graphics.fill(x, y, x + GAUGE_W + 1, y + GAUGE_H + 1, LIGHT);
        graphics.fill(x, y, x + GAUGE_W, y + GAUGE_H, WELL_DARK);

        int amount = menu.data(3);
        // For example, 2000 water gives 2000 * 52 / 8000 = 13 px; anything above 8000 caps at the
        // full 52 px.
        int filled = Math.min(GAUGE_H, amount * GAUGE_H / 8000);
        if (filled <= 0) {
            return;
        }

        // Water's still texture from the block atlas, tinted with its tint colour.
        IClientFluidTypeExtensions fluid = IClientFluidTypeExtensions.of(Fluids.WATER);
        TextureAtlasSprite sprite = Minecraft.getInstance()
            .getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(fluid.getStillTexture());
        int tint = fluid.getTintColor();
        // Only the RGB bytes are used; the alpha byte of the tint is ignored and the water is
        // drawn opaque.
        float red = ((tint >> RED_SHIFT) & BYTE) / CHANNEL;
        float green = ((tint >> GREEN_SHIFT) & BYTE) / CHANNEL;
        float blue = (tint & BYTE) / CHANNEL;

        // Tile the texture upward from the bottom, clipping the topmost tile.
        int top = y + GAUGE_H - filled;
        // With filled = 20: the bottom tile draws all 16 px, then the next draws only the top 4
        // px.
        for (int row = y + GAUGE_H; row > top; row -= TILE) {
            int cut = Math.min(TILE, row - top);
            // The scissor both trims the 16 px sprite to the 12 px gauge width and clips the
            // topmost tile.
            graphics.enableScissor(x, row - cut, x + GAUGE_W, row);
            graphics.blit(x, row - TILE, 0, TILE, TILE, sprite, red, green, blue, 1.0F);
            graphics.disableScissor();
        }
    }

    /** Progress arrow: the furnace arrow, greyed as the empty background and filled by progress. */
    private void arrow(GuiGraphics graphics, int x, int y) {
        // 0.545 is 0x8B / 255, the same grey as WELL and ARROW_EMPTY.
        graphics.setColor(0.54509807F, 0.54509807F, 0.54509807F, 1.0F);
        graphics.blitSprite(ARROW, x, y, ARROW_W, ARROW_H);
        // Reset, or every later draw this frame would stay grey.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);

        int progress = menu.data(0);
        int target = menu.data(1);
        // For example, progress 30 of target 120 fills 30 * 24 / 120 = 6 px; a zero target never
        // divides.
        int done = target <= 0 ? 0 : Math.min(ARROW_W, progress * ARROW_W / target);
        if (done > 0) {
            // Draws only the left part of the sprite, without scaling it.
            graphics.blitSprite(ARROW, ARROW_W, ARROW_H, 0, 0, x, y, done, ARROW_H);
        }
    }

    private void ghostFilter(GuiGraphics graphics) {
        // Index 6 is the filter slot in the menu's slot order.
        Slot slot = menu.slots.get(6);
        if (slot.hasItem()) {
            return;
        }
        int x = leftPos + slot.x;
        int y = topPos + slot.y;
        // A faded filter icon hinting what belongs in the empty filter slot.
        graphics.renderFakeItem(new ItemStack(AtmosItems.FILTERS.get(0).get()), x, y);
        graphics.pose().pushPose();
        // Raised in z so the translucent fill covers the fake item rendered just before it.
        graphics.pose().translate(0.0F, 0.0F, 200.0F);
        graphics.fill(x, y, x + DeconChamberMenu.CELL - 2, y + DeconChamberMenu.CELL - 2, GHOST);
        graphics.pose().popPose();
    }

    private boolean inside(int mouseX, int mouseY, int relativeX, int relativeY, int w, int h) {
        int x = leftPos + relativeX;
        int y = topPos + relativeY;
        // Half-open bounds: the pixel at x + w is outside.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }
}
