// Stand-in for Minecraft's Component: a piece of chat text, literal or translated, with its style and siblings.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends FormattedText {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The whole text, translated, with every sibling after it. */
    default String getString() {
        StringBuilder out = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    /** A mutable copy of this component with its siblings. */
    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContents());
        copy.setStyle(getStyle());
        // Siblings are copied deeply here; Minecraft's copy shares them.
        for (Component sibling : getSiblings()) copy.append(sibling.copy());
        return copy;
    }

    /** A copy without siblings or style. */
    default MutableComponent plainCopy() { return new MutableComponent(getContents()); }

    static MutableComponent literal(String text) { return new MutableComponent(new PlainTextContents(text)); }

    static MutableComponent empty() { return literal(""); }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent keybind(String name) { return new MutableComponent(new KeybindContents(name)); }
}
