// Stand-in for Minecraft's FormattedCharSequence: a run of text laid out for drawing (the stand-in keeps its characters).
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    /** The characters, in drawing order. */
    String text();

    static FormattedCharSequence forward(String text) { return () -> text; }
}
