package net.lordedex.atmos.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.lordedex.atmos.heart.Heart;
import net.lordedex.atmos.registry.AtmosSounds;

/** Plays the pulse sound at a distance from the player in the direction of a bearing. */
public final class Pulse {

    /** How far from the player the sound is placed, in blocks. */
    private static final double DISTANCE = 16.0;

    private Pulse() {}

    /** Places the sound at eye height, {@link #DISTANCE} blocks away along {@code bearing}. */
    public static void hear(float bearing) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Nothing plays before a player exists.
        if (player == null) return;

        // offset[0] is added to X and offset[1] to Z, so the sound is placed on the horizontal
        // plane only.
        double[] offset = Heart.offset(bearing, DISTANCE);
        // The position is fixed when the sound starts, so the sound stays put as the player moves.
        minecraft.getSoundManager().play(new SimpleSoundInstance(
                AtmosSounds.PULSE.get(), SoundSource.AMBIENT, 1.0f, 1.0f,
                RandomSource.create(),
                player.getX() + offset[0], player.getEyeY(), player.getZ() + offset[1]));
    }
}
