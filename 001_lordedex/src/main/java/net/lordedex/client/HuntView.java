/*
 * Draws hunt-cell boundaries into the world once per frame, after the level itself has rendered.
 * onRenderLevel times each pass through HuntStats and calls render. render asks HuntCells for the
 * geometry to show for the current quarry, dimension, player and cell, and rebuilds the HuntMesh
 * only when that geometry object changes. Each wall segment and post is then streamed into a
 * single buffer of the cell render type, walls through run, panel and band and posts through
 * pylon, all ending in vertex. Static state holding the viewed level, its dimension string and the
 * cached mesh is reset on a level change or by forget.
 */
package net.lordedex.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fStack;

/// Renders the hunt cells: each side of each cell is drawn as a wall of the field texture, and each
/// corner post as a pylon. Built geometry is reused while the shown cell geometry stays the same.
@EventBusSubscriber(modid = "polis", value = Dist.CLIENT)
@SuppressWarnings("deprecation")
public final class HuntView {
    /**
     * Texture handed to the CELL field type, whose render type draws both walls and pylons.
     */
    private static final ResourceLocation WEAVE = ResourceLocation.fromNamespaceAndPath("polis",
            "textures/misc/field.png");
    /**
     * Pylons start this many blocks below the sampled ground height, so their base sits buried.
     */
    private static final float SKIRT = 3;
    /**
     * World length of one texture repeat; distances are divided by it to get UVs, so a point 6
     * blocks along a side gets u = 2.
     */
    private static final float WEAVE_TILE = 3;
    private static final float PYLON_H = 26;
    /**
     * Half-width of a pylon face, because vertices sit at the post position plus and minus this
     * value, giving a 0.9-block-wide quad.
     */
    private static final float PYLON_W = 0.45F;

    /**
     * The render type of this field is used for every quad drawn here; FieldTypes interprets the
     * other constructor arguments.
     */
    private static final FieldTypes.Field CELL = new FieldTypes.Field("polis_hunt_cell", WEAVE, true, false, true,
            262144, true);

    private static final HuntCells CELLS = new HuntCells();

    /**
     * Compared by identity, so any new ClientLevel instance, even for the same dimension, clears
     * the cached mesh.
     */
    private static ClientLevel viewedLevel;
    private static String dimension = "";
    /**
     * Mesh built for the last geometry shown; it is valid only while CELLS returns that same
     * Geometry instance.
     */
    private static HuntMesh prepared;

    private HuntView() {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only the last stage draws, so the cells are drawn once per frame on top of what is
        // already rendered.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        long started = HuntStats.begin();
        try {
            // The finally block records the finish time even when render throws.
            render(event);
        } finally {
            HuntStats.finish(started);
        }
    }

    private static void render(RenderLevelStageEvent event) {
        if (Settings.hideHuntCells()) return;
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        if (client.player == null || level == null) return;

        // A mesh built for a previous level would sample the wrong world, so it is dropped along
        // with the old dimension key.
        if (viewedLevel != level) {
            viewedLevel = level;
            dimension = level.dimension().location().toString();
            prepared = null;
        }

        HuntCells.Geometry geometry = CELLS.showing(
                ClientState.quarry(), dimension, client.player.getUUID(), ClientState.huntCell());
        // Clearing the cache here means the next non-empty geometry always gets a fresh mesh.
        if (geometry.isEmpty()) {
            prepared = null;
            return;
        }
        // Identity comparison: an equal but newly created Geometry still causes a rebuild.
        if (prepared == null || prepared.geometry != geometry)
            prepared = new HuntMesh(level, geometry);

        FieldTypes.frame();
        HuntField.Appearance appearance = HuntField.appearance(FieldTypes.packLook());

        Vec3 camera = event.getCamera().getPosition();
        // Vertical limits shared by every wall band, derived by HuntField from the camera height
        // and the level's build limits.
        float bottom = HuntField.bottom(camera.y, level.getMinBuildHeight());
        float top = HuntField.top(camera.y, level.getMaxBuildHeight());
        Frustum frustum = event.getFrustum();
        // Game time passed to every ground sample taken while drawing.
        long tick = level.getGameTime();
        PoseStack pose = event.getPoseStack();

        // Pose, model-view matrix, projection and shader colour are saved here and restored in the
        // finally block, so later renderers see the state they expect.
        pose.pushPose();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        RenderSystem.backupProjectionMatrix();
        float[] shaderColour = RenderSystem.getShaderColor();
        float oldRed = shaderColour[0];
        float oldGreen = shaderColour[1];
        float oldBlue = shaderColour[2];
        float oldAlpha = shaderColour[3];
        try {
            // Installs the event's matrices, because at this stage the global render state may not
            // match the level camera.
            modelView.set(event.getModelViewMatrix());
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(event.getProjectionMatrix(), VertexSorting.DISTANCE_TO_ORIGIN);
            // A white shader colour leaves the per-vertex colours as the only tint.
            RenderSystem.setShaderColor(1, 1, 1, 1);
            // Vertices are given in world coordinates; subtracting the camera position makes them
            // camera-relative.
            pose.translate(-camera.x, -camera.y, -camera.z);

            // Walls and pylons go into one batch; each piece is culled and faded on its own.
            MultiBufferSource.BufferSource buffers = FieldTypes.buffers();
            VertexConsumer mesh = buffers.getBuffer(layer());
            for (HuntMesh.Wall wall : prepared.walls)
                run(mesh, pose, level, camera, frustum, tick, wall, appearance, bottom, top);
            for (HuntMesh.Post post : prepared.posts)
                pylon(mesh, pose, level, camera, frustum, tick, post);
            // Flushes the batched quads to the GPU while the matrices above are still in effect.
            buffers.endBatch();
            HuntStats.batch();
        } finally {
            pose.popPose();
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            RenderSystem.setShaderColor(oldRed, oldGreen, oldBlue, oldAlpha);
        }
    }

    /// Discards the known cells, the cached geometry and the render stats.
    public static void forget() {
        // Clears the cell data as well as the cache, so nothing from the previous session is shown
        // until new data arrives.
        CELLS.forget();
        viewedLevel = null;
        dimension = "";
        prepared = null;
        HuntStats.forget();
    }

    private static int colour(boolean seat) {
        // Both values have a full top alpha byte, but callers use only the RGB bytes and take
        // alpha from the fade instead.
        return seat ? 0xFFFFFFFF : 0xFFD4644F;
    }

    private static void run(
            VertexConsumer mesh,
            PoseStack pose,
            ClientLevel level,
            Vec3 camera,
            Frustum frustum,
            long tick,
            HuntMesh.Wall wall,
            HuntField.Appearance appearance,
            float bottom,
            float top) {
        HuntShape.Side side = wall.side();
        int size = side.size();
        // Squared distance is compared with reach squared, so no square root is needed; with a
        // reach of 64 the threshold is 4096.
        double reach = HuntField.reach(size);
        if (side.distanceSquared(camera.x, camera.z) > reach * reach
                || !wall.bounds().visible(frustum, camera.y)) {
            HuntStats.culled();
            return;
        }
        int colour = colour(side.seat());
        // Fade at the start of the side; each segment's near fade is the previous segment's far
        // fade, so presence runs once per segment end.
        float previousFade = presence(camera, side.from().x(), side.from().z(), size);
        float nearGround = 0;
        HuntMesh.Sample nearKnown = null;
        for (HuntMesh.Segment segment : wall.spans()) {
            HuntShape.Span span = segment.span();
            float nearFade = previousFade;
            float farFade = presence(camera, span.to().x(), span.to().z(), size);
            previousFade = farFade;
            // A segment is skipped when both ends are fully faded or when it is off-screen;
            // clearing nearKnown forces the next drawn segment to sample its own start height.
            if (nearFade <= 0 && farFade <= 0 || !segment.bounds().visible(frustum, camera.y)) {
                nearKnown = null;
                HuntStats.culled();
                continue;
            }
            // Reuse the previous segment's far ground height when it ends where this one starts.
            if (nearKnown != segment.from()) nearGround = segment.from().ground(level, tick);
            float farGround = segment.to().ground(level, tick);
            panel(mesh, pose, span.from().x(), span.from().z(), nearGround, nearFade, span.alongFrom(),
                    span.to().x(), span.to().z(), farGround, farFade, span.alongTo(),
                    colour, appearance, bottom, top);
            // Carries this segment's far height forward, so the shared endpoint is sampled only
            // once.
            nearGround = farGround;
            nearKnown = segment.to();
        }
    }

    /// Draws one wall segment as three bands: bottom to foot, foot to crest, and crest to top, with the
    /// top band fading out to transparent.
    private static void panel(
            VertexConsumer mesh,
            PoseStack pose,
            double x1,
            double z1,
            float foot1,
            float strength1,
            double along1,
            double x2,
            double z2,
            float foot2,
            float strength2,
            double along2,
            int colour,
            HuntField.Appearance appearance,
            float bottom,
            float top) {
        // Only the RGB bytes are unpacked; the alpha byte of colour is ignored.
        int red = colour >> 16 & 0xFF;
        int green = colour >> 8 & 0xFF;
        int blue = colour & 0xFF;
        PoseStack.Pose last = pose.last();
        // u follows distance along the whole side, so the texture runs on without a seam from one
        // segment to the next.
        float uNear = (float) (along1 / WEAVE_TILE);
        float uFar = (float) (along2 / WEAVE_TILE);
        float crest1 = HuntField.crest(foot1, top);
        float crest2 = HuntField.crest(foot2, top);
        // The lower band keeps the foot alpha at both heights, so the wall below the ground line
        // has uniform strength.
        band(mesh, last, x1, z1, bottom, foot1, x2, z2, bottom, foot2, uNear, uFar,
                alpha(appearance.foot(), strength1), alpha(appearance.foot(), strength1),
                alpha(appearance.foot(), strength2), alpha(appearance.foot(), strength2), red, green, blue);
        // The middle band blends from the foot alpha at ground level to the crest alpha at the
        // crest.
        band(mesh, last, x1, z1, foot1, crest1, x2, z2, foot2, crest2, uNear, uFar,
                alpha(appearance.foot(), strength1), alpha(appearance.crest(), strength1),
                alpha(appearance.foot(), strength2), alpha(appearance.crest(), strength2), red, green, blue);
        // The upper band ends at alpha 0 at top, so the wall fades out with no hard edge.
        band(mesh, last, x1, z1, crest1, top, x2, z2, crest2, top, uNear, uFar,
                alpha(appearance.crest(), strength1), 0,
                alpha(appearance.crest(), strength2), 0, red, green, blue);
    }

    private static void band(
            VertexConsumer mesh,
            PoseStack.Pose pose,
            double x1,
            double z1,
            float low1,
            float high1,
            double x2,
            double z2,
            float low2,
            float high2,
            float uNear,
            float uFar,
            int a1low,
            int a1high,
            int a2low,
            int a2high,
            int red,
            int green,
            int blue) {
        // Skips quads that would be invisible, and bands of zero height, such as when the crest
        // already equals top.
        if (a1low <= 0 && a1high <= 0 && a2low <= 0 && a2high <= 0) return;
        if (low1 == high1 && low2 == high2) return;
        HuntStats.quad();
        // Corners run low-near, low-far, high-far, high-near to form one quad; v is minus the
        // height over WEAVE_TILE, so the texture is fixed to world height and y = 9 gives v = -3.
        vertex(mesh, pose, x1, low1, z1, uNear, -low1 / WEAVE_TILE, red, green, blue, a1low);
        vertex(mesh, pose, x2, low2, z2, uFar, -low2 / WEAVE_TILE, red, green, blue, a2low);
        vertex(mesh, pose, x2, high2, z2, uFar, -high2 / WEAVE_TILE, red, green, blue, a2high);
        vertex(mesh, pose, x1, high1, z1, uNear, -high1 / WEAVE_TILE, red, green, blue, a1high);
    }

    /// Draws a pylon as two crossed axis-aligned quads, starting below the ground and getting fainter
    /// towards the tip.
    private static void pylon(
            VertexConsumer mesh,
            PoseStack pose,
            ClientLevel level,
            Vec3 camera,
            Frustum frustum,
            long tick,
            HuntMesh.Post post) {
        HuntShape.Point at = post.shape().at();
        float fade = presence(camera, at.x(), at.z(), post.shape().size());
        if (fade <= 0 || !post.bounds().visible(frustum, camera.y)) {
            HuntStats.culled();
            return;
        }
        int colour = colour(post.shape().seat());
        int red = colour >> 16 & 0xFF;
        int green = colour >> 8 & 0xFF;
        int blue = colour & 0xFF;
        // The post's ground sample is lowered by SKIRT, and the tip is PYLON_H above that.
        float foot = post.ground().ground(level, tick) - SKIRT;
        float tip = foot + PYLON_H;
        PoseStack.Pose last = pose.last();
        // Alpha runs from 255 at the foot to 40 at the tip, both scaled by the distance fade.
        int low = alpha(255, fade);
        int high = alpha(40, fade);
        // Face 0 spans the x axis and face 1 spans the z axis, crossing at the post; each uses the
        // u range 0 to 0.25.
        for (int face = 0; face < 2; face++) {
            HuntStats.quad();
            double wx = face == 0 ? PYLON_W : 0;
            double wz = face == 0 ? 0 : PYLON_W;
            vertex(mesh, last, at.x() - wx, foot, at.z() - wz, 0, 0, red, green, blue, low);
            vertex(mesh, last, at.x() + wx, foot, at.z() + wz, 0.25F, 0, red, green, blue, low);
            vertex(mesh, last, at.x() + wx, tip, at.z() + wz, 0.25F, -PYLON_H / WEAVE_TILE, red, green, blue, high);
            vertex(mesh, last, at.x() - wx, tip, at.z() - wz, 0, -PYLON_H / WEAVE_TILE, red, green, blue, high);
        }
    }

    private static void vertex(
            VertexConsumer mesh,
            PoseStack.Pose pose,
            double x,
            float y,
            double z,
            float u,
            float v,
            int red,
            int green,
            int blue,
            int alpha) {
        // Full-bright light keeps the cells unaffected by world lighting, and the upward normal is
        // the same for every face.
        mesh.addVertex(pose, (float) x, y, (float) z)
                .setColor(red, green, blue, FieldTypes.alpha(alpha))
                .setUv(u, v)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, 0, 1, 0);
    }

    private static int alpha(int full, float fade) {
        // Scales an alpha by the fade and rounds it, so a full alpha of 200 at fade 0.5 gives 100.
        return Math.round(full * fade);
    }

    private static float presence(Vec3 camera, double x, double z, int size) {
        // Only horizontal distance counts; the camera's height does not change the fade.
        double away = Math.hypot(camera.x - x, camera.z - z);
        return HuntField.presence(away, size);
    }

    private static RenderType layer() {
        return CELL.type();
    }
}
