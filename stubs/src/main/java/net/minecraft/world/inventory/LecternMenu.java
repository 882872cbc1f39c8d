// Stand-in for Minecraft's LecternMenu: the menu of a book on a lectern.
package net.minecraft.world.inventory;

public class LecternMenu extends AbstractContainerMenu {
}
