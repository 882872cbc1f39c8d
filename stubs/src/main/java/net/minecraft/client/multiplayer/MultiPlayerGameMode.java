// Stand-in for Minecraft's MultiPlayerGameMode: the client's acts sent to the server; menu buttons reach the server player's menu.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public class MultiPlayerGameMode {
    /** A menu button pressed on screen: the server's open menu of the same id handles it. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer player = PacketDistributor.local();
        if (player != null && player.containerMenu.containerId == containerId) {
            player.containerMenu.clickMenuButton(player, buttonId);
        }
    }

    /** A slot clicked on screen: the server's open menu of the same id takes the click. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, net.minecraft.world.inventory.ClickType type,
            net.minecraft.world.entity.player.Player player) {
        ServerPlayer server = PacketDistributor.local();
        // The player argument is ignored; the game also applies the click to the client's own
        // menu.
        if (server != null && server.containerMenu.containerId == containerId) server.containerMenu.clicked(slotId, button, type, server);
    }
}
