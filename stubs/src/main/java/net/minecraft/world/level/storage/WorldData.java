// Stand-in for Minecraft's WorldData: a world's saved settings, here its name.
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
