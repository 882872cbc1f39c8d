// Stand-in for Minecraft's OwnableEntity: a tamed animal with an owner.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();
}
