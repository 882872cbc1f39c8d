// Stand-in for Minecraft's BlockAndTintGetter: blocks read with their tints (a level).
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
