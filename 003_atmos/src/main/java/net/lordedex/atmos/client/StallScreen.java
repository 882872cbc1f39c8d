package net.lordedex.atmos.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.lordedex.atmos.outpost.CounterRule;
import net.lordedex.atmos.outpost.StallMenu;
import org.lwjgl.glfw.GLFW;

/**
 * The stall screen. A row of price tags sits above the slots, one per slot (a single one for a cot),
 * and clicking a tag picks that slot. The keeper gets a price field and a button to set the picked
 * slot's price; anyone else gets buy buttons, except at a cot, where neither is shown.
 *
 * <p>The background is the vanilla chest texture cut in three: the top, a one-pixel source row
 * stretched over the band in between, and the bottom with the player inventory.
 */
public final class StallScreen extends AbstractContainerScreen<StallMenu> {

    /** The vanilla chest texture. */
    private static final ResourceLocation CHEST =
            ResourceLocation.withDefaultNamespace("textures/gui/container/generic_54.png");

    private static final int WIDTH = 176;
    private static final int TOP = 35;
    /** Height of the stretched band between the top part and the bottom part. */
    private static final int BAND = 44;
    private static final int BOTTOM = 96;

    /** Where the bottom part starts in the texture. */
    private static final int CHEST_BOTTOM_V = 126;
    /** The texture row stretched over the band. */
    private static final int PANEL_V = 4;
    private static final int TEXTURE = 256;

    /** The tags line up with the slot columns. */
    private static final int LEFT = 8;
    private static final int CELL = 18;
    private static final int TAG_Y = 37;
    private static final int TAG_HEIGHT = 10;
    /**
     * Two pixels under the tags: 37 + 10 + 2 = 49.
     */
    private static final int LINE_Y = TAG_Y + TAG_HEIGHT + 2;

    /** The row holding the price field and the buttons. */
    private static final int CONTROL_Y = TOP + 25;
    private static final int CONTROL_HEIGHT = 16;
    private static final int FIELD_WIDTH = 62;
    private static final int GAP = 4;
    private static final int BUY_WIDTH = 78;

    private static final int LABEL = 0x404040;
    private static final int TAG = 0xFF8B8B8B;
    private static final int TAG_PICKED = 0xFF373737;

    /** Text colour of a tag whose slot has a price. */
    private static final int PRICED = 0xFFFFAA00;

    /** Text colour of a tag whose slot is free. */
    private static final int FREE = 0xFF55FF55;

    /** Most digits the price field takes. */
    private static final int PRICE_DIGITS = 7;

    private int picked;
    private EditBox field;
    private Button setPrice;
    private Button buyOne;
    private Button buyAll;

    public StallScreen(StallMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = WIDTH;
        // The frame holds the top part, the band and the bottom part.
        imageHeight = TOP + BAND + BOTTOM;
        // The superclass worked this out from its default height; for a height of 175 it is 81,
        // two pixels into the bottom part that starts at 79.
        inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void init() {
        super.init();
        int y = topPos + CONTROL_Y;
        field = new EditBox(font, leftPos + LEFT, y, FIELD_WIDTH, CONTROL_HEIGHT,
                Component.translatable("polis_atmos.stall.price"));
        field.setMaxLength(PRICE_DIGITS);
        field.setFilter(text -> text.chars().allMatch(Character::isDigit));
        // init runs again on every resize, so the field is refilled from the picked slot's price
        // each time.
        field.setValue(Integer.toString(menu.price(picked)));
        addRenderableWidget(field);

        int setX = leftPos + LEFT + FIELD_WIDTH + GAP;
        setPrice = addRenderableWidget(Button.builder(Component.translatable("polis_atmos.stall.set_price"),
                        button -> press(CounterRule.priceButton(picked, typed())))
                .bounds(setX, y, leftPos + WIDTH - LEFT - setX, CONTROL_HEIGHT).build());

        buyOne = addRenderableWidget(Button.builder(Component.translatable("polis_atmos.counter.buy_one"),
                        button -> press(CounterRule.buyButton(picked, false)))
                .bounds(leftPos + LEFT, y, BUY_WIDTH, CONTROL_HEIGHT).build());
        // Placed at 176 - 8 - 78 = 90, leaving a 4-pixel gap after buy one, which ends at 86.
        buyAll = addRenderableWidget(Button.builder(Component.translatable("polis_atmos.counter.buy_all"),
                        button -> press(CounterRule.buyButton(picked, true)))
                .bounds(leftPos + WIDTH - LEFT - BUY_WIDTH, y, BUY_WIDTH, CONTROL_HEIGHT).build());
        showControls();
    }

    /**
     * The keeper sees the price controls, anyone else the buy buttons unless this is a cot.
     * Called every frame, so the controls follow the menu's current state.
     */
    private void showControls() {
        boolean keeps = menu.manages();
        field.visible = keeps;
        setPrice.visible = keeps;
        buyOne.visible = !keeps && !menu.isCot();
        buyAll.visible = !keeps && !menu.isCot();
    }

    /** The typed price, clamped by the rule; empty counts as zero. */
    private int typed() {
        try {
            // Seven digits keep the value under 10,000,000, inside both long and int; empty text
            // counts as "0".
            return CounterRule.clamp(Long.parseLong(field.getValue().isEmpty() ? "0" : field.getValue()));
        } catch (NumberFormatException wrong) {
            return 0;
        }
    }

    private void press(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            // Sends the id to this container on the server side, where the menu acts on the
            // button.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Runs before the widgets draw, so a change in who manages the stall shows in the same
        // frame.
        showControls();
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(CHEST, leftPos, topPos, 0, 0, WIDTH, TOP);
        // Stretches the single texture row PANEL_V over the BAND rows under the top part; the
        // source region is 176 by 1 in a 256 by 256 texture.
        graphics.blit(CHEST, leftPos, topPos + TOP, WIDTH, BAND, 0.0F, PANEL_V, WIDTH, 1, TEXTURE, TEXTURE);
        // Texture rows 126 to 221, drawn from frame row 79 down.
        graphics.blit(CHEST, leftPos, topPos + TOP + BAND, 0, CHEST_BOTTOM_V, WIDTH, BOTTOM);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderLabels(graphics, mouseX, mouseY);
        // A cot has a single tag, a stall one per column.
        int tags = menu.isCot() ? 1 : 9;
        for (int slot = 0; slot < tags; slot++) {
            // Coordinates here are relative to the frame; slot 0's tag spans 7 to 25 and the ninth
            // ends at 169.
            int x = LEFT + slot * CELL - 1;
            graphics.fill(x, TAG_Y, x + CELL, TAG_Y + TAG_HEIGHT,
                    slot == picked ? TAG_PICKED : TAG);
            int price = menu.price(slot);
            String text = CounterRule.shortPrice(price);
            int tint = price > 0 ? PRICED : FREE;
            // Centres the text in the 18-pixel tag; integer division puts an odd leftover pixel on
            // the right.
            graphics.drawString(font, text, x + (CELL - font.width(text)) / 2, TAG_Y + 1, tint, false);
        }

        graphics.drawString(font, line(), LEFT, LINE_Y, LABEL, false);
    }

    /** The summary line for the picked slot. */
    private Component line() {
        int price = menu.price(picked);
        // The stored price with an "i" suffix, so 12 becomes "12i".
        String cost = price + "i";
        if (menu.isCot()) {
            if (menu.manages()) {
                return Component.translatable("polis_atmos.stall.cot_keeper", cost);
            }
            return price > 0
                    ? Component.translatable("polis_atmos.stall.cot_price", cost)
                    : Component.translatable("polis_atmos.stall.cot_free");
        }
        return price > 0
                ? Component.translatable("polis_atmos.stall.priced", cost)
                : Component.translatable("polis_atmos.stall.free");
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The tags start one pixel left of their slots.
        double x = mouseX - leftPos - LEFT + 1;
        double y = mouseY - topPos;
        int tags = menu.isCot() ? 1 : 9;
        // These bounds keep picked between 0 and tags - 1, which at a cot means only 0.
        if (y >= TAG_Y && y < TAG_Y + TAG_HEIGHT && x >= 0 && x < tags * CELL) {
            picked = (int) (x / CELL);
            // The field is refilled from the picked slot's stored price, dropping any typing that
            // was not sent.
            field.setValue(Integer.toString(menu.price(picked)));
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        boolean shown = field.visible;
        // While the field is shown and holds focus it keeps every key, so the inventory key does
        // not close the screen mid-typing; Escape is let through above so it always closes.
        if (shown && (field.keyPressed(keyCode, scanCode, modifiers) || field.canConsumeInput())) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

}
