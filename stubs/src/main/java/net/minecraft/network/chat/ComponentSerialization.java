// Stand-in for Minecraft's ComponentSerialization: a piece of text saved as its translation key, or else as its plain text.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.chat.contents.TranslatableContents;

public final class ComponentSerialization {
    private ComponentSerialization() {}

    /**
     * Loses style, siblings and arguments, unlike Minecraft's.
     */
    public static final Codec<Component> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("translate", "").forGetter(c -> c.getContents() instanceof TranslatableContents t ? t.getKey() : ""),
            Codec.STRING.optionalFieldOf("text", "").forGetter(c -> c.getContents() instanceof TranslatableContents ? "" : c.getString()))
            .apply(i, (key, text) -> key.isEmpty() ? Component.literal(text) : Component.translatable(key)));
}
