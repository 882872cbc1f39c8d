// Stand-in for Minecraft's MenuType: a kind of menu, registered in BuiltInRegistries.MENU.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> factory;

    public MenuType(MenuSupplier<T> factory) {
        this.factory = factory;
    }

    public T create(int id, net.minecraft.world.entity.player.Inventory inventory) { return factory.create(id, inventory); }

    /** Makes a menu of this type. */
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int id, net.minecraft.world.entity.player.Inventory inventory);
    }
}
