// Stand-in for Minecraft's FlintAndSteelItem: the fire starter.
package net.minecraft.world.item;

/**
 * No useOn here, so nothing is lit; Minecraft's flint and steel lights fire.
 */
public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Properties properties) {
        super(properties);
    }
}
