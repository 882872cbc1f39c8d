// Stand-in for Minecraft's KeyMapping: a named key binding, down while its key is held; every mapping made is kept by name.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final int keyCode;
    private final String category;
    private boolean down;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
        ALL.put(name, this);
    }

    public String getName() { return name; }

    public String getCategory() { return category; }

    public int getKeyCode() { return keyCode; }

    public boolean isDown() { return down; }

    /** The key went down or up (the stand-in's client presses keys by name). */
    public void setDown(boolean down) { this.down = down; }

    /** The mapping named so, or null. */
    public static KeyMapping byName(String name) { return ALL.get(name); }
}
