// Stand-in for Minecraft's Font: every character is 6 pixels wide (formatting codes none) and a line is 9 pixels high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter();

    public int width(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            if (Character.isLowSurrogate(c)) continue;
            width += CHAR_WIDTH;
        }
        return width;
    }

    public int width(Component text) { return text == null ? 0 : width(text.getString()); }

    public int width(FormattedCharSequence text) { return text == null ? 0 : width(text.text()); }

    /** The longest start of the text no wider than {@code width}. */
    public String plainSubstrByWidth(String text, int width) {
        int end = 0;
        while (end < text.length() && width(text.substring(0, end + 1)) <= width) end++;
        return text.substring(0, end);
    }

    public StringSplitter getSplitter() { return splitter; }

    /** The text folded at spaces into lines no wider than the width. */
    public List<FormattedCharSequence> split(FormattedText text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedText line : splitter.splitLines(text, width, Style.EMPTY)) lines.add(FormattedCharSequence.forward(line.getString()));
        return lines;
    }
}
