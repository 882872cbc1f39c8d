package net.lordedex.atmos.client;

import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Pulls the terrain fog in and tints the fog colour toward ash, from the zone readings. */
public final class Fog {

    /** Near plane as a share of the far plane. */
    private static final float NEAR_SHARE = 0.25f;

    /** The colour the fog is blended toward at full tint. */
    private static final float ASH_RED = 0.36f;
    private static final float ASH_GREEN = 0.35f;
    private static final float ASH_BLUE = 0.30f;

    /** Scale of the tint reading. */
    private static final float PERCENT = 100f;

    private Fog() {}

    /** Only for terrain fog outside any fluid. */
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        int far = Readings.fog();
        // A fog reading of 0 or -1 leaves the fog alone.
        if (far <= 0
                || event.getMode() != FogRenderer.FogMode.FOG_TERRAIN
                || event.getType() != FogType.NONE) return;

        // Only ever pulls the fog in, never pushes it out.
        if (far >= event.getFarPlaneDistance()) return;

        // Keep the near plane in front of the far one.
        event.setFarPlaneDistance(far);
        // For example, a far plane of 40 puts the near plane at 10 at most.
        event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), far * NEAR_SHARE));
        // Cancelling the event is what makes the changed distances take effect.
        event.setCanceled(true);
    }

    /** Blends the fog colour toward ash by the tint share. */
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        // Tints above 100 count as 100, and zero or negative tints leave the colour unchanged. At
        // a tint of 50, a red of 0.6 becomes 0.6 + (0.36 - 0.6) * 0.5 = 0.48.
        float share = Math.min(Readings.tint(), 100) / PERCENT;
        if (share <= 0) return;
        event.setRed(event.getRed() + (ASH_RED - event.getRed()) * share);
        event.setGreen(event.getGreen() + (ASH_GREEN - event.getGreen()) * share);
        event.setBlue(event.getBlue() + (ASH_BLUE - event.getBlue()) * share);
    }
}
