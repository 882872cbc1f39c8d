// Stand-in for Minecraft's I18n: the client's translations (the mods' en_us lang files), formatted as the game formats them.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

import net.minecraft.locale.Language;

public final class I18n {
    private I18n() {}

    /** The translation of the key with its arguments filled in (String.format), or the key itself when none is known. */
    public static String get(String key, Object... args) {
        String format = Language.getInstance().getOrDefault(key);
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + format;
        }
    }

    public static boolean exists(String key) { return Language.getInstance().has(key); }
}
