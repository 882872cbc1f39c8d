// Stand-in for Minecraft's MenuScreens: which screen a menu type opens as, and opening it when the server opens a menu.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class MenuScreens {
    private MenuScreens() {}

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(MenuScreens.class);

    /**
     * A menu the server opened for this client's player: the screen registered for its type (RegisterMenuScreensEvent)
     * opens on it; the stand-in's client shows the server's menu itself, as it reads the server's player.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void create(AbstractContainerMenu menu, net.minecraft.client.Minecraft minecraft, Component title) {
        net.minecraft.world.inventory.MenuType type;
        try {
            type = menu.getType();
        } catch (UnsupportedOperationException typeless) {
            return; // a stand-in menu made without a type (a Lootr copy's chest) shows no screen
        }
        ScreenConstructor constructor = net.neoforged.neoforge.client.event.RegisterMenuScreensEvent.of(type);
        if (constructor == null) {
            LOGGER.warn("Failed to create screen for menu type: {}", net.minecraft.core.registries.BuiltInRegistries.MENU.getKey(type));
            return;
        }
        Screen screen = (Screen) constructor.create(menu, minecraft.player.getInventory(), title);
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(screen);
    }

    /** Makes the screen of a menu. */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);
    }
}
