// Stand-in for Minecraft's SoundManager: sounds are accepted and none is heard.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) { played.add(sound); }

    /** Every sound played so far. */
    public List<SoundInstance> played() { return played; }
}
