// Stand-in for Minecraft's SoundInstance: one sound being played, somewhere.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();

    double getX();

    double getY();

    double getZ();
}
