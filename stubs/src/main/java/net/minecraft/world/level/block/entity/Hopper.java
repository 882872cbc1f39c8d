// Stand-in for Minecraft's Hopper: anything that sucks items in from above (a hopper block or hopper cart).
package net.minecraft.world.level.block.entity;

import net.minecraft.world.Container;

public interface Hopper extends Container {
    double getLevelX();

    double getLevelY();

    double getLevelZ();
}
