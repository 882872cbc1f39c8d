// Stand-in for Minecraft's Font: text measured at a fixed six pixels a character, nine a line.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter();

    public int width(String text) { return text == null ? 0 : text.length() * CHAR_WIDTH; }

    public StringSplitter getSplitter() { return splitter; }

    /** The text folded into lines no wider than the width. */
    public List<FormattedCharSequence> split(FormattedText text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedText line : splitter.splitLines(text, width, Style.EMPTY)) {
            String plain = line.getString();
            lines.add(() -> plain);
        }
        return lines;
    }
}
