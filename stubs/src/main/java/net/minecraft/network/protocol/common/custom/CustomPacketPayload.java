// Stand-in for Minecraft's CustomPacketPayload: a mod's packet, named by its type.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The channel a payload travels on. */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
