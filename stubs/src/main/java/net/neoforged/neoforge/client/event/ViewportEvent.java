// Stand-in for NeoForge's ViewportEvent: the fog being set up for a frame; listeners may move or tint it.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.level.material.FogType;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * NeoForge's version also carries the renderer, the camera and the partial tick, which this one
 * lacks.
 */
public abstract class ViewportEvent extends Event {
    /** The fog's distances; cancel to use the ones set. */
    public static class RenderFog extends ViewportEvent implements ICancellableEvent {
        private final FogRenderer.FogMode mode;
        private final FogType type;
        private float farPlaneDistance, nearPlaneDistance;

        /**
         * Far comes before near here, while NeoForge's constructor takes near first, along with
         * the camera, the partial tick and the fog shape.
         */
        public RenderFog(FogRenderer.FogMode mode, FogType type, float farPlaneDistance, float nearPlaneDistance) {
            this.mode = mode;
            this.type = type;
            this.farPlaneDistance = farPlaneDistance;
            this.nearPlaneDistance = nearPlaneDistance;
        }

        public FogRenderer.FogMode getMode() { return mode; }

        public FogType getType() { return type; }

        public float getFarPlaneDistance() { return farPlaneDistance; }

        public void setFarPlaneDistance(float distance) { this.farPlaneDistance = distance; }

        public float getNearPlaneDistance() { return nearPlaneDistance; }

        public void setNearPlaneDistance(float distance) { this.nearPlaneDistance = distance; }
    }

    /** The fog's colour. */
    public static class ComputeFogColor extends ViewportEvent {
        private float red, green, blue;

        public ComputeFogColor(float red, float green, float blue) {
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public float getRed() { return red; }

        public float getGreen() { return green; }

        public float getBlue() { return blue; }

        public void setRed(float red) { this.red = red; }

        public void setGreen(float green) { this.green = green; }

        public void setBlue(float blue) { this.blue = blue; }
    }
}
