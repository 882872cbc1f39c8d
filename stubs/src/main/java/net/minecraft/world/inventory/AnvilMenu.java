// Stand-in for Minecraft's AnvilMenu: two inputs and a result (the contamination mixin reads its slots).
package net.minecraft.world.inventory;

/**
 * No slots are added here; Minecraft's anvil holds two inputs and a result.
 */
public class AnvilMenu extends AbstractContainerMenu {
    protected AnvilMenu(MenuType<?> type, int id) {
        super(type, id);
    }
}
