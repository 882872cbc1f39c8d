// Stand-in for Minecraft's SpawnPlacementType: where a kind of mob may stand to spawn.
package net.minecraft.world.entity;

public interface SpawnPlacementType {
}
