// Stand-in for NeoForge's IItemDecorator: draws over an item in a slot.
package net.neoforged.neoforge.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public interface IItemDecorator {
    /** Draws; true when it changed the render state the next decorator sees. */
    boolean render(GuiGraphics graphics, Font font, ItemStack stack, int x, int y);
}
