// Stand-in for Minecraft's Fluid: water or lava.
package net.minecraft.world.level.material;

public abstract class Fluid {
}
