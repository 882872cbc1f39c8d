// Stand-in for Minecraft's Frustum: what the camera sees; the stand-in has no view cone, so every box is in view.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    public boolean isVisible(AABB box) { return true; }
}
