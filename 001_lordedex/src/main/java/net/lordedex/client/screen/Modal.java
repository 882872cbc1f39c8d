package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.Mth;
import net.lordedex.client.ClientState;

/**
 * A MODAL is the form that does one thing and then gets out of the way. It is
 * drawn over a dimmed page, owns its own widgets, and is dismissed rather than
 * navigated away from.
 */
public abstract class Modal {

    /** What a modal can ask of whatever is hosting it. */
    public interface Host {
        void push(Modal modal);
        void pop();
        /** Rebuild the page beneath, for the times the modal changed what is behind it. */
        void rebuild();
    }

    protected static final int TITLE_H = 28;
    protected static final int FOOTER_H = 28;

    protected Rect bounds;
    protected Host host;
    private boolean answered;

    public void attach(Host host) { this.host = host; }

    /** The window title. A key rather than text, so it resolves at draw time. */
    public abstract String titleKey();

    protected String title() { return I18n.get(titleKey()); }

    /** A footer button's word, resolved from its key. */
    protected String footerLabel(String key) { return I18n.get(key); }

    /** Hook for subclasses; does nothing by default. */
    public void dismissed() {}

    /**
     * Answer with an action, once: close the modal, run the action, then
     * rebuild the page.
     */
    protected final void answer(Runnable action) {
        // A second answer, from Enter and a click together for instance, does nothing.
        if (answered) return;
        answered = true;
        // The modal is popped before the action runs, so an action that pushes a follow-up modal
        // is not the one removed. The page is rebuilt after, so it shows what the action changed.
        host.pop();
        action.run();
        host.rebuild();
    }

    protected final boolean answered() { return answered; }

    /**
     * How much of the window falls below the body and must scroll to be
     * reached. Zero means the content fits and there is nothing to scroll.
     */
    private int bodyOverflow;
    private int bodyScroll;
    private static final int BODY_STEP = 20;

    /** A modal sizes itself. */
    protected abstract int preferredWidth();
    protected abstract int contentHeight();

    /** The preferred width, at least 200 and no wider than the screen minus its margin. */
    protected int widthOn(int screenWidth) {
        // On a 300-wide screen a 280 preference becomes 260; on a 220-wide screen the floor wins
        // and the window is 200.
        return Mth.clamp(preferredWidth(), 200, Math.max(200, screenWidth - marginOn(screenWidth)));
    }

    /** A narrower margin on a compact layout. */
    private static int marginOn(int screenWidth) {
        return Layout.of(screenWidth) == Layout.COMPACT ? 16 : 40;
    }

    /** Whether the body scrolls itself, in which case the frame adds no scrolling. */
    protected boolean scrollsItself() { return false; }

    /** Set by the last layout, so the wrapping modals can be built against it. */
    private int screenWidth;

    public void layout(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        int width = widthOn(screenWidth);

        // The footer's shape depends on what the words are worth, so measure
        // it now, before the height is worked out from it.
        footerRows = footerSplit(measureFont(), width - 20).length;

        int content = contentHeight();
        // The 10 is padding under the footer. With one footer row (28) and content 150 this is 28
        // + 150 + 28 + 10 = 216.
        int wanted = TITLE_H + content + footerHeight() + 10;

        // A window that outgrows the screen scrolls; it never runs off it.
        // A body that scrolls itself gets no frame scroll.
        int height = Mth.clamp(wanted, 120, Math.max(120, screenHeight - 16));
        bounds = new Rect((screenWidth - width) / 2, (screenHeight - height) / 2, width, height);
        // visibleBody() reads bounds, so this must follow the line above.
        bodyOverflow = scrollsItself() ? 0 : Math.max(0, content - visibleBody().height());
        // Keeps the old scroll inside the new overflow after a resize.
        bodyScroll = Mth.clamp(bodyScroll, 0, bodyOverflow);
    }

    /** The width a wrapping body is laid out against: inside the two insets. */
    protected int bodyWidth() { return widthOn(screenWidth) - 20; }

    /** A font for measuring, without dragging the page in just to ask a width. */
    protected static Font measureFont() { return Minecraft.getInstance().font; }

    /** The height a wrapped sentence will take. */
    protected static int sentenceHeight(Font font, String text, int width) {
        // Nine pixels a line, the same step drawSentence uses.
        return Ui.lineCount(font, text, width) * 9;
    }

    /** A sentence, broken to fit the row's width, one line under the next. */
    protected static void drawSentence(Gfx graphics, Font font, String text, Rect row, int colour) {
        int y = row.y();
        for (String line : Ui.wrap(font, text, row.width(), Integer.MAX_VALUE)) {
            graphics.text(font, line, row.x(), y, colour, false);
            y += 9;
        }
    }

    /** Drawn and clipped by the caller, so the overflow never paints outside. */
    protected Rect body() {
        // The whole body: lifted by the scroll and tall enough for its overflow.
        var visible = visibleBody();
        // With the visible body at y 100 and 200 high, overflow 60 and scroll 20, this gives y 80
        // and height 260.
        return new Rect(visible.x(), visible.y() - bodyScroll, visible.width(),
                visible.height() + bodyOverflow);
    }

    /** The part of the body on screen, between the title and the footer. */
    private Rect visibleBody() {
        return bounds.belowTop(TITLE_H).inset(10, 0).aboveBottom(footerHeight() + 10);
    }

    /** The labels an action row carries, in order. A modal that answers nothing returns none. */
    protected String[] footerKeys() { return new String[0]; }

    private int footerRows = 1;

    /** The height the action block needs, so the content may use what it leaves. */
    protected int footerHeight() { return footerRows * 18 + (footerRows - 1) * 3 + 10; }

    /**
     * How the action row breaks, given the room. One line when its labels fit;
     * otherwise the first label goes on a row of its own below the others.
     */
    private int[][] footerSplit(Font font, int width) {
        String[] keys = footerKeys();
        int wanted = 6 * Math.max(0, keys.length - 1);
        for (String key : keys) wanted += Ui.buttonWidth(font, footerLabel(key));
        // Only two or more labels are split; a single label too wide for the row stays on one
        // line.
        if (keys.length >= 2 && wanted > width) {
            int[] stacked = new int[keys.length - 1];
            for (int i = 1; i < keys.length; i++) stacked[i - 1] = i;
            // For [confirm, cancel] this gives {{1}, {0}}: cancel on the first line, confirm alone
            // beneath it.
            return new int[][]{stacked, {0}};
        }
        int[] all = new int[keys.length];
        for (int i = 0; i < keys.length; i++) all[i] = i;
        return new int[][]{all};
    }

    /** The button each label was given, in order. */
    protected Rect[] footerCells(Font font) {
        String[] keys = footerKeys();
        Rect area = bounds.bottom(footerHeight()).inset(10, 0);
        int[][] rows = footerSplit(font, area.width());
        Rect[] cells = new Rect[keys.length];
        for (int r = 0; r < rows.length; r++) {
            // Rows sit 21 apart, 18 tall plus a 3 gap, matching footerHeight's formula.
            Rect band = new Rect(area.x(), area.y() + r * 21, area.width(), 18);
            var row = new Ui.Row(band, 6);
            int[] wanted = new int[rows[r].length];
            for (int i = 0; i < wanted.length; i++) wanted[i] = Ui.buttonWidth(font, footerLabel(keys[rows[r][i]]));
            int[] widths = Ui.share(row.available(), 6, wanted);
            for (int i = 0; i < wanted.length; i++) {
                cells[rows[r][i]] = row.fromRight(widths[i]);
                // Recorded so guard lets these buttons through; a footer button passes only if its
                // rect equals a cell, so footerCells must be called before the buttons are added.
                footerRects.add(cells[rows[r][i]]);
            }
        }
        return cells;
    }

    /** The strip that ends the window: the footer and three pixels above it. */
    protected Rect footerStrip() { return bounds.bottom(footerHeight() + 3); }

    public final void build(Consumer<AbstractWidget> add, Font font) {
        // Cleared every build, so cells from an earlier layout exempt nothing.
        footerRects.clear();
        compose(w -> add.accept(guard(w)), font);
    }

    /** Set widgets in whatever the body laid out against, answer with {@link #answer}. */
    protected abstract void compose(Consumer<AbstractWidget> add, Font font);

    private final List<Rect> footerRects = new ArrayList<>();
    private Runnable enterAction;

    /**
     * Every widget passes here: one reaching outside the visible body is
     * hidden and made inactive, footer buttons excepted.
     */
    private AbstractWidget guard(AbstractWidget w) {
        // A field is judged by its visual rect rather than its widget bounds.
        Rect frame = w instanceof PolisField.Box box
                ? box.visual()
                : new Rect(w.getX(), w.getY(), w.getWidth(), w.getHeight());
        if (footerRects.contains(frame)) return w;
        Rect visible = visibleBody();
        // A widget even partly outside the visible body is hidden and inactive as a whole.
        if (frame.y() < visible.y() || frame.bottom() > visible.bottom()) {
            w.visible = false;
            w.active = false;
        }
        return w;
    }

    protected void primary(Runnable action) { enterAction = action; }

    public boolean key(int keyCode) {
        // GLFW key codes: 256 is Escape, which closes without answering. 257 and 335 are Enter and
        // keypad Enter.
        if (keyCode == 256) { host.pop(); return true; }
        if ((keyCode == 257 || keyCode == 335) && enterAction != null) {
            enterAction.run();
            return true;
        }
        return false;
    }

    private final Anim.Once entrance = new Anim.Once(180);

    public final void draw(Gfx graphics, Font font, int mouseX, int mouseY) {
        float arrived = entrance.eased();
        // Dim the page behind as the window eases in.
        graphics.fill(0, 0, 4096, 4096,
                Ui.withAlpha(0xC4050505, Math.round(196 * arrived)));

        Skin.window(graphics, bounds);

        // The title wears a band, a rule and a tick.
        Rect title = bounds.inset(2).top(TITLE_H - 4);
        Skin.band(graphics, title);
        Skin.rule(graphics, bounds.x() + 1, title.bottom(), bounds.right() - 1);
        Skin.tick(graphics, bounds.x() + 10, bounds.y() + 9, 8);

        int titleX = bounds.x() + 10 + 6;
        Rect close = closeTile();
        Ui.fitted(graphics, font, title(), titleX, bounds.y() + 9,
                close.x() - titleX - 6, 0xFFF2EFE6);

        boolean overClose = close.contains(mouseX, mouseY);
        Skin.plate(graphics, close,
                overClose ? 0xFF1F1F1D : 0xFF080807,
                overClose ? 0xFF1E1E1C : 0xFF0C0C0B,
                overClose ? 0xFFD4644F : 0xFF3A3935);
        Skin.cross(graphics, close.x() + close.width() / 2, close.y() + close.height() / 2,
                3, overClose ? 0xFFD4644F : 0xFFA6A196);

        // The rule above the footer strip.
        Skin.rule(graphics, bounds.x() + 2, footerStrip().y(), bounds.right() - 2);

        if (bodyOverflow == 0) {
            drawBody(graphics, font, mouseX, mouseY);
            return;
        }

        // The body is clipped to the window: the rest waits behind the scroll
        // instead of running off the bottom of the screen.
        Rect visible = visibleBody();
        clipToBody(graphics);
        drawBody(graphics, font, mouseX, mouseY);
        // The scissor is released before the rail, which sits outside the body's clip.
        graphics.disableScissor();

        // A slim rail along the inside of the frame.
        Rect track = new Rect(visible.right() + 3, visible.y(), 3, visible.height());
        Skin.scrollbar(graphics, track, visible.height() + bodyOverflow, bodyScroll,
                visible.contains(mouseX, mouseY));
    }

    /** Cut the body away at the frame, so nothing of it strays over the chrome. */
    private void clipToBody(Gfx graphics) {
        Rect visible = visibleBody();
        // The clip spans the frame's inner width, wider than the body, so nothing is cut at the
        // body's 10-pixel insets.
        graphics.enableScissor(bounds.x() + 2, visible.y(), bounds.right() - 2, visible.bottom());
    }

    protected abstract void drawBody(Gfx graphics, Font font, int mouseX, int mouseY);

    /**
     * What floats over the form, drawn after the window; clipped to the body
     * while the body scrolls.
     */
    public final void drawOverlay(Gfx graphics, Font font, int mouseX, int mouseY) {
        if (bodyOverflow == 0) {
            overlay(graphics, font, mouseX, mouseY);
            return;
        }
        clipToBody(graphics);
        overlay(graphics, font, mouseX, mouseY);
        graphics.disableScissor();
    }

    /** Nothing floats by default. */
    protected void overlay(Gfx graphics, Font font, int mouseX, int mouseY) {}

    /** The close tile, exposed so the click can be answered. */
    public Rect closeTile() {
        int size = 16;
        return new Rect(bounds.right() - 10 - size, bounds.y() + 6, size, size);
    }

    /** Returns whether the click landed on the window. */
    public boolean click(int mouseX, int mouseY) {
        // Eaten over the window, and only there: a click past the edge is for the page.
        return bounds.contains(mouseX, mouseY);
    }

    public void scroll(double amount) {
        if (bodyOverflow == 0) return;
        // Only the direction counts: each scroll event moves 20 pixels, and a positive amount
        // moves back toward the top.
        int step = (int) Math.signum(amount);
        int moved = Mth.clamp(bodyScroll - step * BODY_STEP, 0, bodyOverflow);
        if (moved != bodyScroll) {
            bodyScroll = moved;
            // Widgets are placed against body(), which moved, so the page is rebuilt and guard
            // re-decides what shows.
            host.rebuild();
        }
    }

    public Rect bounds() { return bounds; }

    /** The revision of the data this modal shows. */
    public long dataRevision() { return ClientState.revision(); }
}
