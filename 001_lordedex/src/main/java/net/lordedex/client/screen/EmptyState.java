package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;

/**
 * A centred placeholder for an empty area: a picture, a title, a wrapped hint
 * and optional action buttons. The card is placed in the area it was given, so
 * what is measured is exactly what is painted.
 */
final class EmptyState {

    /** Side of the picture: a sprite drawn at scale 2. */
    static final int PICTURE = 32;
    private static final int HINT_LINES = 6;
    static final int MEASURE = 220;
    private static final float PICTURE_ALPHA = 0.7F;

    private EmptyState() {}

    /**
     * What an empty area shows. {@link #sprite()}, or else {@link #mark()}, is
     * drawn at scale 2.
     */
    record Spec(String sprite, Glyphs.Mark mark, String titleKey, String hintKey,
            String actionKey, List<String> more) {

        Spec(String sprite, Glyphs.Mark mark, String titleKey, String hintKey, String actionKey) {
            this(sprite, mark, titleKey, hintKey, actionKey, List.of());
        }

        static Spec of(String sprite, String titleKey, String hintKey) {
            return new Spec(sprite, null, titleKey, hintKey, null);
        }

        /** A card with no sprite of its own draws a mark instead. */
        static Spec marked(Glyphs.Mark mark, String titleKey, String hintKey) {
            return new Spec(null, mark, titleKey, hintKey, null);
        }

        /** Sets the first action, keeping any further ones. */
        Spec action(String key) {
            return new Spec(sprite, mark, titleKey, hintKey, key, more);
        }

        /** Several actions, stacked in the given order. */
        Spec actions(String first, String... rest) {
            return new Spec(sprite, mark, titleKey, hintKey, first, List.of(rest));
        }

        List<String> actionKeys() {
            List<String> keys = new java.util.ArrayList<>();
            // Without a first action there are none, even when further ones were given.
            if (actionKey == null) return keys;
            keys.add(actionKey);
            keys.addAll(more);
            return keys;
        }

        boolean hasPicture() {
            return (sprite != null && !sprite.isEmpty()) || mark != null;
        }
    }

    /** Everything that will be painted, and where. */
    record Placed(Rect picture, Rect title, List<String> hint, int hintTop, Rect action) {}

    /** Place the card inside {@code area}, degrading before it clips: art, then hint, then the button. */
    static Placed measure(Font font, Rect area, Spec spec) {
        Rect inner = area.inset(6, 6);
        int width = Math.min(inner.width(), MEASURE);
        String hintText = spec.hintKey() == null ? "" : I18n.get(spec.hintKey());
        // A mutable copy, because the fitting loop removes lines from its end.
        List<String> hint = new java.util.ArrayList<>(Ui.wrap(font, hintText, width, HINT_LINES));
        boolean picture = spec.hasPicture();
        List<String> keys = spec.actionKeys();
        boolean action = !keys.isEmpty();
        int buttons = keys.size();

        // Drops the picture first, then hint lines from the bottom one at a time, then every
        // button at once. The title is never dropped, so an area under 9 pixels high still
        // overflows.
        while (height(picture, hint.size(), action ? buttons : 0) > inner.height()) {
            if (picture) picture = false;
            else if (!hint.isEmpty()) hint.remove(hint.size() - 1);
            else if (action) action = false;
            else break;
        }

        int total = height(picture, hint.size(), action ? buttons : 0);
        // Clamped so that an overflowing card starts at the top of the area rather than above it.
        int top = inner.y() + Math.max(0, (inner.height() - total) / 2);
        int centre = inner.centerX();
        Rect pictureAt = null;
        if (picture) {
            pictureAt = new Rect(centre - PICTURE / 2, top, PICTURE, PICTURE);
            top += PICTURE + 10;
        }
        Rect title = new Rect(inner.x(), top, inner.width(), 9);
        top += 9;
        int hintTop = top + 3;
        if (!hint.isEmpty()) top = hintTop + hint.size() * 10;
        Rect actionAt = null;
        if (action) {
            int widest = 0;
            for (String key : keys) widest = Math.max(widest, Ui.buttonWidth(font, I18n.get(key)));
            int buttonWidth = Math.min(inner.width(), widest);
            // One rectangle for the whole stack, with every button as wide as the widest label.
            // Two buttons are 2 * 21 - 3 = 39 high, because the last gap is dropped.
            actionAt = new Rect(centre - buttonWidth / 2, top + 10, buttonWidth, buttons * buttonStep() - 3);
        }
        return new Placed(pictureAt, title, hint, hintTop, actionAt);
    }

    /** Vertical distance from one stacked action button to the next. */
    static int buttonStep() {
        return 21;
    }

    /**
     * Must add up exactly as measure() places things, or the fitting loop and the layout disagree.
     * A picture, three hint lines and one button come to 9 + 42 + 33 + 28 = 112.
     */
    private static int height(boolean picture, int hintLines, int buttons) {
        int stack = 9;
        if (picture) stack += PICTURE + 10;
        if (hintLines > 0) stack += 3 + hintLines * 10;
        if (buttons > 0) stack += 10 + buttons * buttonStep() - 3;
        return stack;
    }

    /**
     * Paints only the picture, title and hint. The buttons' room is measured but not painted here.
     */
    static void draw(Gfx graphics, Font font, Rect area, Spec spec) {
        Placed placed = measure(font, area, spec);
        if (placed.picture() != null) {
            Rect at = placed.picture();
            if (spec.sprite() != null && !spec.sprite().isEmpty()) {
                graphics.scaled(at.x(), at.y(), 2,
                        () -> graphics.icon(spec.sprite(), 0, 0, PICTURE_ALPHA));
            } else {
                // 0.7 of 255 rounds to 179.
                int ink = Ui.withAlpha(0xFFA6A196, Math.round(PICTURE_ALPHA * 255f));
                graphics.scaled(at.x(), at.y(), 2,
                        () -> Glyphs.draw(graphics, spec.mark(), 8, 8, ink));
            }
        }
        String title = I18n.get(spec.titleKey());
        Rect row = placed.title();
        // A title wider than the row starts at the row's left edge and is fitted.
        Ui.fitted(graphics, font, title, row.centerX() - Math.min(font.width(title), row.width()) / 2,
                row.y(), row.width(), 0xFFF2EFE6);
        int lineY = placed.hintTop();
        for (String line : placed.hint()) {
            graphics.centeredText(font, line, row.centerX(), lineY, 0xFF8F8A7F);
            lineY += 10;
        }
    }
}
