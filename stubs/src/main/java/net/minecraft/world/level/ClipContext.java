// Stand-in for Minecraft's ClipContext: what a ray trace stops at.
package net.minecraft.world.level;

public class ClipContext {
    /** Which fluids stop the trace. */
    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }
}
