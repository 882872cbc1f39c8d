// Stand-in for Minecraft's FormattedText: a piece of text with styles.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    /** Hands the text to the consumer with its style; answers the first non-empty result. */
    default <T> java.util.Optional<T> visit(StyledContentConsumer<T> acceptor, Style style) { return acceptor.accept(style, getString()); }

    /** Takes one run of text with its style. */
    @FunctionalInterface
    interface StyledContentConsumer<T> {
        java.util.Optional<T> accept(Style style, String text);
    }

    FormattedText EMPTY = () -> "";
}
