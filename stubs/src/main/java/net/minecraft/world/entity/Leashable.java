// Stand-in for Minecraft's Leashable: an entity a lead can tie.
package net.minecraft.world.entity;

public interface Leashable {
    boolean isLeashed();

    Entity getLeashHolder();
}
