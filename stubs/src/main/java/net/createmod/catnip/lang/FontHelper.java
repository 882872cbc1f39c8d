// Stand-in for Catnip's FontHelper: the colour palettes of tooltip text.
package net.createmod.catnip.lang;

import net.minecraft.network.chat.Style;

public final class FontHelper {
    private FontHelper() {}

    public record Palette(Style primary, Style highlight) {
        /**
         * Both styles are empty here, but Catnip's standard palette is coloured.
         */
        public static final Palette STANDARD_CREATE = new Palette(Style.EMPTY, Style.EMPTY);
    }
}
