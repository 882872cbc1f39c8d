// Stand-in for Minecraft's KeybindContents: the name of a key mapping, shown as the key bound to it (its translated name when no mapping has it).
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record KeybindContents(String name) implements ComponentContents {
    @Override public String text() {
        var mapping = net.minecraft.client.KeyMapping.byName(name);
        return mapping != null ? mapping.getTranslatedKeyMessage().getString() : net.minecraft.locale.Language.getInstance().getOrDefault(name);
    }
}
