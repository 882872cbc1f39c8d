// Stand-in for Minecraft's KeyMapping: a named key; presses count as clicks that consumeClick() takes one at a time, and isDown() holds while the key does.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    /** Every mapping made, by name, as the game keeps them. */
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        ALL.put(name, this);
    }

    /** A keyboard key's mapping. */
    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public String getName() { return name; }

    public InputConstants.Key getKey() { return key; }

    public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }

    /** The key as saved in options.txt ("key.keyboard.n"). */
    public String saveString() { return key.getName(); }

    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }

    public boolean isDown() { return down; }

    public void setDown(boolean down) { this.down = down; }

    /** Takes one click, if any are waiting. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** One press: a click waits for consumeClick(), and the mapping is down. */
    public void click() {
        clickCount++;
        down = true;
    }

    /** The mapping named so, or null. */
    public static KeyMapping byName(String name) { return ALL.get(name); }

    /** The mappings bound to a key. */
    public static List<KeyMapping> boundTo(InputConstants.Key key) {
        List<KeyMapping> bound = new ArrayList<>();
        for (KeyMapping mapping : ALL.values()) if (mapping.key.equals(key)) bound.add(mapping);
        return bound;
    }

    /** A key pressed (every mapping bound to it clicks) or released. */
    public static void set(InputConstants.Key key, boolean down) {
        // In the game, set only moves isDown, and a press counts its click through
        // KeyMapping.click(key). Here, set does both.
        for (KeyMapping mapping : boundTo(key)) {
            if (down) mapping.click();
            else mapping.setDown(false);
        }
    }

    /** Lets go of every mapping, dropping clicks not yet taken (the game does this when a screen opens). */
    public static void releaseAll() {
        for (KeyMapping mapping : ALL.values()) {
            mapping.clickCount = 0;
            mapping.down = false;
        }
    }

    @Override public String toString() { return name + "=" + key.getName(); }
}
