// Stand-in for NeoForge's IPayloadContext: who a payload came from, and how to answer on that connection.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The player on this connection: the sender on the server, the local player on the client. */
    Player player();

    /** Runs the work on the side's main thread. */
    CompletableFuture<Void> enqueueWork(Runnable work);

    /** Sends a payload back the other way. */
    void reply(CustomPacketPayload payload);

    void disconnect(Component reason);

    void finishCurrentTask(ConfigurationTask.Type type);
}
