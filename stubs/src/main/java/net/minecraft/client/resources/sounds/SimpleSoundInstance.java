// Stand-in for Minecraft's SimpleSoundInstance: a sound to play (at a volume and pitch no one hears).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    private final double x, y, z;

    /**
     * Every constructor here ignores volume and pitch, and this one also drops the source and
     * random, while Minecraft's sound instances keep them for playback.
     */
    public SimpleSoundInstance(ResourceLocation location, float volume, float pitch) {
        this(location, 0, 0, 0);
    }

    /** A sound played once at a point. */
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random, double x, double y, double z) {
        this(sound.getLocation(), x, y, z);
    }

    private SimpleSoundInstance(ResourceLocation location, double x, double y, double z) {
        this.location = location;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A menu sound. */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.getLocation(), volume, pitch);
    }

    @Override public ResourceLocation getLocation() { return location; }

    @Override public double getX() { return x; }

    @Override public double getY() { return y; }

    @Override public double getZ() { return z; }
}
