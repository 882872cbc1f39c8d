// Stand-in for Minecraft's FogRenderer: the fog set up for a frame (its colour, then its distances), each posted as the
// ViewportEvent NeoForge posts, which may move or tint it; what it comes to is held in RenderSystem's shader fog.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

public class FogRenderer {
    public enum FogMode { FOG_SKY, FOG_TERRAIN }

    /** The fog's colour, from the sky's (red, green, blue, 0..1); listeners may tint it. */
    public static void setupColor(float red, float green, float blue) {
        ViewportEvent.ComputeFogColor color = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(red, green, blue));
        RenderSystem.setShaderFogColor(color.getRed(), color.getGreen(), color.getBlue());
    }

    /** The terrain fog in open air: it ends at the render distance and starts a tenth of it (4 to 64 blocks) nearer. */
    public static void setupFog(FogMode mode, float renderDistance) {
        float far = renderDistance, near = renderDistance - Math.max(4f, Math.min(64f, renderDistance / 10f));
        ViewportEvent.RenderFog fog = NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(mode, FogType.NONE, far, near));
        if (fog.isCanceled()) {
            far = fog.getFarPlaneDistance();
            near = fog.getNearPlaneDistance();
        }
        RenderSystem.setShaderFogStart(near);
        RenderSystem.setShaderFogEnd(far);
    }
}
