// Stand-in for Minecraft's EditBox: a one-line text field: typed characters pass its filter and length.
package net.minecraft.client.gui.components;

import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = text -> true;
    private boolean focused;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int length) { this.maxLength = length; }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setValue(String text) {
        if (filter.test(text)) value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String getValue() { return value; }

    public void setFocused(boolean focused) { this.focused = focused; }

    /** Whether typing goes into the field (it is shown and focused). */
    public boolean canConsumeInput() { return visible && focused; }

    @Override public void onClick(double mouseX, double mouseY) { focused = true; }

    /** Backspace removes the last character. */
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput() || keyCode != org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE || value.isEmpty()) return false;
        setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override public boolean charTyped(char typed, int modifiers) {
        if (!canConsumeInput()) return false;
        setValue(value + typed);
        return true;
    }
}
