// Stand-in for Minecraft's CraftingMenu: the crafting table (the contamination mixin hooks its result).
package net.minecraft.world.inventory;

/**
 * No slots here; Minecraft's crafting table has a result and a three-by-three grid.
 */
public class CraftingMenu extends AbstractContainerMenu {
    protected CraftingMenu(MenuType<?> type, int id) {
        super(type, id);
    }
}
