// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: a block entity's update data sent to the clients near it.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public record ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) implements Packet<ClientGamePacketListener> {
    /** The block entity's update tag, as it is now. */
    public static ClientboundBlockEntityDataPacket create(BlockEntity entity) {
        // Without a level this stub uses empty registries; Minecraft throws.
        var registries = entity.getLevel() == null ? net.minecraft.core.RegistryAccess.EMPTY : entity.getLevel().registryAccess();
        return new ClientboundBlockEntityDataPacket(entity.getBlockPos(), entity.getUpdateTag(registries));
    }
}
