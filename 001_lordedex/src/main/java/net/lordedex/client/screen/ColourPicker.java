package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

/**
 * Picks a colour: a palette of presets, then a free choice with saturation
 * along x and value up y in a field, a strip beside it for the hue, and a
 * preview with the hex code under it.
 *
 * Pieces rather than a widget, so the screen owns one of these and lays the
 * palette out where it wants.
 */
public final class ColourPicker {

    public record Preset(int colour, String nameKey) {}

    /** The preset palette, in display order; colour 0 is the default. */
    public static final List<Preset> PRESETS = List.of(
            new Preset(0x00000000, "polis.ui.colour_default"),
            new Preset(0xFFFFE14D, "polis.ui.colour_yellow"),
            new Preset(0xFFFF8C1A, "polis.ui.colour_orange"),
            new Preset(0xFFFF4D4D, "polis.ui.colour_red"),
            new Preset(0xFFFF66CC, "polis.ui.colour_pink"),
            new Preset(0xFFA066FF, "polis.ui.colour_violet"),
            new Preset(0xFF4D8CFF, "polis.ui.colour_blue"),
            new Preset(0xFF33DDEE, "polis.ui.colour_cyan"),
            new Preset(0xFF66DD44, "polis.ui.colour_green"),
            new Preset(0xFF9C6B3C, "polis.ui.colour_brown"),
            new Preset(0xFF8A8A8A, "polis.ui.colour_grey"),
            new Preset(0xFF1A1A1A, "polis.ui.colour_black"));

    private static final int SWATCH = 14;
    private static final int STRIP_W = 10;
    private static final int SIDE_W = 60;
    private static final int FREE_H = 40;
    private static final float STEP = 0.05F;
    private static final float HUE_STEP = 5F;

    private int colour;
    private float hue;
    private float saturation;
    private float value;
    private Runnable onChange = () -> {};

    public ColourPicker(int start) {
        pick(start);
    }

    public void onChange(Runnable listener) { this.onChange = listener; }

    public int colour() { return colour; }
    /** What the screen shows — never alpha zero, which draws nothing. */
    public int shown() { return colour == 0 ? 0xFFF2EFE6 : colour; }
    public String hex() { return String.format(Locale.ROOT, "#%06X", shown() & 0xFFFFFF); }

    /** Sets the colour outright and moves the free-choice markers to match it. */
    public void pick(int wanted) {
        colour = wanted == 0 ? 0 : (0xFF000000 | wanted);
        float[] hsv = toHsv(shown());
        // Greys carry no hue of their own; keep the last one set so the
        // strip's marker does not jump.
        if (hsv[1] > 0) hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
        onChange.run();
    }

    private void set(float newHue, float newSaturation, float newValue) {
        hue = Mth.clamp(newHue, 0, 360);
        saturation = Mth.clamp(newSaturation, 0, 1);
        value = Mth.clamp(newValue, 0, 1);
        colour = 0xFF000000 | fromHsv(hue, saturation, value);
        onChange.run();
    }

    /**
     * Where each piece of a picker sits for a given origin and width. The hex
     * field goes under the preview.
     */
    public record Plan(List<Rect> swatches, Rect plane, Rect strip, Rect preview, Rect hex, int height) {}

    public static Plan plan(int x, int y, int width) {
        int count = PRESETS.size();
        int perRow = Mth.clamp((width + 3) / (SWATCH + 3), 1, count);
        int rows = (count + perRow - 1) / perRow;
        List<Rect> swatches = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            swatches.add(new Rect(x + (i % perRow) * (SWATCH + 3), y + (i / perRow) * (SWATCH + 3), SWATCH, SWATCH));
        }
        int top = y + rows * SWATCH + (rows - 1) * 3 + 6;
        // Preview and hex field on the right, the hue strip left of them,
        // and the field taking whatever width remains.
        int side = x + width - SIDE_W;
        Rect strip = new Rect(side - 6 - STRIP_W, top, STRIP_W, FREE_H);
        Rect plane = new Rect(x, top, Math.max(SWATCH, strip.x() - 6 - x), FREE_H);
        Rect preview = new Rect(side, top, SIDE_W, FREE_H / 2 + 1);
        Rect hex = new Rect(side, top + FREE_H - 16, SIDE_W, 16);
        return new Plan(swatches, plane, strip, preview, hex, top + FREE_H - y);
    }

    public static int height(int width) {
        return plan(0, 0, width).height();
    }

    public void compose(Plan plan, Consumer<AbstractWidget> add) {
        for (int i = 0; i < PRESETS.size(); i++) {
            add.accept(new Swatch(plan.swatches().get(i), PRESETS.get(i)));
        }
        add.accept(new Plane(plan.plane()));
        add.accept(new Strip(plan.strip()));
    }

    /**
     * A field that takes what {@link #parseHex} will read — '#' optional, the
     * rest hex — so a mash of letters never gets far enough to be wrong.
     */
    public static void hexOnly(EditBox box) {
        box.setMaxLength(7);
        box.setFilter(text -> text.matches("#?[0-9A-Fa-f]{0,6}"));
    }

    /** A hex field's reading, opaque: {@code 0} unless it is exactly six digits. */
    public static int parseHex(String text) {
        String digits = text.startsWith("#") ? text.substring(1) : text;
        if (digits.length() != 6) return 0;
        try {
            return 0xFF000000 | Integer.parseInt(digits, 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The chosen colour, drawn in a well. */
    public void drawPreview(Gfx g, Rect at) {
        Skin.well(g, at);
        Rect chip = at.inset(2);
        g.fill(chip.x(), chip.y(), chip.right(), chip.bottom(), shown());
        if (dark(shown())) Skin.frame(g, chip, Ui.withAlpha(0xFFF2EFE6, 96));
    }

    /** Relative luminance of an sRGB colour. */
    public static double luminance(int colour) {
        return 0.2126 * channel(colour >> 16) + 0.7152 * channel(colour >> 8) + 0.0722 * channel(colour);
    }

    private static double channel(int value) {
        double c = (value & 0xFF) / 255.0;
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /** Luminance below 0.08: dark enough to need a light frame to be seen. */
    public static boolean dark(int colour) {
        return luminance(colour) < 0.08;
    }

    /**
     * A colour for text: brightens the colour toward white, a tenth at a time,
     * until it can be read.
     */
    public static int readable(int colour) {
        int rgb = 0xFF000000 | colour;
        for (int step = 1; step <= 10 && luminance(rgb) < 0.4; step++) {
            rgb = Skin.mix(0xFF000000 | colour, 0xFFFFFFFF, step / 10f);
        }
        return rgb;
    }

    /** HSV to packed RGB, without alpha. */
    static int fromHsv(float hue, float sat, float val) {
        float h = (hue % 360) / 60f;
        int i = (int) Math.floor(h);
        float f = h - i;
        float p = val * (1 - sat);
        float q = val * (1 - sat * f);
        float t = val * (1 - sat * (1 - f));
        float[] rgb = switch (i) {
            case 0 -> new float[]{val, t, p};
            case 1 -> new float[]{q, val, p};
            case 2 -> new float[]{p, val, t};
            case 3 -> new float[]{p, q, val};
            case 4 -> new float[]{t, p, val};
            default -> new float[]{val, p, q};
        };
        return Math.round(rgb[0] * 255) << 16 | Math.round(rgb[1] * 255) << 8 | Math.round(rgb[2] * 255);
    }

    static float[] toHsv(int colour) {
        float r = ((colour >> 16) & 0xFF) / 255f;
        float g = ((colour >> 8) & 0xFF) / 255f;
        float b = (colour & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float hue = delta == 0 ? 0
                : max == r ? 60 * (((g - b) / delta) % 6)
                : max == g ? 60 * (((b - r) / delta) + 2)
                : 60 * (((r - g) / delta) + 4);
        if (hue < 0) hue += 360;
        return new float[]{hue, max == 0 ? 0 : delta / max, max};
    }

    /** Every part paints and announces itself alike; only what they do with a key or a drag differs. */
    private abstract static class Part extends AbstractWidget {

        private final Anim.Value focus = new Anim.Value();

        Part(Rect at, Component name) {
            super(at.x(), at.y(), at.width(), at.height(), name);
        }

        Rect rect() { return new Rect(getX(), getY(), getWidth(), getHeight()); }

        abstract Component hint();
        abstract void paint(Gfx g);

        @Override
        protected void renderWidget(GuiGraphics raw, int mouseX, int mouseY, float partialTick) {
            Gfx g = new Gfx(raw, mouseX, mouseY);
            paint(g);

            Rect rect = rect();
            float focused = focus.toward(isFocused() ? 1 : 0, 55);
            Skin.focusRing(g, new Rect(rect.x() - 2, rect.y() - 2, rect.width() + 4, rect.height() + 4), focused);

            if (isHovered()) g.setTooltipForNextFrame(getMessage(), hint(), rect.right(), rect.bottom());
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            output.add(NarratedElementType.TITLE, getMessage());
            var tip = hint();
            if (tip != null) output.add(NarratedElementType.USAGE, tip);
        }
    }

    /** One preset. Focusable like a button, so the palette works from the keyboard too. */
    private final class Swatch extends Part {

        private final Preset preset;

        Swatch(Rect at, Preset preset) {
            super(at, Component.translatable(preset.nameKey()));
            this.preset = preset;
        }

        private int shown() { return preset.colour() == 0 ? 0xFFF2EFE6 : preset.colour(); }

        @Override Component hint() { return Component.literal(String.format(Locale.ROOT, "#%06X", shown() & 0xFFFFFF)); }

        @Override
        void paint(Gfx g) {
            Rect rect = rect();
            boolean chosen = colour == preset.colour();
            Skin.well(g, rect);
            Rect chip = rect.inset(2);
            g.fill(chip.x(), chip.y(), chip.right(), chip.bottom(), shown());
            if (dark(shown())) Skin.frame(g, chip, Ui.withAlpha(0xFFF2EFE6, 96));
            if (chosen) Skin.frame(g, rect, 0xFFF6B45C);
            else if (isHovered()) Skin.frame(g, rect, 0xFF5E5C54);
        }

        @Override public void onClick(double mouseX, double mouseY) { pick(preset.colour()); }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            // Space picks the focused swatch.
            if (isFocused() && keyCode == GLFW.GLFW_KEY_SPACE) {
                pick(preset.colour());
                return true;
            }
            return false;
        }
    }

    /** The field: saturation along x, value up y; the hue is the strip's. */
    private final class Plane extends Part {

        Plane(Rect at) { super(at, Component.translatable("polis.ui.colour_plane")); }

        @Override Component hint() { return Component.translatable("polis.ui.colour_plane_tip"); }

        @Override
        void paint(Gfx g) {
            Rect rect = rect();
            Skin.frame(g, rect, 0xFF050505);
            Rect inside = rect.inset(1);
            int span = Math.max(1, inside.width() - 1);
            for (int x = 0; x < inside.width(); x++) {
                int top = 0xFF000000 | fromHsv(hue, x / (float) span, 1);
                g.gradient(inside.x() + x, inside.y(), inside.x() + x + 1, inside.bottom(), top, 0xFF000000);
            }

            int dx = inside.x() + Math.round(saturation * span);
            int dy = inside.y() + Math.round((1 - value) * Math.max(1, inside.height() - 1));
            g.outline(dx - 3, dy - 3, 7, 7, 0xFFFFFFFF);
            g.outline(dx - 2, dy - 2, 5, 5, 0xFF000000);
        }

        private void at(double mouseX, double mouseY) {
            Rect inside = rect().inset(1);
            float sat = (float) ((mouseX - inside.x()) / Math.max(1, inside.width() - 1));
            float val = (float) ((mouseY - inside.y()) / Math.max(1, inside.height() - 1));
            set(hue, sat, 1 - val);
        }

        @Override public void onClick(double mouseX, double mouseY) { at(mouseX, mouseY); }
        @Override protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) { at(mouseX, mouseY); }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            if (!isFocused()) return false;
            switch (keyCode) {
                case GLFW.GLFW_KEY_LEFT -> set(hue, saturation - STEP, value);
                case GLFW.GLFW_KEY_RIGHT -> set(hue, saturation + STEP, value);
                case GLFW.GLFW_KEY_UP -> set(hue, saturation, value + STEP);
                case GLFW.GLFW_KEY_DOWN -> set(hue, saturation, value - STEP);
                default -> { return false; }
            }
            return true;
        }

        @Override public void playDownSound(SoundManager manager) {}
    }

    private final class Strip extends Part {

        Strip(Rect at) { super(at, Component.translatable("polis.ui.colour_hue")); }

        @Override Component hint() { return Component.translatable("polis.ui.colour_hue_tip"); }

        @Override
        void paint(Gfx g) {
            Rect rect = rect();
            Skin.frame(g, rect, 0xFF050505);
            Rect inside = rect.inset(1);
            // Six gradients, one per sixth of the hue circle: a single RGB
            // gradient cannot pass through every hue.
            for (int band = 0; band < 6; band++) {
                int from = inside.y() + inside.height() * band / 6;
                int to = inside.y() + inside.height() * (band + 1) / 6;
                g.gradient(inside.x(), from, inside.right(), to,
                        0xFF000000 | fromHsv(band * 60f, 1, 1),
                        0xFF000000 | fromHsv((band + 1) * 60f, 1, 1));
            }
            int dy = inside.y() + Math.round((hue / 360f) * Math.max(1, inside.height() - 1));
            g.fill(rect.x() - 1, dy - 1, rect.right() + 1, dy + 2, 0xFF000000);
            g.fill(rect.x() - 1, dy, rect.right() + 1, dy + 1, 0xFFFFFFFF);
        }

        private void at(double mouseY) {
            Rect inside = rect().inset(1);
            float over = (float) ((mouseY - inside.y()) / Math.max(1, inside.height() - 1));
            set(Mth.clamp(over, 0, 1) * 360, saturation, value);
        }

        @Override public void onClick(double mouseX, double mouseY) { at(mouseY); }
        @Override protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) { at(mouseY); }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            if (!isFocused()) return false;
            // Hue grows downward along the strip.
            switch (keyCode) {
                case GLFW.GLFW_KEY_DOWN -> set(hue + HUE_STEP, saturation, value);
                case GLFW.GLFW_KEY_UP -> set(hue - HUE_STEP, saturation, value);
                default -> { return false; }
            }
            return true;
        }

        @Override public void playDownSound(SoundManager manager) {}
    }
}
