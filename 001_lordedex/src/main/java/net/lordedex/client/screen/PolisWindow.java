package net.lordedex.client.screen;

/**
 * A Polis screen that routes the mouse wheel to its own scroll handling.
 */
public final class PolisWindow extends PolisScreen {

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the vertical wheel is passed on; scrollX is dropped.
        return wheel(mouseX, mouseY, scrollY);
    }
}
