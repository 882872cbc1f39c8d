// Stand-in for Minecraft's FormattedCharSequence: a run of text laid out for drawing (the stand-in keeps its characters).
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    /** The characters, in drawing order. */
    String text();

    static FormattedCharSequence forward(String text) { return () -> text; }

    /** The styled run: the stand-in keeps the characters, not the style. */
    static FormattedCharSequence forward(String text, net.minecraft.network.chat.Style style) { return () -> text; }
}
