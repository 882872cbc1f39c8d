// Stand-in for Minecraft's ShieldItem: an item held up as a guard; a body using one is blocking.
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Properties properties) {
        super(properties);
    }
}
