// Stand-in for Minecraft's StringSplitter: folds text at spaces into lines of a width (six pixels a character).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    public List<FormattedText> splitLines(FormattedText text, int width, Style style) {
        // Counts characters at six pixels each and ignores the style, while the game's splitter
        // measures each glyph's own width.
        int most = Math.max(1, width / net.minecraft.client.gui.Font.CHAR_WIDTH);
        List<FormattedText> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (line.length() > 0 && line.length() + 1 + word.length() > most) {
                    lines.add(Component.literal(line.toString()));
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(Component.literal(line.toString()));
        }
        return lines;
    }
}
