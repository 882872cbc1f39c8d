// Stand-in for Minecraft's Biome: the climate of a place; the stand-in's one biome has plains fog.
package net.minecraft.world.level.biome;

public class Biome {
    public static final Biome PLAINS = new Biome(0xC0D8FF);

    private final int fogColor;

    private Biome(int fogColor) {
        this.fogColor = fogColor;
    }

    public int getFogColor() { return fogColor; }
}
