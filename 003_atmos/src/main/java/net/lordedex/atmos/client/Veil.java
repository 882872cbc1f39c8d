package net.lordedex.atmos.client;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.lordedex.api.PolisApi;

/**
 * A GUI layer drawn below all others that tints the screen: a gradient in the sky colour above the
 * horizon fading into a haze in the biome fog colour below it. The haze thickens as the fog distance
 * closes in on the render distance. Both colours are smoothed over time so changes fade in.
 */
public final class Veil {

    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("polis_atmos", "veil");

    /** The sky band's opacity at full tint. */
    private static final float SKY_MOST = 0.9F;
    /** The haze's opacity from the tint alone. */
    private static final float HAZE_MOST = 0.25F;
    /** The most opacity the closing fog adds to the haze. */
    private static final float HAZE_FOG = 0.35F;

    /** Time constant for smoothing toward the current colours. */
    private static final float FOLLOW_MILLIS = 600.0F;

    /** The tint is a percentage. */
    private static final float PERCENT = 100.0F;
    /** Blocks per chunk. */
    private static final int CHUNK = 16;

    /** Colour from its channels: 0-255. */
    private static final int BYTE = 255;

    private static float skyRed = Float.NaN;
    private static float skyGreen, skyBlue, hazeRed, hazeGreen, hazeBlue;
    private static long last;

    private Veil() {}

    public static void register(RegisterGuiLayersEvent event) {
        // Below all layers, so the hotbar and every other layer draw over the tint.
        event.registerBelowAll(ID, Veil::render);
    }

    private static void render(GuiGraphics graphics, DeltaTracker delta) {
        // The tint is capped at 100 and turned into a share of 0 to 1, so 40 gives 0.4.
        float share = Math.min(Readings.tint(), (int) PERCENT) / PERCENT;
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        // Nothing to draw: forget the colours so they start fresh next time.
        if (share <= 0.0F || level == null || client.player == null || !PolisApi.shaderLook()) {
            skyRed = Float.NaN;
            return;
        }

        Camera camera = client.gameRenderer.getMainCamera();
        // Under water or lava the fluid's own fog takes over.
        if (camera.getFluidInCamera() != FogType.NONE) {
            // Returns without clearing the colours, so they carry on from their old values once
            // the camera leaves the fluid.
            return;
        }

        float partial = delta.getGameTimeDeltaPartialTick(false);
        follow(level, camera.getPosition(), partial);

        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        int horizon = horizon(camera.getXRot(), height, client.options.fov().get());

        // The haze grows with the tint and with the closing fog.
        float lift = HAZE_MOST * share + HAZE_FOG * closing(client);
        int haze = argb(Math.min(1.0F, lift), hazeRed, hazeGreen, hazeBlue);

        // The sky band is never lighter than the haze it fades into.
        if (horizon > 0) {
            graphics.fillGradient(0, 0, width, horizon, argb(Math.max(SKY_MOST * share, lift), skyRed, skyGreen, skyBlue), haze);
        }
        if (horizon < height && lift > 0.0F) {
            graphics.fill(0, Math.max(0, horizon), width, height, haze);
        }
    }

    /** The horizon's line: where the view direction's pitch meets the screen's centred projection. */
    private static int horizon(float pitchDegrees, int height, int fovDegrees) {
        double half = Math.tan(Math.toRadians(fovDegrees) / 2.0);
        // Pitch is +down: the skyward look sits toward the screen's top.
        double offset = Math.tan(Math.toRadians(Mth.clamp(pitchDegrees, -89.0F, 89.0F))) / half;
        return (int) Math.round(height / 2.0 * (1.0 - offset));
    }

    /**
     * How far the fog has closed in: 0 when the fog distance is unset or reaches past the render
     * distance, rising toward 1 as it comes in.
     */
    private static float closing(Minecraft client) {
        int far = Readings.fog();
        int reach = client.options.getEffectiveRenderDistance() * CHUNK;
        if (far <= 0 || reach <= 0 || far >= reach) {
            return 0.0F;
        }
        // With a fog distance of 64 and 12 chunks of render distance (192 blocks) this is 1 -
        // 64/192, about 0.67.
        return 1.0F - (float) far / reach;
    }

    private static void follow(ClientLevel level, Vec3 eye, float partial) {
        Vec3 sky = level.getSkyColor(eye, partial);
        int fog = level.getBiome(BlockPos.containing(eye)).value().getFogColor();
        // The biome fog colour, darkened with the sky.
        float dark = level.getSkyDarken(partial);
        // Unpacks the 0xRRGGBB fog colour into channels of 0 to 1 and scales each by the sky
        // darkening.
        float fogRed = ((fog >> 16) & BYTE) / (float) BYTE * dark;
        float fogGreen = ((fog >> 8) & BYTE) / (float) BYTE * dark;
        float fogBlue = (fog & BYTE) / (float) BYTE * dark;

        long now = Util.getMillis();
        // NaN means no colours are held yet, so the first frame takes the current colours at once
        // instead of easing from zero.
        if (Float.isNaN(skyRed)) {
            skyRed = (float) sky.x;
            skyGreen = (float) sky.y;
            skyBlue = (float) sky.z;
            hazeRed = fogRed;
            hazeGreen = fogGreen;
            hazeBlue = fogBlue;
        } else {
            // Easing that holds at any frame rate: a 16 ms frame moves about 2.6% of the way (1 -
            // e^(-16/600)), and 600 ms covers about 63%. A long gap, such as time under a fluid,
            // gives a step near 1, so the colours nearly jump.
            float step = 1.0F - (float) Math.exp(-(now - last) / FOLLOW_MILLIS);
            skyRed += ((float) sky.x - skyRed) * step;
            skyGreen += ((float) sky.y - skyGreen) * step;
            skyBlue += ((float) sky.z - skyBlue) * step;
            hazeRed += (fogRed - hazeRed) * step;
            hazeGreen += (fogGreen - hazeGreen) * step;
            hazeBlue += (fogBlue - hazeBlue) * step;
        }
        last = now;
    }

    private static int argb(float alpha, float red, float green, float blue) {
        return channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue);
    }

    private static int channel(float share) {
        // The clamp keeps each channel in one byte, so a share above 1, such as 1.2 giving 306,
        // becomes 255 instead of spilling into the next channel.
        return Mth.clamp(Math.round(share * BYTE), 0, BYTE);
    }
}
