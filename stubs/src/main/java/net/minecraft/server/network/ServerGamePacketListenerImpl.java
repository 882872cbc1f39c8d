// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection, seen from the server: what goes down it, and its payload handlers.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();
    private final List<CustomPacketPayload> payloads = new ArrayList<>();
    private Consumer<CustomPacketPayload> client;
    private Component disconnectedFor;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Only records the packet; the game's listener writes it to the player's connection.
     */
    public void send(Packet<?> packet) { sent.add(packet); }

    /** The packets sent so far. */
    public List<Packet<?>> sent() { return sent; }

    /** The payloads sent down this connection, oldest first. */
    public List<CustomPacketPayload> payloads() { return payloads; }

    /** The client at the other end, when this game has one for the player (the stand-in start's local player). */
    public void client(Consumer<CustomPacketPayload> client) { this.client = client; }

    /** The client's side of the game's open-screen and close-container packets. */
    public interface Screens {
        void open(net.minecraft.world.inventory.AbstractContainerMenu menu, Component title);

        void close(net.minecraft.world.inventory.AbstractContainerMenu menu);
    }

    private Screens screens;

    /** The client at the other end that shows menus, when there is one; null for none. */
    public void screens(Screens screens) { this.screens = screens; }

    /** The server opened a menu for this player: its client opens the menu's screen. */
    public void openScreen(net.minecraft.world.inventory.AbstractContainerMenu menu, Component title) {
        if (disconnectedFor == null && screens != null) screens.open(menu, title);
    }

    /** The server closed this player's menu: its client closes the screen of it. */
    public void closeScreen(net.minecraft.world.inventory.AbstractContainerMenu menu) {
        if (disconnectedFor == null && screens != null) screens.close(menu);
    }

    /** A payload arriving at the client: kept, and handed to the client when there is one. */
    public void deliver(CustomPacketPayload payload) {
        if (disconnectedFor != null) return;
        payloads.add(payload);
        if (client != null) client.accept(payload);
    }

    /** A payload from this player's client: handed to the server-side handler. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void receive(CustomPacketPayload payload) {
        if (disconnectedFor != null) return;
        PayloadRegistrar.Registration registration = PayloadRegistrar.registered(payload.type().id());
        ((IPayloadHandler) registration.handler()).handle(payload, new IPayloadContext() {
            @Override public Player player() { return player; }

            @Override public CompletableFuture<Void> enqueueWork(Runnable work) { return player.server.submit(work); }

            @Override public void reply(CustomPacketPayload answer) { deliver(answer); }

            @Override public void disconnect(Component reason) { ServerGamePacketListenerImpl.this.disconnect(reason); }

            // Does nothing here; in NeoForge this marks the named configuration task as done.
            @Override public void finishCurrentTask(net.minecraft.server.network.ConfigurationTask.Type type) {}
        });
    }

    /** Drops the connection, with the reason the player is shown. */
    public void disconnect(Component reason) {
        if (disconnectedFor != null) return;
        disconnectedFor = reason;
        System.out.println("[disconnect] " + player.getScoreboardName() + ": " + reason.getString());
        player.server.disconnect(player);
    }

    public Component disconnectedFor() { return disconnectedFor; }

    /** Whether the client reads this payload: the stand-in runs the same mods on both sides, so every registered one. */
    public boolean hasChannel(CustomPacketPayload payload) { return PayloadRegistrar.registered(payload.type().id()) != null; }
}
