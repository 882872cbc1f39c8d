// Stand-in for Minecraft's HorseInventoryMenu: a horse's saddle, armour and chest.
package net.minecraft.world.inventory;

public class HorseInventoryMenu extends AbstractContainerMenu {
}
