// Stand-in for Minecraft's SimpleSoundInstance: a sound to play (at a volume and pitch no one hears).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;

    public SimpleSoundInstance(ResourceLocation location, float volume, float pitch) {
        this.location = location;
    }

    /** A menu sound. */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.getLocation(), volume, pitch);
    }

    @Override public ResourceLocation getLocation() { return location; }
}
