// Stand-in for Minecraft's ComponentContents: what a text component itself says, before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The contents as plain text. */
    String text();
}
