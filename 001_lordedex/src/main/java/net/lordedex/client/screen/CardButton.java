package net.lordedex.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/**
 * A button whose face is drawn by a {@link Painter}. It eases a hover value,
 * shows a short pressed recess, can be marked selected and carries an
 * optional tooltip that is also narrated.
 */
public class CardButton extends AbstractWidget {

    public enum Surface {
        /** Drawn on a plate, recessed while pressed, with a selection rail. */
        RAISED,
        /** No backing: the painter draws everything. */
        BARE
    }

    @FunctionalInterface
    public interface Painter {
        /**
         * Paint the button's face inside {@code box} (already inset one pixel
         * on a raised surface). {@code lit} is 0 to 1: the hover's eased
         * progress.
         */
        void paint(Gfx g, Rect box, float lit);
    }

    private final Painter painter;
    private final Runnable onPress;
    private final Surface surface;
    private final Anim.Value hover = new Anim.Value();
    private boolean selected;
    private Component tip, tipBody;
    private long pressedAt = -1;

    /** How long the pressed recess shows after a press. */
    private static final long PRESS_MILLIS = 110;

    public CardButton(Rect rect, Component label, Surface surface, Painter painter, Runnable onPress) {
        super(rect.x(), rect.y(), rect.width(), rect.height(), label);
        this.painter = painter;
        this.onPress = onPress;
        this.surface = surface;
    }

    /** Marks this button as selected; a raised surface then draws a rail on its left edge. */
    public CardButton selected(boolean value) {
        this.selected = value;
        return this;
    }

    /** Tooltip shown on hover; the heading is also narrated. */
    public CardButton tip(Component heading, Component body) {
        this.tip = heading;
        this.tipBody = body;
        return this;
    }

    public CardButton tip(Component heading) {
        return tip(heading, null);
    }

    public boolean lit() {
        // Inactive buttons never light, so they neither ease in nor show a tooltip.
        return isHoveredOrFocused() && active;
    }

    //region Rendering

    @Override
    protected void renderWidget(GuiGraphics raw, int mx, int my, float partialTick) {
        Gfx g = new Gfx(raw, mx, my);
        // The eased value drives plate shading, the painter and the tooltip gate below.
        float lit = hover.toward(lit() ? 1 : 0, 55);
        // Pressed state is timed on the anim clock.
        boolean pressed = pressedAt > 0 && Anim.now() - pressedAt < PRESS_MILLIS;

        Rect whole = new Rect(getX(), getY(), getWidth(), getHeight());
        if (surface == Surface.RAISED) {
            // While pressed, the well replaces the plate, so the hover shading is not drawn.
            if (pressed) Skin.well(g, whole);
            else Skin.plate(g, whole, lit);
            if (selected) {
                // Selection rail: a solid stripe plus a faint one to its right.
                g.fill(whole.x(), whole.y(), whole.x() + 2, whole.bottom(), 0xFFF6B45C);
                // The 0x33 alpha keeps the second stripe faint.
                g.fill(whole.x() + 2, whole.y(), whole.x() + 3, whole.bottom(), 0x33E0842A);
            }
        }

        // A raised face paints inside its one-pixel border.
        Rect box = (surface == Surface.RAISED ? whole.inset(1) : whole)
                .offset(0, pressed ? 1 : 0); // the face drops a pixel while pressed
        painter.paint(g, box, lit);

        // The ring uses the whole rect, not the face box, so it stays put while the face drops.
        if (isFocused() && active)
            Skin.focusRing(g, whole, 1);

        // Only once the hover has nearly finished easing in.
        if (tip != null && isHovered() && lit > 0.85f)
            g.setTooltipForNextFrame(tip, tipBody, whole.right(), whole.bottom());
    }

    //endregion
    //region Input

    @Override
    public void playDownSound(SoundManager soundManager) {
        // The arguments are pitch 1.3 and volume 0.3.
        soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.3f, 0.3f));
    }

    @Override
    public void onClick(double mx, double my) {
        fire();
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Returning false when unfocused, inactive or hidden lets the key reach other widgets.
        if (!active || !visible || !isFocused()) return false;
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE) {
            // The key path plays the sound itself because it does not go through the mouse click
            // handling.
            playDownSound(Minecraft.getInstance().getSoundManager());
            fire();
            return true;
        }
        return false;
    }

    private void fire() {
        // The time is stamped before the handler runs, so the recess is timed from the press.
        pressedAt = Anim.now();
        onPress.run();
    }

    //endregion
    //region Narration

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
        // Only the heading is narrated; the body never is.
        if (tip != null) output.add(NarratedElementType.USAGE, tip);
    }

    //endregion
}
