// Stand-in for Minecraft's Gui: the in-game HUD, with the heights of its status bar stacks.
package net.minecraft.client.gui;

public class Gui {
    public int leftHeight = 39;
    public int rightHeight = 39;
}
