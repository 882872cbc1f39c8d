// Stand-in for Minecraft's Options: the client's settings the mods read.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private int renderDistance = 12;

    public OptionInstance<Integer> fov() { return fov; }

    /** Chunks seen in each direction. */
    public int getEffectiveRenderDistance() { return renderDistance; }
}
