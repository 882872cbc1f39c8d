package net.lordedex.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * A complete labelled field: the caption row above, the box, and its behaviour.
 * The screen reads the value through this rather than through the widget.
 *
 * <p>Custom-drawn and flat: one recessed well with a single hairline that warms when it is
 * hovered or held, and a gold seam along the foot while focused.
 */
public final class PolisField {
    private static final int TEXT_INSET = 5;

    private final Box box;
    private final Rect labelRow;
    private final String labelKey;

    /** {@code hint} may be {@code null} for a field without one. */
    public PolisField(Font font, Rect block, String labelKey, String hint) {
        this.labelKey = labelKey;
        // The caption takes the block's first 9 pixels and the well starts 3 below it, 16 tall, so
        // the block needs at least 28 pixels of height.
        this.labelRow = block.top(9);
        Rect visual = new Rect(block.x(),
                block.y() + 9 + 3,
                block.width(), 16);
        this.box = new Box(font, visual, hint);
    }

    public EditBox box() {
        return box;
    }

    public Rect labelRow() {
        return labelRow;
    }

    public String labelKey() {
        return labelKey;
    }

    public String value() {
        return box.getValue();
    }

    public void clear() {
        box.setValue("");
    }

    /** Fill the field with a value; {@code null} clears it. */
    public void set(String value) {
        // A null value empties the box rather than reaching the widget.
        box.setValue(value == null ? "" : value);
    }

    /**
     * Restrict the field to an unsigned whole number of at most {@code maxDigits} digits, so that
     * {@link #number()} is only handed digits.
     */
    public PolisField digits(int maxDigits) {
        // This replaces the 120-character cap set by the constructor. At 10 or more digits a value
        // can pass Integer.MAX_VALUE, and number() reads that as 0.
        box.setMaxLength(maxDigits);
        // An empty string passes the filter because the loop never runs, so the field can still be
        // cleared.
        box.setFilter(value -> {
            for (int i = 0; i < value.length(); i++) {
                if (!Character.isDigit(value.charAt(i))) {
                    return false;
                }
            }
            return true;
        });
        return this;
    }

    /** The field read as a number, or 0 when it holds none. */
    public int number() {
        String raw = box.getValue().trim();
        if (raw.isEmpty()) {
            return 0;
        }
        try {
            // Without digits() the box may hold signs or letters: "-5" reads as -5, "abc" as 0.
            return Integer.parseInt(raw);
        } catch (NumberFormatException tooLong) {
            return 0; // past an int is not a number we will hold to, and no throw inside a click
        }
    }

    /**
     * False for empty, zero, unreadable and negative input alike.
     */
    public boolean positive() {
        return number() > 0;
    }

    /**
     * The widget behind a field, built over a rectangle its caller owns, for callers that need
     * the box and nothing of the caption.
     */
    public static Box bare(Font font, Rect visual, Component hint) {
        // A null String hint here so that only the Component hint below is set, through the
        // clipping override.
        Box box = new Box(font, visual, null);
        if (hint != null) {
            box.setHint(hint);
        }
        return box;
    }

    /**
     * The widget. Overrides the paint so the well is ours, keeps the input behaviour the
     * {@link EditBox} already owns, and answers clicks anywhere inside the visual well while it is
     * active and visible.
     */
    public static final class Box extends EditBox {
        private final Rect visual;
        private final Anim.Value focus = new Anim.Value();
        private final Anim.Value hover = new Anim.Value();

        /** The full hint as given, before it is clipped to the box's width. */
        private String wholeHint = "";

        Box(Font font, Rect visual, String hint) {
            // The text strip is 8 tall and centred in the well. A 16-tall well puts it 4 pixels
            // down, and a 100-wide well leaves 90 for text after the 5-pixel insets.
            super(font, visual.x() + TEXT_INSET,
                    visual.y() + (visual.height() - 8) / 2, // 8 is a text line's height
                    visual.width() - TEXT_INSET * 2, 8, Component.literal(hint == null ? "" : hint));
            this.visual = visual;
            setBordered(false); // the well under it is ours; its own plate would double up
            setMaxLength(120);
            setTextColor(0xFFF2EFE6);
            setTextColorUneditable(0xFF8F8A7F);
            if (hint != null) {
                setHint(Component.literal(hint));
            }
        }

        public Rect visual() {
            return visual;
        }

        /**
         * Keeps the whole hint and hands the widget a copy clipped to its width. While the box is
         * empty and unfocused the whole hint is offered again through {@link Ui#offerWhole}.
         */
        @Override
        public void setHint(Component hint) {
            wholeHint = hint == null ? "" : hint.getString();
            // The hint is clipped to the text strip's width, not the well's.
            super.setHint(Component.literal(
                    Ui.clip(Minecraft.getInstance().font, wholeHint, getWidth())));
        }

        @Override
        public void renderWidget(GuiGraphics raw, int mouseX, int mouseY, float partialTick) {
            Gfx graphics = new Gfx(raw, mouseX, mouseY);
            // Both values ease toward their target each frame, so the frame and seam fade in and
            // out rather than snapping.
            float lit = hover.toward(visual.contains(mouseX, mouseY) ? 1f : 0f, 55);
            float held = focus.toward(isFocused() ? 1f : 0f, 55);
            Skin.well(graphics, visual, Skin.mix(-16250873, -16316665, held * 0.6f), -15987701);
            // Below 0.01 the field is at rest, and no hairline is drawn.
            if (lit > 0.01f || held > 0.01f) {
                // The hairline takes 70% of hover or full focus, whichever is stronger.
                Skin.frame(graphics, visual, Skin.mix(-16448251, -10593196, Math.max(lit * 0.7f, held)));
            }
            if (held > 0.01f) {
                graphics.fill(visual.x() + 1, visual.bottom() - 1, visual.right() - 1, visual.bottom(),
                        Ui.withAlpha(-609188, Math.round(255 * held)));
            }
            // The widget's text is drawn after the well so it sits on top of it.
            super.renderWidget(raw, mouseX, mouseY, partialTick);
            // The whole hint shows only while empty and unfocused, where the clipped one would
            // otherwise stand.
            if (getValue().isEmpty() && !isFocused()) {
                Ui.offerWhole(graphics, Minecraft.getInstance().font,
                        visual, wholeHint, getWidth());
            }
        }

        @Override
        protected boolean clicked(double mouseX, double mouseY) {
            // The whole well counts, not just the 8-pixel text strip, so clicks in the padding
            // still focus the box.
            return active && visible && visual.contains(mouseX, mouseY);
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return active && visible && visual.contains(mouseX, mouseY);
        }
    }
}
