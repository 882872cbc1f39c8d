package net.lordedex.atmos.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.IItemDecorator;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.lordedex.atmos.contamination.Contamination;

/** Marks contaminated stacks with a small yellow staircase in the slot's top-left corner. Registered for every item. */
public final class ContaminatedCorner implements IItemDecorator {

    private static final int YELLOW = 0xFFE2C955;
    /** Dark edge drawn along the staircase. */
    private static final int EDGE = 0xFF57471D;
    /** Rows, and width of the first row, in pixels. */
    private static final int SIZE = 4;
    /** Z offset so the mark draws above the item model. */
    private static final float ABOVE_THE_ITEM = 200;

    private static final ContaminatedCorner INSTANCE = new ContaminatedCorner();

    private ContaminatedCorner() {}

    public static void register(RegisterItemDecorationsEvent event) {
        // Every registered item gets the decorator, since any stack can carry contamination.
        for (Item item : BuiltInRegistries.ITEM) event.register(item, INSTANCE);
    }

    @Override
    public boolean render(GuiGraphics graphics, Font font, ItemStack stack, int x, int y) {
        // Uncontaminated stacks return before the pose is pushed, so nothing is drawn for them.
        if (!Contamination.contaminated(stack)) return false;
        // The Z offset is applied inside a push and pop so the pose is restored for later
        // decorations.
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, ABOVE_THE_ITEM);
        // A staircase narrowing by one pixel per row, each row ending in an edge pixel.
        for (int row = 0; row < SIZE; row++) {
            // With SIZE 4 the rows are 4, 3, 2 and 1 yellow pixels wide, each followed by one edge
            // pixel.
            int width = SIZE - row;
            graphics.fill(x, y + row, x + width, y + row + 1, YELLOW);
            graphics.fill(x + width, y + row, x + width + 1, y + row + 1, EDGE);
        }
        graphics.pose().popPose();
        return false;
    }
}
