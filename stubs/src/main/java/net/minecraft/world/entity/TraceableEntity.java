// Stand-in for Minecraft's TraceableEntity: a thing (arrow, TNT) that knows who set it going.
package net.minecraft.world.entity;

public interface TraceableEntity {
    Entity getOwner();
}
