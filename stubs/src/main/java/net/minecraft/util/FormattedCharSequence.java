// Stand-in for Minecraft's FormattedCharSequence: a line of styled characters, as a screen draws it.
package net.minecraft.util;

public interface FormattedCharSequence {
    /** The characters of the line, without styles. */
    String text();

    static FormattedCharSequence forward(String text, net.minecraft.network.chat.Style style) { return () -> text; }
}
