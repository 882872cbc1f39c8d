package net.lordedex.atmos.create;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Goggle tooltip lines that wrap.
 *
 * <p>A goggle line is one tooltip entry and the tooltip never wraps, so a long translatable line
 * runs off the right edge of the screen. Splitting with the font's own splitter folds the way the
 * game folds everything else, and every piece pays the panel's indent — a fold that starts at the
 * margin reads like a second line.
 */
public final class GoggleLines {

    /** the panel indents its ROWS; a wrapped continuation is not a row and has to take the indent itself. */
    private static final String INDENT = "    ";
    /**
     * This is the pixel width handed to the font's splitter for each fold.
     */
    private static final int WIDTH = 200;

    private GoggleLines() {}

    /** the text, coloured whole before it folds, so the fold cannot split a colour across a seam. */
    public static void add(List<Component> tooltip, Component text, ChatFormatting colour) {
        // The text is copied first so the caller's component keeps its own style.
        add(tooltip, text.copy().withStyle(colour));
    }

    public static void add(List<Component> tooltip, Component text) {
        // This reaches the client's font, so it may only be called on the client.
        Font font = Minecraft.getInstance().font;
        for (FormattedText piece : font.getSplitter().splitLines(text, WIDTH, Style.EMPTY)) {
            // Every folded piece becomes its own tooltip row and takes the INDENT itself.
            tooltip.add(Component.literal(INDENT).append(styled(piece)));
        }
    }

    /** {@code splitLines} hands back pieces that keep their styles; an indent must not steal the first one's colour. */
    private static Component styled(FormattedText piece) {
        MutableComponent out = Component.empty();
        // Returning Optional.empty keeps the visit going through every styled run.
        piece.visit((style, run) -> {
            out.append(Component.literal(run).withStyle(style));
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }
}
