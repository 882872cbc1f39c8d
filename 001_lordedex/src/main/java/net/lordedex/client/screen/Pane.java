package net.lordedex.client.screen;

import net.minecraft.client.gui.Font;
import net.lordedex.client.ClientState;

/**
 * One module's view inside a Bureau window: the sidebar page body, or a floating
 * quick-access window. Screens delegate to the active pane instead of owning any
 * module's state.
 *
 * <p>Panes draw immediate-mode through {@link Gfx} and keep their own scroll offsets
 * and widget state across frames.</p>
 */
abstract class Pane {
    protected PolisScreen screen;
    /** The viewport this pane paints into. */
    protected Rect content = new Rect(0, 0, 0, 0);

    /**
     * Must run before anything reads screen; until then font() throws a NullPointerException.
     */
    final void attach(PolisScreen screen) { this.screen = screen; }

    protected net.minecraft.client.gui.Font font() { return screen.font(); }

    /** The data revision this pane reads; the client state's current one by default. */
    long dataRevision() { return ClientState.revision(); }

    /** (Re)build the pane's layout for a viewport. */
    abstract void build(Rect content);

    abstract void draw(Gfx g, int mouseX, int mouseY);

    /** @return true if the click was consumed. */
    boolean click(int mouseX, int mouseY, int button) { return false; }

    /**
     * Same rule as click: return true only if the pane used the wheel, so the screen does not act
     * on it too.
     */
    boolean scroll(double mouseX, double mouseY, double delta) { return false; }

    /**
     * True stops the screen from handling the key as well.
     */
    boolean key(int keyCode) { return false; }

    /** Whether the pane handles the up and down arrow keys itself. */
    boolean ownsVerticalArrows() { return false; }

    /** Step back out of the pane's current sub-view; true if it did. */
    boolean back() { return false; }

    /** The guide topic the focused control wants opened, or null. */
    GuideTopic guideTopic() { return null; }

    /** @return true if the drag was consumed (e.g. a slider). */
    boolean drag(double mouseX, double mouseY, int button, double dx, double dy) { return false; }

    /** Per-tick work. */
    void tick() {}

    /**
     * Ends whatever click or drag pressed; leave() has to cover the case where the pane goes away
     * while the button is still down.
     */
    void release(int button) {}

    /**
     * The pane stopped being shown. Anything pressed (a held adjuster, a scroll
     * thumb) must be released here rather than left fighting the cursor.
     */
    void leave() {}

    /** The client screen closed. */
    void closed() {}
}
