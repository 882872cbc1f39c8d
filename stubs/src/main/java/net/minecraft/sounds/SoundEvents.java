// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mods play.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent COPPER_BULB_TURN_ON = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block.copper_bulb.turn_on"));
}
