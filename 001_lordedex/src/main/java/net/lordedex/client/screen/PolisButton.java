package net.lordedex.client.screen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * A custom-drawn button for Polis screens, built as a widget so it takes
 * part in tab order and narration like any vanilla button.
 * <p>
 * The <b>style</b> decides how the button is painted:
 * <ul>
 *   <li>{@code PRIMARY}: the screen's main action.</li>
 *   <li>{@code SECONDARY}: a quieter action; when selected it is drawn lit.</li>
 *   <li>{@code GHOST}: invisible until hovered; once {@link #selected} has
 *       been called it is drawn as a segment of a set.</li>
 *   <li>{@code NAV}: a sidebar link; {@code selected} draws a brighter body
 *       with a brass bar on the left edge.</li>
 *   <li>{@code MAP}: a translucent control floating over the map.</li>
 *   <li>{@code DANGER}: brick, for destructive actions.</li>
 *   <li>{@code SEGMENT}: one tab of a segmented control.</li>
 * </ul>
 * A button may carry one picture: an item ({@link #icon(ItemStack)}), a
 * sprite ({@link #icon(String)}), a drawn {@link Glyphs.Mark} ({@link #mark})
 * or a text glyph ({@link #glyph}).
 * <p>
 * With a {@link #tally} set, the count is drawn flush right beside the
 * label; an urgent tally gets a pulsing pip.
 */
public class PolisButton extends AbstractWidget {

    private static final long PRESS_MILLIS = 110L;

    /** The height of a compact action pill, for a row too tight for a full {@link Ui#BUTTON_H} button. */
    public static final int H = 16;

    public enum Style { PRIMARY, SECONDARY, GHOST, NAV, MAP, DANGER, SEGMENT }

    private final Runnable onPress;
    private final Style style;
    private boolean selected;

    /** Set by {@link #selected}: the button belongs to a group with one chosen member. */
    private boolean oneOfASet;

    /** Draw the label from the left edge instead of centred; the default for {@code NAV}. */
    private boolean leftAligned;

    // The picture, in one of four forms; the first non-empty one is drawn.
    private ItemStack icon = ItemStack.EMPTY;
    private String sprite = "";
    private String glyph = "";
    /** A drawn tool mark from {@link Glyphs}. */
    private Glyphs.Mark mark;

    /**
     * A count shown beside the label.
     *
     * @param count how many; zero or less shows nothing
     * @param colour the colour of the count and its pip
     * @param urgent whether a pulsing pip is drawn beside the count
     * @param tipKey the plural translation key used for the hover text
     */
    public record Tally(int count, int colour, boolean urgent, String tipKey) {}

    private Supplier<Tally> tally;
    /** Draw only the picture, centred, with the tally as a small pip. */
    private boolean compact;

    private String tipKey = "";
    private Component tipText = null;
    private Component tipBody = null;

    /** Why the button is disabled; shown as its tooltip and narrated as a hint. */
    private Component reason;
    /**
     * Asked for the disabled reason on every frame and click; a null answer
     * enables the button. {@code null} means ask nothing.
     */
    private Supplier<Component> refusal;

    /** A well drawn behind the button before its body. */
    private Rect ground;

    /** 0..1 each, eased over a few frames rather than snapped. */
    private final Anim.Value hover = new Anim.Value();
    private final Anim.Value press = new Anim.Value();

    /** When the press was accepted, for the sunken flash. */
    private long pressedAt = -1;
    /** Bevel colours for the primary button. */
    private static final int BRASS_LIGHT = 0xFF8A5E24;
    private static final int BRASS_SHADE = 0xFF24170A;

    /** The icon slot size. */
    private static final int ICON = 16;
    /** Padding between the frame and the picture. */
    private static final int PICTURE_PAD = 4;
    /** Gap between the picture and the label. */
    private static final int PICTURE_GAP = 4;

    /** Alpha of a sprite on a disabled button. */
    private static final float DEAD_ICON = 0.35f;
    private static final int EDGE = 4;
    private static final int MOST_COUNTED = 99;
    private static final int PIP = 3;

    public PolisButton(Rect bounds, Component label, Style style, Runnable onPress) {
        super(bounds.x(), bounds.y(), bounds.width(), bounds.height(), label);
        this.onPress = onPress;
        this.style = style;
        // NAV starts left-aligned; leftAligned() can still change it afterwards.
        this.leftAligned = style == Style.NAV;
    }

    /** Mark this button as chosen (or not) within its group. */
    public PolisButton selected(boolean selected) {
        this.selected = selected;
        // Any call joins the button to a set, even selected(false); from then on a GHOST is always
        // drawn as a segment.
        this.oneOfASet = true;
        return this;
    }

    /** Show a tally beside the label, read on every frame. */
    public PolisButton tally(Supplier<Tally> tally) {
        this.tally = tally;
        return this;
    }

    /** Draw only the picture, with the tally reduced to a pip in its corner. */
    public PolisButton compact(boolean compact) {
        this.compact = compact;
        return this;
    }

    /** An item drawn as the picture. */
    public PolisButton icon(ItemStack icon) {
        // Null becomes EMPTY, so the isEmpty() checks never meet a null.
        this.icon = icon == null ? ItemStack.EMPTY : icon;
        return this;
    }

    /** A sprite drawn as the picture, by {@link Gfx#icon}. */
    public PolisButton icon(String sprite) {
        this.sprite = sprite == null ? "" : sprite;
        return this;
    }

    /** A text glyph drawn as the picture. */
    public PolisButton glyph(String glyph) {
        this.glyph = glyph == null ? "" : glyph;
        return this;
    }

    /** A drawn {@link Glyphs mark} as the picture. */
    public PolisButton mark(Glyphs.Mark mark) {
        this.mark = mark;
        return this;
    }

    /** Tooltip text. */
    public PolisButton tip(Component tip) {
        this.tipText = tip;
        return this;
    }

    /** Tooltip with a caption and a body line. */
    public PolisButton tip(Component caption, Component body) {
        this.tipText = caption;
        this.tipBody = body;
        return this;
    }

    /**
     * Tooltip from a translation key. The key is resolved when the tooltip
     * is shown, so it follows the player's current language.
     */
    public PolisButton tip(String key) {
        this.tipKey = key == null ? "" : key;
        return this;
    }

    /** Disable the button with a reason. Null leaves it as it was. */
    public PolisButton refused(Component reason) {
        // A null reason never re-enables a button; only enabledWhen can do that.
        if (reason != null) {
            this.reason = reason;
            this.active = false;
        }
        return this;
    }

    /**
     * Ask for the disabled reason on every frame and click; the button is
     * active while the supplier answers null. Keep the supplier cheap.
     */
    public PolisButton enabledWhen(Supplier<Component> reason) {
        this.refusal = reason;
        // Judged at once so the button is right before its first frame.
        judge();
        return this;
    }

    /**
     * With no supplier this leaves the reason and active flag set by refused() alone. With one, it
     * overwrites both on every frame, click and key press, so a supplier always wins over an
     * earlier refused().
     */
    private void judge() {
        if (refusal == null) return;
        this.reason = refusal.get();
        this.active = reason == null;
    }

    /** The reason the button is disabled, or null while it is active. */
    public Component reason() {
        // A stored reason is hidden while the button is active, so a stale reason is never
        // reported.
        return active ? null : reason;
    }

    /** Draw a well over the given rect behind the button. */
    PolisButton groundBehind(Rect well) {
        this.ground = well;
        return this;
    }

    /** An icon-only button: no label, the tip names it. */
    public static PolisButton iconOnly(Rect bounds, Style style, Component tip, Runnable onPress) {
        // The empty label takes the picture-only path when drawn and makes narration fall back to
        // the tip.
        return new PolisButton(bounds, Component.empty(), style, onPress).tip(tip);
    }

    /** Keyed shorthand for {@link #iconOnly(Rect, Style, Component, Runnable)}. */
    public static PolisButton iconOnly(Rect bounds, Style style, String tipKey, Runnable onPress) {
        // The key is resolved once, here, unlike tip(String), which resolves it each time the
        // tooltip is shown.
        return iconOnly(bounds, style, Component.translatable(tipKey), onPress);
    }

    /** Draw the label from the left edge instead of centred. */
    public PolisButton leftAligned(boolean leftAligned) {
        this.leftAligned = leftAligned;
        return this;
    }

    private Rect bounds() {
        // Built from the current position each frame, so a moved widget is followed.
        return new Rect(getX(), getY(), width, height);
    }

    @Override
    protected void renderWidget(GuiGraphics raw, int mouseX, int mouseY, float partialTick) {
        judge();
        Gfx g = new Gfx(raw, mouseX, mouseY);
        // A disabled button eases back to unlit even while the mouse is over it.
        boolean hot = (isHoveredOrFocused()) && active; // a dead thing does not light
        final float hv = hover.toward(hot ? 1 : 0, 55);
        // The sunken look lasts a fixed time after the press.
        final boolean flash = pressedAt > 0 && Anim.now() - pressedAt < 110;
        final float pv = press.toward(flash ? 1 : 0, 27.5f);
        Rect b = bounds();
        if (ground != null) Skin.well(g, ground);

        switch (style) {
            case PRIMARY -> drawPrimary(g, b, hv, pv);
            case SECONDARY -> drawSecondary(g, b, hv, pv);
            case GHOST -> drawGhost(g, b, hv);
            case NAV -> drawNav(g, b, hv);
            // A map control draws its own picture and tip, so drawContent is skipped and its label
            // is never drawn.
            case MAP -> { drawMapControl(g, b, hv, pv); return; }
            case DANGER -> drawDanger(g, b, hv, pv);
            case SEGMENT -> drawSegment(g, b, hv);
        }
        drawContent(g, b, hv, pv);
    }

    /** Disabled and not selected. */
    private boolean dead() {
        // A selected button keeps its selected look even while disabled.
        return !active && !selected;
    }

    /** The body of a disabled button, shared by every style that has one. */
    private static void drawDead(Gfx g, Rect b) {
        g.fill(b.x(), b.y(), b.right(), b.bottom(), 0xFF131312);
        Skin.frame(g, b, 0xFF232320);
    }

    // ----- style bodies -----

    private void drawPrimary(Gfx g, Rect b, float hv, float pv) {
        if (dead()) { drawDead(g, b); return; }
        // Zero the hover at once when disabled, instead of letting the eased value fade out.
        float h = active ? hv : 0;
        int top = Skin.mix(0xFF5A3A16, 0xFF6A4519, h);
        int bot = Skin.mix(0xFF3E2810, 0xFF4A3014, h);
        // Pressed colours blend in from the first frame of the press; the bevel itself flips only
        // past 0.5.
        if (pv > 0.01f) {
            top = Skin.mix(top, 0xFF3E2810, pv);
            bot = Skin.mix(bot, 0xFF2E2010, pv);
        }
        g.gradient(b.x(), b.y(), b.right(), b.bottom(), top, bot);
        Skin.frame(g, b, Skin.mix(0xFFE0842A, 0xFFF6B45C, h));
        // The bevel inverts while pressed.
        if (pv > 0.5f) Skin.bevelSunk(g, b.inset(1), BRASS_LIGHT, BRASS_SHADE);
        else Skin.bevelRaised(g, b.inset(1), Skin.mix(BRASS_LIGHT, 0xFFE0842A, h), BRASS_SHADE);
    }

    private void drawSecondary(Gfx g, Rect b, float hv, float pv) {
        if (dead()) { drawDead(g, b); return; }
        float h = active ? hv : 0;
        boolean pressed = active && pv > 0.5f;
        // A selected secondary button keeps its lit look except during the press.
        if (selected && !pressed) { drawOn(g, b, h); return; }
        int top = pressed ? 0xFF111110 : Skin.mix(0xFF1F1F1D, 0xFF1F1F1D, h);
        int bot = pressed ? 0xFF191918 : Skin.mix(0xFF191918, 0xFF1E1E1C, h);
        g.gradient(b.x(), b.y(), b.right(), b.bottom(), top, bot);
        if (pressed) {
            // The sunken read: dark top and left, light bottom.
            g.fill(b.x(), b.y(), b.right(), b.y() + 1, 0xFF0A0A09);
            g.fill(b.x(), b.y(), b.x() + 1, b.bottom(), 0xFF0A0A09);
            g.fill(b.x(), b.bottom() - 1, b.right(), b.bottom(), 0xFF3A3935);
        } else if (h > 0.5f) {
            // Hovered: a brass frame.
            edges(g, b, 0xFFE0842A, 0xFFE0842A, 0xFFA0491A, 0xFFA0491A);
        } else {
            // Resting: lit top and left, shaded bottom and right.
            edges(g, b, 0xFF5E5C54, 0xFF3A3935, 0xFF0A0A09, 0xFF111110);
        }
    }

    /** A selected secondary button: a brass frame with a faint highlight along the top. */
    private static void drawOn(Gfx g, Rect b, float h) {
        g.gradient(b.x(), b.y(), b.right(), b.bottom(), 0xFF1F1F1D, Skin.mix(0xFF191918, 0xFF1E1E1C, h));
        Skin.frame(g, b, Skin.mix(0xFFE0842A, 0xFFF6B45C, h));
        g.fill(b.x() + 1, b.y() + 1, b.right() - 1, b.y() + 2, Ui.withAlpha(0xFFF6B45C, 64));
    }

    /** One colour per side. */
    private static void edges(Gfx g, Rect b, int top, int left, int bottom, int right) {
        g.fill(b.x(), b.y(), b.right(), b.y() + 1, top);
        g.fill(b.x(), b.y(), b.x() + 1, b.bottom(), left);
        g.fill(b.x(), b.bottom() - 1, b.right(), b.bottom(), bottom);
        g.fill(b.right() - 1, b.y(), b.right(), b.bottom(), right);
    }

    private void drawDanger(Gfx g, Rect b, float hv, float pv) {
        if (dead()) { drawDead(g, b); return; }
        float h = active ? hv : 0;
        int top = Skin.mix(0xFF1F1F1D, 0xFF5A241B, h);
        int bot = Skin.mix(0xFF191918, 0xFF3A1712, h);
        if (pv > 0.01f) {
            top = Skin.mix(top, 0xFF3A1712, pv);
            bot = Skin.mix(bot, Skin.darken(0xFF3A1712, 0.4f), pv);
        }
        g.gradient(b.x(), b.y(), b.right(), b.bottom(), top, bot);
        Skin.frame(g, b, Skin.mix(0xFF8A3A2C, 0xFFD4644F, h));
        if (pv > 0.5f) Skin.bevelSunk(g, b.inset(1), 0xFF3A3935, 0xFF0B0B0B);
        else Skin.bevelRaised(g, b.inset(1), Skin.mix(0xFF3A3935, 0xFF8A3A2C, h), 0xFF101010);
    }

    private void drawGhost(Gfx g, Rect b, float hv) {
        // A ghost that belongs to a set is drawn as a segment, so the chosen one shows.
        if (oneOfASet) { drawSegment(g, b, hv); return; }
        // An unhovered ghost draws no body at all, only its content.
        if (hv > 0.01f && active) {
            g.fill(b.x(), b.y(), b.right(), b.bottom(), Ui.withAlpha(0xFF1F1F1D, Math.round(176 * hv)));
            g.fill(b.x(), b.y(), b.right(), b.y() + 1, Ui.withAlpha(0xFFF6B45C, Math.round(160 * hv)));
        }
    }

    /** A segment tab: bevelled with a brass top edge when selected, a faint wash on hover. */
    private void drawSegment(Gfx g, Rect b, float hv) {
        // The selected look is drawn whether or not the button is active; the hover wash needs it
        // active.
        if (selected) {
            g.gradient(b.x(), b.y(), b.right(), b.bottom(), 0xFF1F1F1D, 0xFF191918);
            g.fill(b.x(), b.y(), b.right(), b.y() + 1, 0xFFE0842A);
            g.fill(b.x(), b.y() + 1, b.x() + 1, b.bottom(), 0xFF3A3935);
            g.fill(b.x(), b.bottom() - 1, b.right(), b.bottom(), 0xFF0B0B0B);
            g.fill(b.right() - 1, b.y() + 1, b.right(), b.bottom(), 0xFF101010);
        } else if (hv > 0.01f && active) {
            g.fill(b.x(), b.y(), b.right(), b.bottom(), Ui.withAlpha(0xFF1D1D1B, Math.round(192 * hv)));
            g.fill(b.x(), b.y(), b.right(), b.y() + 1, Ui.withAlpha(0xFF3A3935, Math.round(255 * hv)));
        }
    }

    /** A sidebar row: a brass bar on the left when selected, a growing tick on hover. */
    private void drawNav(Gfx g, Rect b, float hv) {
        if (selected) {
            g.gradient(b.x(), b.y(), b.right(), b.bottom(), 0xFF1F1F1D, 0xFF191918);
            g.fill(b.x(), b.y(), b.right(), b.y() + 1, 0xFF3A3935);
            g.fill(b.x(), b.bottom() - 1, b.right(), b.bottom(), 0xFF101010);
            g.fill(b.x(), b.y(), b.x() + 2, b.bottom(), 0xFFF6B45C);
            g.fill(b.x() + 2, b.y(), b.x() + 3, b.bottom(), 0x33E0842A); // a soft edge beside the bar
        } else if (hv > 0.01f) {
            g.fill(b.x(), b.y(), b.right(), b.bottom(), Ui.withAlpha(0xFF1D1D1B, Math.round(192 * hv)));
            // The tick grows from the middle of the row.
            int tall = Math.round(b.height() * Anim.easeOut(hv));
            int at = b.y() + (b.height() - tall) / 2;
            g.fill(b.x(), at, b.x() + 1, at + tall, Ui.withAlpha(0xFFF6B45C, Math.round(204 * hv)));
        }
    }

    // ----- content -----

    private void drawContent(Gfx g, Rect b, float hv, float pv) {
        Font font = Minecraft.getInstance().font;
        // Content drops 1 px once the press passes halfway, in step with the bevel flipping.
        int press = pv > 0.5f ? 1 : 0;
        int text = resolveTextColour(hv);
        // 8 is the line height. In a 20 px button the text sits 6 px down, 7 px while pressed.
        int textY = b.y() + (b.height() - 8) / 2 + press;

        final String full = getMessage().getString();
        int picture = pictureWidth();
        // No label: the picture alone, centred.
        if (full.isEmpty() && picture > 0) {
            drawPicture(g, b.centerX() - picture / 2, b, press, text);
            // NAV rows never get a focus ring.
            if (isFocused() && active && style != Style.NAV) Skin.focusRing(g, b, 1);
            offerTip(g, b, hv, null, null);
            return;
        }
        if (compact) { drawCompact(g, b, press, full, hv); return; }
        Tally tally = this.tally == null ? null : this.tally.get();
        // Counts above ninety-nine are shown as "99+".
        String ember = tally != null && tally.count() > 0
            ? (tally.count() > 99 ? "99+" : String.valueOf(tally.count())) : null;
        // Count width plus 6, plus 6 more for an urgent pip. A count 12 px wide reserves 18, or 24
        // when urgent.
        int tallyRoom = ember == null ? 0 : font.width(ember) + 6 + (tally.urgent() ? 6 : 0);
        int right = b.right() - PICTURE_PAD;

        // A centred mark is dropped when it alone keeps the whole label from fitting.
        if (!leftAligned && picture > 0 && mark != null && sprite.isEmpty()
                && icon.isEmpty()
                && font.width(full) + picture + PICTURE_GAP > roomFor(b.width()) - tallyRoom
                && font.width(full) <= roomFor(b.width()) - tallyRoom)
            picture = 0;
        int gap = picture > 0 ? picture + PICTURE_GAP : 0;
        // A cut label slides on hover and offers its full text as a tooltip.
        boolean cut;
        if (leftAligned) {
            if (picture > 0) drawPicture(g, b.x() + 4, b, press, text);
            // With a picture the label starts at x + 4 + picture + 4, so x + 24 for an item.
            // Without one it starts at x + 10.
            int labelLeft = picture > 0 ? b.x() + PICTURE_PAD + gap : b.x() + 10;
            int avail = Math.max(0, right - labelLeft - tallyRoom);
            cut = Ui.cut(font, full, avail);
            if (cut && hv > 0.5f) Ui.sliding(g, font, full, labelLeft, textY, avail, text);
            else g.text(font, Ui.clip(font, full, avail), labelLeft, textY, text);
            if (cut) Inspect.cut(g, b, full, avail, font.width(full));
        } else {
            // Picture and label are centred together, shifted left by half the tally's room.
            int avail = Math.max(0, roomFor(b.width()) - tallyRoom - gap);
            cut = Ui.cut(font, full, avail);
            int labelW = Math.min(font.width(full), avail);
            int group = gap + labelW;
            // The group never starts closer than 3 px to the left edge, even when the tally pushes
            // it left.
            int groupLeft = Math.max(b.x() + 3, b.centerX() - tallyRoom / 2 - group / 2);
            if (picture > 0) drawPicture(g, groupLeft, b, press, text);
            int labelLeft = groupLeft + gap;
            if (cut && hv > 0.5f) Ui.sliding(g, font, full, labelLeft, textY, avail, text);
            else {
                String shown = Ui.clip(font, full, avail);
                // The clipped text is centred inside labelW, which is never wider than avail.
                g.text(font, shown, labelLeft + (labelW - font.width(shown)) / 2, textY, text);
            }
            if (cut) Inspect.cut(g, b, full, avail, font.width(full));
        }

        if (ember != null) drawTally(g, font, tally, ember, right, textY);
        if (isFocused() && active && style != Style.NAV) Skin.focusRing(g, b, 1);
        offerTip(g, b, hv, tally, cut ? full : null);
    }

    /** The picture's width: a full icon slot for sprites and items, 11 for a mark, the text width for a glyph. */
    private int pictureWidth() {
        // Same order as drawPicture: sprite, item, mark, glyph. A sprite or an item always takes
        // the full 16 px slot.
        if (sprite.isEmpty() && icon.isEmpty()) {
            if (mark != null) return 11;
            return glyph.isEmpty() ? 0 : Minecraft.getInstance().font.width(glyph);
        }
        return 16;
    }

    private void drawPicture(Gfx g, int x, Rect b, int press, int text) {
        int y = b.y() + (b.height() - ICON) / 2 + press;
        // Only sprites fade on a dead button; items, marks and glyphs use the text colour or draw
        // as is.
        if (!sprite.isEmpty()) g.icon(sprite, x, y, dead() ? DEAD_ICON : 1f);
        else if (!icon.isEmpty()) g.item(icon, x, y);
        else if (mark != null) Glyphs.draw(g, mark, x + 5, b.y() + b.height() / 2 + press, text);
        else if (!glyph.isEmpty()) g.text(Minecraft.getInstance().font, glyph, x, b.y() + (b.height() - 8) / 2 + press, text);
    }

    /** Width left for the label inside a button of the given width. */
    public static int roomFor(int width) {
        // A 100 px button leaves 86 px for its label.
        return width - 10 - PICTURE_PAD;
    }

    /** Room an icon picture takes beside its label. */
    public static int pictureRoom() {
        return ICON + PICTURE_PAD;
    }

    /** Room a drawn mark takes beside its label, gap included. */
    public static int markRoom() {
        return 11 + PICTURE_GAP;
    }

    /**
     * Only a sprite or an item is drawn here; a mark or a glyph shows nothing. The label is never
     * drawn, so the full label is passed on as the tooltip's first line.
     */
    private void drawCompact(Gfx g, Rect b, int press, String full, float hv) {
        int ix = b.x() + (b.width() - ICON) / 2;
        int iy = b.y() + (b.height() - ICON) / 2 + press;
        if (!sprite.isEmpty()) g.icon(sprite, ix, iy);
        else if (!icon.isEmpty()) g.item(icon, ix, iy);
        // The count becomes a 3px pip in the icon's top-right corner; it pulses only when urgent.
        Tally tally = this.tally == null ? null : this.tally.get();
        if (tally != null && tally.count() > 0) {
            // The pulse runs 0..1 with a period of 2π·620 ≈ 3.9 s, giving alpha 153..255. A pip
            // that is not urgent stays at 255.
            float pulse = tally.urgent() ? 0.5f + 0.5f * (float) Math.sin(Anim.now() / 620.0) : 1f;
            int alpha = Math.round(153 + 102 * pulse);
            g.fill(ix + ICON - 3, iy, ix + ICON, iy + 3, Ui.withAlpha(tally.colour(), alpha));
        }
        offerTip(g, b, hv, tally, full);
    }

    /** The count, flush right, with a pulsing pip before it when urgent. */
    private void drawTally(Gfx g, Font font, Tally tally, String ember, int right, int textY) {
        int w = font.width(ember);
        int emberLeft = right - w;
        g.text(font, ember, emberLeft, textY, tally.colour());
        if (tally.urgent()) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(Anim.now() / 620.0);
            // Alpha swings 136..255 on the same ≈3.9 s period as the compact pip.
            int alpha = Math.round(136 + 119 * pulse);
            // The pip is 3 px wide and sits 3 px before the count, taking emberLeft-6 to
            // emberLeft-3. That matches the extra 6 px tallyRoom reserves when the tally is
            // urgent.
            int dot = emberLeft - 3 - 3;
            int dotTop = textY + 3;
            g.fill(dot, dotTop, dot + 3, dotTop + 3, Ui.withAlpha(tally.colour(), alpha));
        }
    }

    /** A map control: a translucent body so the map shows through, with a centred picture. */
    private void drawMapControl(Gfx g, Rect b, float hv, float pv) {
        // A disabled map control gets a fixed dim body and no bevel, and its hover is ignored.
        int body = !active ? 0x60000000 : Skin.mix(0xA00D1117, 0xF0242D3A, hv);
        g.fill(b.x(), b.y(), b.right(), b.bottom(), body);
        Skin.frame(g, b, !active ? 0xFF050505 : Skin.mix(0xFF5E5C54, 0xFFF6B45C, hv));
        if (active) {
            if (pv > 0.5f) Skin.bevelSunk(g, b.inset(1), 0xFF3A3935, 0xFF0B0B0B);
            else Skin.bevelRaised(g, b.inset(1), 0xFF3A3935, 0xFF101010);
        }
        int press = pv > 0.5f ? 1 : 0;
        int ink = !active ? 0xFF8F8A7F : Skin.mix(0xFFF2EFE6, 0xFFF6B45C, hv);
        if (mark != null) Glyphs.draw(g, mark, b.centerX(), b.y() + b.height() / 2 + press, ink);
        else if (!icon.isEmpty())
            g.item(icon, b.x() + (b.width() - 16) / 2, b.y() + (b.height() - 16) / 2 + press);
        else if (!glyph.isEmpty())
            g.centeredText(Minecraft.getInstance().font, glyph, b.centerX(), b.y() + (b.height() - 8) / 2 + press, ink);
        offerTip(g, b, hv, null, null);
    }

    /**
     * Show the tooltip once the hover has settled, or at once on a hovered
     * disabled button. The disabled reason comes first, then the tally's
     * text, then the tip.
     *
     * @param cut the full label when it was cut; it is shown as the
     *            tooltip's first line, above what the tip would say.
     */
    private void offerTip(Gfx g, Rect b, float hv, Tally on, String cut) {
        // A disabled button eases its hover back toward zero and never reaches 0.85, so a hovered
        // disabled button gets its tip without waiting for the hover to settle.
        if (hv < 0.85f && !(!active && isHovered())) return;
        if (!active && reason != null) {
            // A cut label becomes the first line and the reason the second; otherwise the reason
            // stands alone.
            g.setTooltipForNextFrame(cut == null ? reason : Component.literal(cut), cut == null ? null : reason, b.right(), b.bottom());
        } else if (on != null && on.count() > 0 && !on.tipKey().isEmpty()) {
            Component said = Component.translatable(Plural.key(on.tipKey(), on.count()), on.count());
            g.setTooltipForNextFrame(cut == null ? said : Component.literal(cut), cut == null ? null : said, b.right(), b.bottom());
        } else if (tipText != null || !tipKey.isEmpty()) {
            Component caption = tipText != null ? tipText : Component.translatable(tipKey);
            g.setTooltipForNextFrame(cut == null ? caption : Component.literal(cut),
                cut == null ? tipBody : caption, b.right(), b.bottom());
        } else if (cut != null) {
            // No tip: the full label alone.
            g.offerTooltipForNextFrame(Component.literal(cut), b.right(), b.bottom());
        }
    }

    private int resolveTextColour(float hv) {
        if (dead()) return 0xFF56554F;
        float lift = active ? hv : 0;
        return switch (style) {
            case PRIMARY -> 0xFFF2EFE6;
            case SECONDARY, GHOST, NAV, SEGMENT -> selected
                ? 0xFFF6B45C
                : Skin.mix(0xFFA6A196, 0xFFF2EFE6, lift);
            // Any hover at all switches to the light text at once; it does not blend.
            case DANGER -> lift > 0 ? 0xFFF2EFE6 : 0xFFD4644F;
            case MAP -> Skin.mix(0xFFA6A196, 0xFFF2EFE6, lift);
        };
    }

    @Override
    public void playDownSound(SoundManager soundManager) {
        // Each style has its own click.
        switch (style) {
            case PRIMARY -> soundManager.play(SimpleSoundInstance
                .forUI(SoundEvents.UI_LOOM_TAKE_RESULT, 0.9f, 0.5f));
            case NAV, SEGMENT -> soundManager.play(SimpleSoundInstance
                .forUI(SoundEvents.BOOK_PAGE_TURN, 1.15f, 0.45f));
            default -> soundManager.play(SimpleSoundInstance
                .forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.3f, 0.3f));
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The supplier's answer can change between frames, so it is asked again here; the
        // superclass's active check then sees this click's answer rather than the last frame's.
        judge(); // re-check the gate before the click is handled
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        fire();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        judge();
        // Key activation is handled entirely here, so the sound is played by hand before firing.
        if (!active || !visible || !isFocused()) return false;
        // Enter, numpad Enter and Space activate the focused button.
        if (keyCode == com.mojang.blaze3d.platform.InputConstants.KEY_RETURN
                || keyCode == com.mojang.blaze3d.platform.InputConstants.KEY_NUMPADENTER
                || keyCode == com.mojang.blaze3d.platform.InputConstants.KEY_SPACE) {
            playDownSound(Minecraft.getInstance().getSoundManager());
            fire();
            return true;
        }
        return false;
    }

    private void fire() {
        pressedAt = Anim.now();
        // Show the press at once instead of easing into it.
        press.set(1f);
        // onPress must not be null; it runs on every accepted click or key press.
        onPress.run();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // A button without a label is narrated by its tip.
        if (getMessage().getString().isEmpty()) {
            // An explicit tip is used before a keyed one; the tally is never narrated.
            Component named = tipText != null ? tipText : !tipKey.isEmpty() ? Component.translatable(tipKey) : null;
            if (named != null) output.add(NarratedElementType.TITLE, named);
        } else {
            defaultButtonNarrationText(output);
        }
        // The reason is narrated only while the button is disabled.
        if (!active && reason != null) {
            output.add(NarratedElementType.HINT, reason);
        }
    }
}
