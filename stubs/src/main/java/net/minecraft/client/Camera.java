// Stand-in for Minecraft's Camera: where the world is seen from.
package net.minecraft.client;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;

    /** Puts the camera at an entity's eyes, looking where it looks. */
    public void setup(net.minecraft.world.entity.Entity entity) {
        if (entity == null) return;
        position = entity.getEyePosition();
        xRot = entity.getXRot();
    }

    public Vec3 getPosition() { return position; }

    public void setPosition(Vec3 position) { this.position = position; }

    public float getXRot() { return xRot; }

    /** The stand-in's camera is always in air. */
    public FogType getFluidInCamera() { return FogType.NONE; }
}
