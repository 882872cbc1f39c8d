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

    /**
     * The flags are dropped in this stub; Minecraft's MenuType keeps them as the type's required
     * features.
     */
    public MenuType(MenuSupplier<T> factory, net.minecraft.world.flag.FeatureFlagSet flags) {
        this(factory);
    }

    public static final MenuType<ChestMenu> GENERIC_9x3 = net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.MENU,
            "minecraft:generic_9x3", new MenuType<>((id, inventory) -> new ChestMenu(MenuType.GENERIC_9x3, id, inventory, new net.minecraft.world.SimpleContainer(27), 3)));
}
