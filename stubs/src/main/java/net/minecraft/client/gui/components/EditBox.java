// Stand-in for Minecraft's EditBox: a one-line text field: typed characters, backspace/delete, arrows, home/end, select-all, copy/cut/paste, a length cap, a filter and a responder; it paints its box, text, hint and caret.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class EditBox extends AbstractWidget {
    private static final ResourceLocation SPRITE = ResourceLocation.withDefaultNamespace("widget/text_field");

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    /** The colour of text that cannot be edited (every box can be, in the stand-in). */
    private int textColorUneditable = 0x707070;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = text -> text != null;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setHint(Component hint) { this.hint = hint; }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public void setTextColor(int colour) { this.textColor = colour; }

    public void setTextColorUneditable(int colour) { this.textColorUneditable = colour; }

    public String getValue() { return value; }

    /** Replaces the text, when the filter allows it, cut to the length cap; the caret goes to the end. */
    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        highlightPos = cursorPos;
        changed();
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            changed();
        }
    }

    public void setCursorPosition(int at) {
        cursorPos = Math.max(0, Math.min(value.length(), at));
        scrollTo(cursorPos);
    }

    public void setHighlightPos(int at) {
        highlightPos = Math.max(0, Math.min(value.length(), at));
        scrollTo(highlightPos);
    }

    public void moveCursorTo(int at, boolean select) {
        setCursorPosition(at);
        if (!select) setHighlightPos(cursorPos);
    }

    public void moveCursorToEnd(boolean select) { moveCursorTo(value.length(), select); }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    /** Puts text in place of the selection, within the length cap, when the filter allows the result. */
    public void insertText(String text) {
        int from = Math.min(cursorPos, highlightPos), to = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (to - from);
        if (room <= 0) return;
        String typed = allowed(text);
        if (typed.length() > room) typed = typed.substring(0, room);
        String next = new StringBuilder(value).replace(from, to, typed).toString();
        if (!filter.test(next)) return;
        value = next;
        setCursorPosition(from + typed.length());
        setHighlightPos(cursorPos);
        changed();
    }

    /** The characters chat allows: no section signs, no control characters. */
    private static boolean allowed(char c) { return c != '\u00a7' && c >= ' ' && c != 127; }

    private static String allowed(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) if (allowed(c)) out.append(c);
        return out.toString();
    }

    /** Deletes the selection, or {@code count} characters from the caret (negative: backwards). */
    private void deleteText(int count) {
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int end = Math.max(0, Math.min(value.length(), cursorPos + count));
        int from = Math.min(cursorPos, end), to = Math.max(cursorPos, end);
        if (from == to) return;
        String next = new StringBuilder(value).delete(from, to).toString();
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(from, false);
        changed();
    }

    /**
     * Minecraft's box also has to be editable, and there that can be switched off; in this stub
     * any visible, focused box takes keys and typed characters.
     */
    public boolean canConsumeInput() { return visible && isFocused(); }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = Screen.hasShiftDown();
        if (Screen.hasControlDown() && !shift && !Screen.hasAltDown()) {
            switch (key) {
                case GLFW.GLFW_KEY_A -> {
                    moveCursorToEnd(false);
                    setHighlightPos(0);
                    return true;
                }
                case GLFW.GLFW_KEY_C -> {
                    Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
                    return true;
                }
                case GLFW.GLFW_KEY_V -> {
                    insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
                    return true;
                }
                case GLFW.GLFW_KEY_X -> {
                    Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
                    insertText("");
                    return true;
                }
                default -> { }
            }
        }
        // Each key here moves or deletes one character; Minecraft's box moves and deletes by whole
        // words while Ctrl is held, which this stub ignores.
        switch (key) {
            case GLFW.GLFW_KEY_BACKSPACE -> deleteText(-1);
            case GLFW.GLFW_KEY_DELETE -> deleteText(1);
            case GLFW.GLFW_KEY_RIGHT -> moveCursorTo(cursorPos + 1, shift);
            case GLFW.GLFW_KEY_LEFT -> moveCursorTo(cursorPos - 1, shift);
            case GLFW.GLFW_KEY_HOME -> moveCursorTo(0, shift);
            case GLFW.GLFW_KEY_END -> moveCursorToEnd(shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput() || !allowed(c)) return false;
        insertText(Character.toString(c));
        return true;
    }

    private int innerWidth() { return bordered ? width - 8 : width; }

    private int textX() { return bordered ? getX() + 4 : getX(); }

    /** Keeps the caret inside the shown part of the text. */
    private void scrollTo(int at) {
        if (font == null) return;
        displayPos = Math.min(displayPos, value.length());
        if (at < displayPos) displayPos = at;
        while (font.width(value.substring(displayPos, at)) > innerWidth() && displayPos < at) displayPos++;
    }

    /** A click puts the caret under the pointer. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        int into = (int) Math.floor(mouseX) - textX();
        String shown = font.plainSubstrByWidth(value.substring(Math.min(displayPos, value.length())), innerWidth());
        moveCursorTo(font.plainSubstrByWidth(shown, into).length() + displayPos, Screen.hasShiftDown());
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The same sprite is used whether or not the box has focus, while Minecraft's box switches
        // to a highlighted text-field sprite while focused.
        if (bordered) graphics.blitSprite(SPRITE, getX(), getY(), width, height);
        int colour = textColor;
        int x = textX(), y = bordered ? getY() + (height - 8) / 2 : getY();
        displayPos = Math.min(displayPos, value.length());
        String shown = font.plainSubstrByWidth(value.substring(displayPos), innerWidth());
        if (!shown.isEmpty()) graphics.drawString(font, shown, x, y, colour);
        if (hint != null && value.isEmpty() && !isFocused()) graphics.drawString(font, hint, x, y, colour);
        int caret = cursorPos - displayPos, mark = Math.max(0, Math.min(shown.length(), highlightPos - displayPos));
        // The caret is drawn as a steady bar whenever the box is focused; Minecraft's caret
        // blinks, and at the end of text below the length cap it shows as an underscore.
        if (isFocused() && caret >= 0 && caret <= shown.length()) {
            int cx = x + font.width(shown.substring(0, caret));
            graphics.fill(cx, y - 1, cx + 1, y + 1 + font.lineHeight, 0xFFD0D0D0);
        }
        if (mark != caret && caret >= 0 && caret <= shown.length()) {
            int a = x + font.width(shown.substring(0, Math.min(caret, mark)));
            int b = x + font.width(shown.substring(0, Math.max(caret, mark)));
            graphics.fill(a, y - 1, b, y + 1 + font.lineHeight, 0x800000FF);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("narration.edit_box", getValue()));
    }
}
