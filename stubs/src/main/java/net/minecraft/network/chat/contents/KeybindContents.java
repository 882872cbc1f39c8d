// Stand-in for Minecraft's KeybindContents: the name of a key mapping, shown as its key.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record KeybindContents(String name) implements ComponentContents {
    @Override public String text() { return name; }
}
