// Stand-in for Minecraft's ServerConfigurationPacketListener: the server's side of a client's configuration phase.
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface ServerConfigurationPacketListener {
    /** True when the client registered a handler for this payload type. */
    boolean hasChannel(CustomPacketPayload.Type<?> type);

    void disconnect(Component reason);
}
