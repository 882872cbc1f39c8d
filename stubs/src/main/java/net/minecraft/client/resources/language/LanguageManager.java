// Stand-in for Minecraft's LanguageManager: the chosen language, English.
package net.minecraft.client.resources.language;

public class LanguageManager {
    public String getSelected() { return "en_us"; }
}
