// Stand-in for Minecraft's SoundInstance: one sound to play.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();

    /** Where the sound is played (0, 0, 0 for a menu sound). */
    double getX();

    double getY();

    double getZ();
}
