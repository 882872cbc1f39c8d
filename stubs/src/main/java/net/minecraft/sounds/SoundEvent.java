// Stand-in for Minecraft's SoundEvent: a named sound.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location); }

    public ResourceLocation getLocation() { return location; }

    /** A sound heard out to a fixed range (the stand-in keeps only the name). */
    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) { return new SoundEvent(location); }
}
