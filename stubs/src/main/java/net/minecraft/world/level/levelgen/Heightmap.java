// Stand-in for Minecraft's Heightmap: the kinds of top-block heights a column has.
package net.minecraft.world.level.levelgen;

/**
 * Lacks the game's WORLD_SURFACE_WG and OCEAN_FLOOR_WG kinds.
 */
public class Heightmap {
    /** Which blocks count as the top. */
    public enum Types { WORLD_SURFACE, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR }
}
