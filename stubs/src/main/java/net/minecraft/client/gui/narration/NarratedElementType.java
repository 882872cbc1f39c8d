// Stand-in for Minecraft's NarratedElementType: the kinds of thing a narrator reads out.
package net.minecraft.client.gui.narration;

public enum NarratedElementType { TITLE, POSITION, HINT, USAGE }
