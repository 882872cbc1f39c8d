// Stand-in for Minecraft's CollisionGetter: a level as code that looks for free space sees it.
package net.minecraft.world.level;

public interface CollisionGetter extends BlockGetter {
}
