// Stand-in for NeoForge's RegisterMenuScreensEvent: the mod bus event where mods say which screen each menu type opens as.
package net.neoforged.neoforge.client.event;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
    private static final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> SCREENS = new IdentityHashMap<>();

    public <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(MenuType<? extends M> type,
            MenuScreens.ScreenConstructor<M, U> factory) {
        // Registering a type twice replaces it; vanilla throws.
        SCREENS.put(type, factory);
    }

    /** The screen maker of a menu type, or null. */
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> MenuScreens.ScreenConstructor<M, ?> of(MenuType<M> type) {
        return (MenuScreens.ScreenConstructor<M, ?>) SCREENS.get(type);
    }
}
