package net.lordedex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.lordedex.PolisMod;
import net.lordedex.client.screen.Anim;
import net.lordedex.client.screen.Gfx;
import net.lordedex.client.screen.MapTiles;
import net.lordedex.client.screen.Rect;
import net.lordedex.client.screen.Skin;
import net.lordedex.client.screen.Ui;
import net.lordedex.client.screen.Wash;
import net.lordedex.land.Title;
import net.lordedex.land.Veil;
import net.lordedex.land.Ways;

/**
 * Draws the borders of held land in the world: a breathing curtain and pylons near the
 * ground, a coloured footprint and belt seen from above, and the far line along the dark
 * zone, plus the HUD key of the marks in view.
 */
@EventBusSubscriber(modid = "polis", value = Dist.CLIENT)
public final class BorderView {
    private BorderView() {
    }

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("polis",
            "textures/misc/border.png");
    private static final ResourceLocation WEAVE = ResourceLocation.fromNamespaceAndPath("polis",
            "textures/misc/field.png");
    /**
     * Eight chunks each way, so the window is 17 by 17 chunks: 289 around the player's own.
     */
    private static final int RADIUS = 8;

    /** Blocks per repeat of the weave texture on a sheet. */
    private static final float WEAVE_TILE = 3.0F;
    /**
     * The pylon faces sample the texture between these rows, about 0.031 and 0.969, skipping three
     * texels of a 96-texel height at each end. The flat pads and plan strips use the single row at
     * PYLON_V2.
     */
    private static final float PYLON_V1 = 3.0F / 96.0F;
    private static final float PYLON_V2 = 1.0F - PYLON_V1;
    /** The curtain's alpha deep below the ground and at the ground line. */
    private static final int WEAVE_A_DEEP = 90;
    private static final int WEAVE_A_GROUND = 190;
    /** The curtain's alpha a few blocks above the ground, from where it fades to clear. */
    private static final int WEAVE_A_HAZE = 95;

    /**
     * How far the curtain's glow reaches below the ground, the height above it where the
     * haze sits, and the height above it where the curtain is gone.
     */
    private static final float GLOW_DEPTH = 16.0F;
    private static final float HAZE_AT = 6.0F;
    private static final float CANOPY = 24.0F;

    /**
     * The plan's arrival band: above {@link #PLAN_FROM} above the surveyed field the
     * curtain fades and the coloured footprint fades in, both done by {@link #PLAN_FULL}.
     */
    private static final double PLAN_FROM = 24.0;
    private static final double PLAN_FULL = 56.0;
    /**
     * The plan's half-width: it spreads from the wall by {@link #PLAN_W} and grows
     * {@link #PLAN_RISE} per block of height above the ground, capped at {@link #PLAN_W_MAX}.
     */
    private static final float PLAN_W = 0.7F;
    private static final float PLAN_RISE = 0.013F;
    private static final float PLAN_W_MAX = 3.0F;
    /** The plan's lift above the surveyed field, so it stands clear of the ground. */
    private static final float PLAN_LIFT = 0.45F;

    /**
     * The fade across distance: walls are full at {@link #DETAIL_NEAR} blocks from the
     * camera and gone by {@link #DETAIL_FAR}.
     */
    private static final double DETAIL_NEAR = 64.0;
    private static final double DETAIL_FAR = 128.0;

    /** The breath period: the whole wall dims and brightens once in this long. */
    private static final long PULSE_MILLIS = 4200L;
    /** How far the wall dims at the bottom of a breath. */
    private static final float PULSE_DEPTH = 0.16F;

    /** Pylon spacing along a close wall, and the first offset inside the side. */
    private static final int PYLON_EVERY = 8;
    private static final int PYLON_FIRST = 4;
    private static final float PYLON_H = 4.5F;
    private static final float PYLON_FOOT_W = 0.3F;
    private static final float PYLON_TIP_W = 0.17F;
    private static final float PYLON_CORE_W = 0.075F;
    /** Small lifts keep the ribs' faces off the wall plane so they never coincide with it. */
    private static final float PYLON_LIFT = 0.06F;
    /** The foot pad spreads along and across the wall. */
    private static final float PYLON_PLATE = 0.62F;
    /** Raised above the surveyed ground so the footing sits clear of the block face. */
    private static final float PYLON_PLATE_UP = 0.06F;
    private static final int PYLON_PLATE_A = 96;
    /** How far each pylon reaches below the surveyed ground. */
    private static final float PYLON_SKIRT = 0.5F;

    /** How far walls stand inside the seam, on the owner's side. */
    private static final float INSET = 0.15F;

    /** How far the far line reaches below and above the eye. */
    private static final float LINE_BELOW = 40.0F;
    private static final float LINE_ABOVE = 32.0F;
    private static final int LINE_A = 170;
    /** The least reach of the far line while borders are lit. */
    private static final double LINE_LIT = 256.0;
    /**
     * The line's retreat as the wall comes up close: it fades in from {@link #HANDOFF_FROM}
     * blocks away and is full from {@link #HANDOFF_FULL}, unless the view is aloft.
     */
    private static final double HANDOFF_FROM = 32.0;
    private static final double HANDOFF_FULL = 72.0;

    /** How long the line takes to come up, or to go. */
    private static final long LINE_EASE_MILLIS = 400L;

    /** Eased state the line draws with, and its last draw time to measure each frame's step. */
    private static float lineShown;
    private static long lineShownAt;

    private static int age;

    /** What marks appeared in view on the last frame, read by the key so it lists only those. */
    private static final boolean[] inView = new boolean[Mark.values().length];

    /**
     * Per-frame frustum verdicts for the (2*{@link #RADIUS}+1)^2 chunks around the
     * player, cached so the passes share one bounding-box test per chunk. Cleared each
     * frame because the camera moves every frame.
     */
    private static final int WINDOW = 2 * RADIUS + 1;
    /**
     * Each slot holds 0 before the chunk has been tested this frame, 1 when it is in view and 2
     * when it is out.
     */
    private static final byte[] inFrame = new byte[WINDOW * WINDOW];

    /**
     * The one holder seen for each {@link Mark} this frame, whose name the key shows.
     * {@link #several} latches a mark once a second holder shows.
     */
    private static final UUID[] holderId = new UUID[Mark.values().length];
    private static final String[] holderName = new String[Mark.values().length];
    private static final boolean[] several = new boolean[Mark.values().length];

    private static final int SWATCH = 7;

    /** Cached surveyed ground heights over the window, {@link #UNSURVEYED} where not read yet. */
    private static int[] heights = new int[0];

    /** The grid's side and the block its first cell stands on. */
    private static int heightsSide;
    private static int heightsX;
    private static int heightsZ;

    /** The map's cut height the field was read under. */
    private static int cut = Integer.MIN_VALUE;

    /** One reusable position for the sliced survey, so surveying a column allocates no garbage. */
    private static final BlockPos.MutableBlockPos COLUMN = new BlockPos.MutableBlockPos();

    /** Value for a column that has not been surveyed yet; below every real ground. */
    private static final int UNSURVEYED = Integer.MIN_VALUE;

    /**
     * Whether the cached heights must be dropped on the next frame: set by the toggle,
     * by a change of cut, and once a second while shown.
     */
    private static boolean stale = true;

    /** Chunk sides counted on the last toggle. */
    private static int lastFound;

    /**
     * The render's diagnostics, reported once after a toggle. {@code quads} counts every
     * quad submitted this frame and {@code built}/{@code considered} count the shown held
     * chunks that were in frustum and that were looked at.
     */
    private static int quads;
    private static float firstFoot = Float.NaN;
    private static int considered;
    private static int built;

    /** Render layers for the pylons, the woven sheets and the plan footprint. */
    private static final FieldTypes.Field FRAME = new FieldTypes.Field(
            "polis_border", TEXTURE, false, true, true, 2 << 20);
    private static final FieldTypes.Field FIELD = new FieldTypes.Field(
            "polis_border_field", WEAVE, true, false, true, 2 << 20);
    private static final FieldTypes.Field PLAN = new FieldTypes.Field(
            "polis_border_plan", TEXTURE, false, true, false, 96 * 16);

    /** How far the view has gone over to the plan: 0 on the ground, 1 fully aloft. */
    private static float aloft;

    /** Set by the toggle, so the next frame reports what it drew. */
    private static boolean report;

    /** How many blocks the survey digs below the heightmap top for solid ground. */
    private static final int CANOPY_MAX = 40;

    /**
     * Turns the border display on or off; when turned on, counts the held chunk sides in
     * range and logs them.
     */
    public static void toggle() {
        // Cached heights are dropped on any toggle, so turning the display back on never shows
        // ground read before it was off.
        boolean lit = Borders.toggle();
        stale = true;
        lastFound = lit ? countEdges() : 0;
        report = lit;
        if (report) {
            PolisMod.LOGGER.info("Polis borders ON: {} chunk sides in range, texture {}",
                    lastFound, Minecraft.getInstance().getResourceManager().getResource(TEXTURE)
                            .isPresent() ? "found" : "MISSING");
        }
    }

    public static int found() {
        return lastFound;
    }

    /**
     * Counts every unshared side of every held chunk in the window, whether or not shows() would
     * draw it. A side between two held chunks is counted once from each, since each sees the other
     * as an edge.
     */
    private static int countEdges() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return 0;
        }
        ChunkPos here = player.chunkPosition();
        int edges = 0;
        for (int dz = -RADIUS; dz <= RADIUS; dz++) {
            for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                Title title = ClientState.titleAtChunk(here.x + dx, here.z + dz);
                if (!held(title)) {
                    continue;
                }
                int cx = here.x + dx;
                int cz = here.z + dz;
                if (isEdge(title, cx, cz - 1)) {
                    edges++;
                }
                if (isEdge(title, cx, cz + 1)) {
                    edges++;
                }
                if (isEdge(title, cx - 1, cz)) {
                    edges++;
                }
                if (isEdge(title, cx + 1, cz)) {
                    edges++;
                }
            }
        }
        return edges;
    }

    /** True while the border display is on. */
    public static boolean active() {
        return Borders.active();
    }

    /** True for a region worth drawing a border around: one somebody holds. */
    private static boolean held(Title title) {
        return title != null && title.owner() != null;
    }

    /**
     * Whether {@code title}'s border is drawn: always while borders are lit, otherwise only
     * where the player is barred or on their own corridor.
     */
    private static boolean shows(Title title) {
        return Borders.lit() || ClientState.barredFrom(title) || ClientState.onOwnCorridor(title);
    }

    /** Advances the clock once a tick while borders are shown. */
    public static void tick() {
        if (!active()) {
            return;
        }
        // Only advances while the display is on, so the once-a-second refresh below stops while
        // borders are hidden.
        age++;
        // Watch for placed and broken columns once a second, without a per-tick scan.
        if (age % 20 == 0) {
            stale = true;
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        // Read the toggle and, when off with no far line wanted, draw nothing.
        FieldTypes.frame();
        boolean ring = active();
        // The ease is stepped every frame, even with the ring off, so the line fades out smoothly
        // instead of vanishing, and its clock stays current.
        float line = easeLine(ClientState.hasDarkZone() && (Standing.lineNear() || Borders.lit()));
        if (!ring && line <= 0.0F) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        ClientLevel level = client.level;
        if (player == null || level == null) {
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // After this, vertices can be given in world coordinates.
        pose.translate(-camera.x, -camera.y, -camera.z);

        MultiBufferSource.BufferSource buffers = FieldTypes.buffers();
        quads = 0;
        considered = 0;
        built = 0;
        firstFoot = Float.NaN;
        // The census arrays and counters are rebuilt from scratch each frame, so the key lists
        // only what this frame drew.
        Arrays.fill(inView, false);
        Arrays.fill(holderId, null);
        Arrays.fill(holderName, null);
        Arrays.fill(several, false);
        // Walls beyond DETAIL_FAR would have zero presence anyway, so skipping them early costs
        // nothing visible.
        double reach = DETAIL_FAR;
        ChunkPos here = player.chunkPosition();

        // Re-read the heights when the map's cut changes.
        int wanted = cutAt(level);
        // This must run before openHeights so that a new cut wipes the grid on this same frame.
        if (wanted != cut) {
            cut = wanted;
            stale = true;
        }
        openHeights(here);
        Frustum frustum = event.getFrustum();
        // Cleared after the camera and frustum for this frame are known. All four passes then
        // share the verdicts.
        Arrays.fill(inFrame, (byte) 0);

        // The camera's height above the surveyed field fades the curtain down and the
        // coloured footprint up.
        aloft = planShare(level, camera);
        // Between PLAN_FROM and PLAN_FULL both the ground passes and the aloft passes run,
        // cross-fading by aloft.
        if (ring && aloft < 1.0F) {
            sweep(buffers, pose, level, camera, here, frustum, reach, Pass.STRUCTURE);
            sweep(buffers, pose, level, camera, here, frustum, reach, Pass.CURTAIN);
        }
        if (ring && aloft > 0.0F) {
            sweep(buffers, pose, level, camera, here, frustum, reach, Pass.PLAN);
            sweep(buffers, pose, level, camera, here, frustum, reach, Pass.BAND);
        }

        if (line > 0.0F) {
            horizon(buffers, pose, camera, frustum, line);
        }
        // Each pass and the line end their own batches; this flushes anything else still open.
        buffers.endBatch();
        pose.popPose();
        if (report) {
            report = false;
            PolisMod.LOGGER.info(
                    "Polis borders drawn: {} quads from {} of {} chunks in view, reach {}, camera {} {} {}, first foot y={}",
                    quads, built, considered, (int) reach, (int) camera.x, (int) camera.y,
                    (int) camera.z, firstFoot);
        }
    }

    /**
     * One pass over the wall chunks. {@code STRUCTURE} stands the pylons, {@code CURTAIN}
     * the breathing sheets, {@code PLAN} lays the footprint seen from above, and
     * {@code BAND} the belt seen from above.
     */
    private enum Pass {
        STRUCTURE, CURTAIN, PLAN, BAND
    }

    private static void sweep(MultiBufferSource.BufferSource buffers, PoseStack pose,
                              ClientLevel level, Vec3 camera, ChunkPos here, Frustum frustum,
                              double reach, Pass pass) {
        RenderType layer = switch (pass) {
            case STRUCTURE -> layer();
            case CURTAIN, BAND -> weaveLayer();
            case PLAN -> planLayer();
        };
        VertexConsumer mesh = buffers.getBuffer(layer);
        // Only one pass per frame does the census, so considered, built and the key are not
        // counted up to four times. That pass is STRUCTURE while any ground view remains, since
        // STRUCTURE does not run at all once aloft reaches 1, and PLAN otherwise.
        boolean census = pass == (aloft < 1.0F ? Pass.STRUCTURE : Pass.PLAN);

        // Each chunk's vertical extent is the build range, so the column bounds are
        // hoisted out of the loops and reused for the cached frustum verdict.
        double floor = level.getMinBuildHeight();
        double ceiling = level.getMaxBuildHeight();
        for (int dz = -RADIUS; dz <= RADIUS; dz++) {
            for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                int chunkX = here.x + dx;
                int chunkZ = here.z + dz;
                Title title = ClientState.titleAtChunk(chunkX, chunkZ);

                // Dark-zone sides are drawn before the held check, so they show along unheld
                // chunks too. The belt pass never draws them.
                if (pass != Pass.BAND && darkEdge(chunkX, chunkZ)
                        && framed(frustum, dx, dz, chunkX, chunkZ, floor, ceiling)) {
                    int was = quads;
                    drawDark(mesh, pose, level, camera, chunkX, chunkZ,
                            Mark.DARK.colour, reach, pass);
                    // The mark only enters the key when a quad was actually emitted, not merely
                    // when the chunk was in frustum.
                    if (census && quads > was) {
                        inView[Mark.DARK.ordinal()] = true;
                    }
                }
                if (!held(title) || !shows(title)) {
                    continue;
                }
                if (census) {
                    considered++;
                }
                if (!framed(frustum, dx, dz, chunkX, chunkZ, floor, ceiling)) {
                    continue;
                }
                Mark mark = markOf(title);
                // From above, the belt is drawn only for land the player is barred from, unless
                // borders are lit.
                if (pass == Pass.BAND && mark != Mark.SHUT && !Borders.lit()) {
                    continue;
                }
                int before = quads;
                drawChunk(mesh, pose, level, camera, chunkX, chunkZ, title, mark.colour, reach, pass);
                if (census) {
                    built++;
                    if (quads > before) {
                        inView[mark.ordinal()] = true;
                        noteHolder(mark, title);
                    }
                }
            }
        }
        // Ending this layer here draws each pass's quads before the next pass begins.
        buffers.endBatch(layer);
    }

    /** Whether the chunk is in frustum, caching the verdict per window slot for the frame. */
    private static boolean framed(Frustum frustum, int dx, int dz, int chunkX, int chunkZ,
                           double floor, double ceiling) {
        int slot = (dz + RADIUS) * WINDOW + (dx + RADIUS);
        if (inFrame[slot] == 0) {
            // The box spans the whole build height, so a wall is kept even when its ground lies
            // far above or below the camera.
            inFrame[slot] = frustum.isVisible(new AABB(chunkX << 4, floor, chunkZ << 4,
                    (chunkX << 4) + 16, ceiling, (chunkZ << 4) + 16)) ? (byte) 1 : (byte) 2;
        }
        return inFrame[slot] == 1;
    }

    /** Draws the sides of a held chunk that its neighbours do not share. */
    private static void drawChunk(VertexConsumer mesh, PoseStack pose, ClientLevel level,
                                  Vec3 camera, int chunkX, int chunkZ, Title self, int colour,
                                  double reach, Pass pass) {
        int baseX = chunkX << 4;
        int baseZ = chunkZ << 4;
        if (isEdge(self, chunkX, chunkZ - 1)) {
            // A side on the chunk's low edge faces +1 into the chunk; the side on its high edge,
            // at +16, faces -1. The other pair of calls does the same on X, with base and seam
            // swapped.
            wall(mesh, pose, level, camera, true, baseX, baseZ, 1, colour, reach, pass);
        }
        if (isEdge(self, chunkX, chunkZ + 1)) {
            wall(mesh, pose, level, camera, true, baseX, baseZ + 16, -1, colour, reach, pass);
        }
        if (isEdge(self, chunkX - 1, chunkZ)) {
            wall(mesh, pose, level, camera, false, baseZ, baseX, 1, colour, reach, pass);
        }
        if (isEdge(self, chunkX + 1, chunkZ)) {
            wall(mesh, pose, level, camera, false, baseZ, baseX + 16, -1, colour, reach, pass);
        }
    }

    /**
     * Draws one chunk side for the given pass, facing {@code inward} (+1 or -1 on the
     * crossing axis) and inset by {@link #INSET} so it stays on the owner's own side.
     * {@code base} is the chunk's start along the side, {@code seam} the side's fixed
     * coordinate. Sides beyond {@code reach} are skipped.
     */
    private static void wall(VertexConsumer mesh, PoseStack pose, ClientLevel level, Vec3 camera,
                             boolean alongX, int base, int seam, int inward, int colour,
                             double reach, Pass pass) {
        // Example: seam 160 with inward -1 puts the plane at 159.85, inside the owner's chunk.
        float plane = seam + inward * INSET;
        double midX = alongX ? base + 8.0 : plane;
        double midZ = alongX ? plane : base + 8.0;
        // Distance is measured flat, at the camera's own height, so height alone never culls a
        // wall.
        if (camera.distanceToSqr(midX, camera.y, midZ) > reach * reach) {
            return;
        }

        // Sampled at the side's midpoint; the curtain and band use this one height for all 16
        // blocks.
        float earth = alongX ? ground(level, base + 8, seam) : ground(level, seam, base + 8);
        float near = base;
        float far = base + 16.0F;

        // The belt seen from above: a band rising to full strength at eye level and
        // fading away above it.
        if (pass == Pass.BAND) {
            float flat = presence(camera, midX, camera.y, midZ);
            // Example: flat 1, aloft 0.5 and breath 1 give a peak alpha of 85.
            int peak = Math.round(LINE_A * flat * aloft * breath());
            if (peak <= 0) {
                return;
            }
            float low = (float) camera.y - LINE_BELOW;
            float high = (float) camera.y + LINE_ABOVE;
            // The band is split at the eye: clear at LINE_BELOW below, full at the eye, clear
            // again LINE_ABOVE above.
            int eye = (int) camera.y;
            sheet(mesh, pose, alongX, colour, plane, inward, near, far, low, eye, 0, peak);
            sheet(mesh, pose, alongX, colour, plane, inward, near, far, eye, high, peak, 0);
            return;
        }

        // The footprint seen from above, lying just over the ground and widening with
        // the camera's height.
        if (pass == Pass.PLAN) {
            float flat = presence(camera, midX, camera.y, midZ);
            if (flat <= 0.0F) {
                return;
            }
            // The strip follows the ground at each end of the side, so it tilts with the slope
            // instead of lying level.
            float gNear = alongX ? ground(level, base, seam) : ground(level, seam, base);
            float gFar = alongX ? ground(level, base + 16, seam) : ground(level, seam, base + 16);
            float wide = (float) Mth.clamp(
                    PLAN_W + (camera.y - earth) * PLAN_RISE, PLAN_W, PLAN_W_MAX);
            int lit = Math.round(255.0F * flat * aloft);
            face(mesh, pose, alongX, colour,
                    near, gNear + PLAN_LIFT, plane - wide,
                    near, gNear + PLAN_LIFT, plane + wide,
                    far, gFar + PLAN_LIFT, plane + wide,
                    far, gFar + PLAN_LIFT, plane - wide,
                    PYLON_V2, PYLON_V2, 0.0F, 1.0F, 0.0F, lit, lit);
            return;
        }

        // The ground view fades out as the view goes aloft.
        float standing = 1.0F - aloft;
        if (standing <= 0.0F) {
            return;
        }
        // Presence here is measured from the ground under the wall, not from the camera's height.
        float presence = presence(camera, midX, earth, midZ) * standing;
        if (presence <= 0.0F) {
            return;
        }

        if (pass == Pass.CURTAIN) {
            // One breath scales the whole curtain; the foot glows and the column above
            // fades to nothing.
            float lit = presence * breath();
            // Example at full strength: 90 deep down, 190 at the ground line, 95 at HAZE_AT above
            // it, and 0 at CANOPY above it.
            int deep = Math.round(WEAVE_A_DEEP * lit);
            int glow = Math.round(WEAVE_A_GROUND * lit);
            float floor = level.getMinBuildHeight();
            // Below the glow the curtain holds its deep alpha down to the world floor.
            if (earth - GLOW_DEPTH > floor) {
                sheet(mesh, pose, alongX, colour, plane, inward, near, far, floor, earth - GLOW_DEPTH,
                        deep, deep);
            }
            sheet(mesh, pose, alongX, colour, plane, inward, near, far,
                    Math.max(floor, earth - GLOW_DEPTH), earth, deep, glow);
            int haze = Math.round(WEAVE_A_HAZE * lit);
            sheet(mesh, pose, alongX, colour, plane, inward, near, far, earth, earth + HAZE_AT,
                    glow, haze);
            sheet(mesh, pose, alongX, colour, plane, inward, near, far, earth + HAZE_AT,
                    earth + CANOPY, haze, 0);
            return;
        }

        int lit = Math.round(255.0F * presence);
        // Two pylons per side, at blocks 4 and 12 along it.
        for (int at = PYLON_FIRST; at < 16; at += PYLON_EVERY) {
            float foot = alongX ? ground(level, base + at, seam) : ground(level, seam, base + at);
            pylon(mesh, pose, alongX, colour, base + at, plane, inward, foot, lit);
        }
    }

    /**
     * One pylon: two crossed tapering ribs, a thin core just inside the wall, and a flat
     * pad on the ground.
     */
    private static void pylon(VertexConsumer mesh, PoseStack pose, boolean alongX, int colour,
                              float along, float plane, int inward, float foot, int lit) {
        // The base sits half a block (PYLON_SKIRT) under the ground, so uneven footing shows no
        // gap.
        float base = foot - 0.5F;
        float tip = foot + PYLON_H;
        float lift = plane + inward * PYLON_LIFT;

        // Centred on the block at along, not on its corner.
        float mid = along + 0.5F;
        face(mesh, pose, alongX, colour,
                mid - PYLON_FOOT_W, base, lift,
                mid + PYLON_FOOT_W, base, lift,
                mid + PYLON_TIP_W, tip, lift,
                mid - PYLON_TIP_W, tip, lift,
                PYLON_V1, PYLON_V2, 0.0F, 0.0F, inward, lit, lit);
        // The second rib stands across the wall. Its normal lies along the wall, crossing the
        // first rib.
        face(mesh, pose, alongX, colour,
                mid, base, plane - PYLON_FOOT_W,
                mid, base, plane + PYLON_FOOT_W,
                mid, tip, plane + PYLON_TIP_W,
                mid, tip, plane - PYLON_TIP_W,
                PYLON_V1, PYLON_V2, 1.0F, 0.0F, 0.0F, lit, lit);
        // The core sits two lifts inside the plane, clear of the first rib.
        face(mesh, pose, alongX, colour,
                mid - PYLON_CORE_W, base, lift + inward * PYLON_LIFT,
                mid + PYLON_CORE_W, base, lift + inward * PYLON_LIFT,
                mid + PYLON_CORE_W, tip, lift + inward * PYLON_LIFT,
                mid - PYLON_CORE_W, tip, lift + inward * PYLON_LIFT,
                PYLON_V1, PYLON_V2, 0.0F, 0.0F, inward, lit, lit);

        // The footing is laid flat on the ground: it spreads along and across the wall
        // and sits just above the block face.
        float plate = foot + PYLON_PLATE_UP;
        // Example: lit 255 gives a pad alpha of 96; lit 128 gives 48.
        int wash = Math.round(PYLON_PLATE_A * lit / 255.0F);
        face(mesh, pose, alongX, colour,
                mid - PYLON_PLATE, plate, plane - PYLON_PLATE,
                mid + PYLON_PLATE, plate, plane - PYLON_PLATE,
                mid + PYLON_PLATE, plate, plane + PYLON_PLATE,
                mid - PYLON_PLATE, plate, plane + PYLON_PLATE,
                PYLON_V2, PYLON_V2, 0.0F, 1.0F, 0.0F, wash, wash);
    }

    /**
     * One woven wall sheet between two heights along a side. The bottom edge carries
     * {@code alphaLow} and the top {@code alphaHigh}; a sheet with no height or no alpha
     * is skipped.
     */
    private static void sheet(VertexConsumer mesh, PoseStack pose, boolean alongX, int colour,
                              float plane, int inward, float near, float far,
                              float low, float high, int alphaLow, int alphaHigh) {
        if (high <= low || (alphaLow <= 0 && alphaHigh <= 0)) {
            return;
        }
        int red = (colour >> 16) & 0xFF;
        int green = (colour >> 8) & 0xFF;
        int blue = colour & 0xFF;
        var last = pose.last();
        // U follows the world coordinate along the side, so neighbouring sheets join the weave
        // without a seam. One repeat spans three blocks.
        float uNear = near / WEAVE_TILE;
        float uFar = far / WEAVE_TILE;
        // The weave is pinned to world height, so it stays put as the sheet's edges move.
        float vLow = -low / WEAVE_TILE;
        float vHigh = -high / WEAVE_TILE;
        // Sheets carry a normal across the wall, pointing to the owner's side.
        corner(mesh, last, alongX, near, low, plane, uNear, vLow, red, green, blue, alphaLow, 0, 0, inward);
        corner(mesh, last, alongX, far, low, plane, uFar, vLow, red, green, blue, alphaLow, 0, 0, inward);
        corner(mesh, last, alongX, far, high, plane, uFar, vHigh, red, green, blue, alphaHigh, 0, 0, inward);
        corner(mesh, last, alongX, near, high, plane, uNear, vHigh, red, green, blue, alphaHigh, 0, 0, inward);
        // Sheets bypass face(), so they count their own quad here.
        quads++;
    }

    /**
     * 1 within {@link #DETAIL_NEAR} of the camera, easing to 0 at {@link #DETAIL_FAR}.
     */
    private static float presence(Vec3 camera, double x, double y, double z) {
        double away = Math.sqrt(camera.distanceToSqr(x, y, z));
        if (away <= DETAIL_NEAR) {
            return 1.0F;
        }
        if (away >= DETAIL_FAR) {
            return 0.0F;
        }
        // Example: 96 blocks away gives (128 - 96) / 64 = 0.5.
        return (float) ((DETAIL_FAR - away) / (DETAIL_FAR - DETAIL_NEAR));
    }

    /**
     * The shared breathing scale: the wall dims and recovers once per {@link #PULSE_MILLIS},
     * so every sheet belongs to one heartbeat.
     */
    private static float breath() {
        // Anim.now() is taken in milliseconds here; the phase runs from 0 to 1 once per 4.2 s.
        double phase = (Anim.now() % PULSE_MILLIS) / (double) PULSE_MILLIS;
        // Ranges from 1.0 at phase 0 down to 1 - 0.16 = 0.84 at phase 0.5, then back up.
        return (float) (1.0 - PULSE_DEPTH / 2.0F * (1.0 - Math.cos(phase * Math.PI * 2.0)));
    }

    /**
     * Draws the far line along the dark zone's sides within reach.
     */
    private static void horizon(MultiBufferSource.BufferSource buffers, PoseStack pose,
                                Vec3 camera, Frustum frustum, float shown) {
        // While borders are lit the line reaches at least LINE_LIT; otherwise it reaches
        // as far as the standing allows.
        double reach = Borders.lit() ? Math.max(LINE_LIT, Standing.lineReach())
                : Standing.lineReach();
        RenderType weave = weaveLayer();
        VertexConsumer mesh = buffers.getBuffer(weave);

        float lit = shown * breath();
        float low = (float) camera.y - LINE_BELOW;
        float high = (float) camera.y + LINE_ABOVE;
        int eye = (int) camera.y;

        for (Veil.Side side : ClientState.lineSides()) {
            // Signed distance from the camera to the side's plane. Sides farther than reach across
            // are skipped whole.
            double across = (side.alongX() ? camera.z : camera.x) - side.plane();
            if (Math.abs(across) > reach) {
                continue;
            }
            double along = side.alongX() ? camera.x : camera.z;
            // Snap to the chunk grid so the segments keep the same bounds as the camera moves.
            double from = Math.max(side.from(), Math.floor((along - reach) / 16.0) * 16.0);
            double to = Math.min(side.to(), Math.ceil((along + reach) / 16.0) * 16.0);
            // safe() is used as the inward sign, so the line stands INSET on that side of the
            // plane.
            float plane = (float) (side.plane() + side.safe() * INSET);
            for (double near = from; near < to; near += 16.0) {
                double far = Math.min(to, near + 16.0);
                // Judge each segment by its point nearest the camera.
                double closest = Mth.clamp(along, near, far);
                // Flat distance from the camera to the segment's nearest point; height is not
                // counted.
                double away = Math.hypot(closest - along, across);
                // Close segments are left to the walls unless the view is aloft.
                float alpha = lit * lineFade(away, reach)
                        * Math.max(aloft, ramp(away, HANDOFF_FROM, HANDOFF_FULL));
                if (alpha <= 0.0F) {
                    continue;
                }
                AABB box = side.alongX()
                        ? new AABB(near, low, plane - 0.5, far, high, plane + 0.5)
                        : new AABB(plane - 0.5, low, near, plane + 0.5, high, far);
                if (!frustum.isVisible(box)) {
                    continue;
                }
                int peak = Math.round(LINE_A * alpha);
                sheet(mesh, pose, side.alongX(), Mark.DARK.colour, plane, side.safe(),
                        (float) near, (float) far, low, eye, 0, peak);
                sheet(mesh, pose, side.alongX(), Mark.DARK.colour, plane, side.safe(),
                        (float) near, (float) far, eye, high, peak, 0);
                // Only segments that passed the fade and frustum tests reach here, so the key
                // lists DARK only when the line drew.
                inView[Mark.DARK.ordinal()] = true;
            }
        }
        buffers.endBatch(weave);
    }

    /** Full strength out to three quarters of the reach, then down to nothing at its edge. */
    private static float lineFade(double away, double reach) {
        // Example: reach 256 is full to 192 and half strength at 224.
        double full = reach * 0.75;
        if (away <= full) {
            return 1.0F;
        }
        return (float) Math.max(0.0, (reach - away) / (reach - full));
    }

    /** 0 at {@code from} blocks away, 1 from {@code to}, linear between. */
    private static float ramp(double away, double from, double to) {
        return (float) Mth.clamp((away - from) / (to - from), 0.0, 1.0);
    }

    /**
     * Steps the line's shown scale toward its target by the time since it was last drawn,
     * so the change is frame-rate independent.
     */
    private static float easeLine(boolean wanted) {
        long now = Anim.now();
        // The first call ever jumps straight to the target. After that, a 100 ms frame moves the
        // scale by 0.25.
        float step = lineShownAt == 0L ? 1.0F
                : Math.min(1.0F, (now - lineShownAt) / (float) LINE_EASE_MILLIS);
        lineShownAt = now;
        lineShown = wanted ? Math.min(1.0F, lineShown + step) : Math.max(0.0F, lineShown - step);
        return lineShown;
    }

    /**
     * Remembers the one holder each mark draws for, until a second one shows and the mark
     * stops asking.
     */
    private static void noteHolder(Mark mark, Title title) {
        int slot = mark.ordinal();
        UUID owner = title.owner();
        // Once several holders are latched the name stays cleared for the rest of the frame. The
        // key then shows the meaning alone.
        if (owner == null || several[slot]) {
            return;
        }
        if (holderId[slot] == null) {
            holderId[slot] = owner;
            holderName[slot] = title.ownerName();
        } else if (!owner.equals(holderId[slot])) {
            several[slot] = true;
            holderName[slot] = null;
        }
    }

    /** Emits one quad from four corners, with the given texture rows, normal and edge alphas. */
    private static void face(VertexConsumer mesh, PoseStack pose, boolean alongX, int colour,
                             float aAlong, float aUp, float aAcross,
                             float bAlong, float bUp, float bAcross,
                             float cAlong, float cUp, float cAcross,
                             float dAlong, float dUp, float dAcross,
                             float v1, float v2,
                             float nAlong, float nUp, float nAcross, int alphaLow, int alphaHigh) {
        // Counts the quad and records the first foot for the drawn report.
        quads++;
        // The report logs the first corner height of the frame's first face, whatever pass drew
        // it.
        if (Float.isNaN(firstFoot)) {
            firstFoot = aUp;
        }
        int red = (colour >> 16) & 0xFF;
        int green = (colour >> 8) & 0xFF;
        int blue = colour & 0xFF;
        var last = pose.last();
        // The first two corners carry v2 and alphaLow, the last two v1 and alphaHigh.
        corner(mesh, last, alongX, aAlong, aUp, aAcross, 0, v2, red, green, blue, alphaLow, nAlong, nUp, nAcross);
        corner(mesh, last, alongX, bAlong, bUp, bAcross, 1, v2, red, green, blue, alphaLow, nAlong, nUp, nAcross);
        corner(mesh, last, alongX, cAlong, cUp, cAcross, 1, v1, red, green, blue, alphaHigh, nAlong, nUp, nAcross);
        corner(mesh, last, alongX, dAlong, dUp, dAcross, 0, v1, red, green, blue, alphaHigh, nAlong, nUp, nAcross);
    }

    /** The pylon layer. */
    private static RenderType layer() {
        return FRAME.type();
    }

    /** The woven sheet layer. */
    private static RenderType weaveLayer() {
        return FIELD.type();
    }

    /** The coloured-footprint layer. */
    private static RenderType planLayer() {
        return PLAN.type();
    }

    /**
     * 0 up to {@link #PLAN_FROM} above the surveyed ground under the camera, 1 from
     * {@link #PLAN_FULL}, linear between; always 0 while the map is sliced.
     */
    private static float planShare(ClientLevel level, Vec3 camera) {
        // A sliced map never goes aloft: the ground view is always used there.
        if (MapTiles.sliced()) {
            return 0.0F;
        }
        // Example: 40 blocks over the surveyed ground gives (40 - 24) / 32 = 0.5.
        double above = camera.y - surveyed(level, Mth.floor(camera.x), Mth.floor(camera.z));
        if (above <= PLAN_FROM) {
            return 0.0F;
        }
        if (above >= PLAN_FULL) {
            return 1.0F;
        }
        return (float) ((above - PLAN_FROM) / (PLAN_FULL - PLAN_FROM));
    }

    /** Emits one vertex; the along axis lies on X when {@code alongX}, otherwise on Z. */
    private static void corner(VertexConsumer mesh, PoseStack.Pose pose, boolean alongX,
                               float along, float up, float across, float u, float v,
                               int red, int green, int blue, int alpha, float nAlong, float nUp, float nAcross) {
        // 0xF000F0 is full block and sky light, so walls glow the same by night and underground.
        mesh.addVertex(pose, alongX ? along : across, up, alongX ? across : along)
                .setColor(red, green, blue, FieldTypes.alpha(alpha)).setUv(u, v)
                .setLight(0xF000F0)
                .setNormal(pose, alongX ? nAlong : nAcross, nUp, alongX ? nAcross : nAlong);
    }

    /**
     * Lays the height grid over the window around the player, one block beyond it on each
     * side. A stale grid is wiped; otherwise a move slides it so surveyed cells are kept.
     */
    private static void openHeights(ChunkPos here) {
        // 17 chunks of 16 blocks plus one block each side: 274 cells a side.
        int side = WINDOW * 16 + 2;
        // Shift binds looser than minus, so this is (here.x - RADIUS) * 16 - 1: one block west of
        // the window's first chunk.
        int originX = (here.x - RADIUS << 4) - 1;
        int originZ = (here.z - RADIUS << 4) - 1;
        // The first frame allocates, since the grid starts empty. A new grid is wiped and needs no
        // shift.
        if (heights.length != side * side) {
            heights = new int[side * side];
            heightsSide = side;
            heightsX = originX;
            heightsZ = originZ;
            stale = false;
            Arrays.fill(heights, UNSURVEYED);
            return;
        }
        if (stale) {
            heightsX = originX;
            heightsZ = originZ;
            stale = false;
            Arrays.fill(heights, UNSURVEYED);
            return;
        }
        if (originX == heightsX && originZ == heightsZ) {
            return;
        }
        shiftHeights(originX - heightsX, originZ - heightsZ, side);
        heightsX = originX;
        heightsZ = originZ;
    }

    /**
     * Moves the grid's origin by {@code dx, dz} cells, keeping the overlap so surveyed
     * cells keep their heights and marking only the newly exposed cells unsurveyed.
     */
    private static void shiftHeights(int dx, int dz, int side) {
        // A move of a whole side or more keeps nothing.
        if (Math.abs(dx) >= side || Math.abs(dz) >= side) {
            Arrays.fill(heights, UNSURVEYED);
            return;
        }
        // Example: moving one chunk east, dx = 16, copies cells 16..273 of each row to 0..257 and
        // marks 258..273 unsurveyed.
        int keep = side - Math.abs(dx);
        int fromX = Math.max(0, dx);
        int toX = Math.max(0, -dx);
        // Sweep the rows so a source row is read before it is overwritten.
        int first = dz > 0 ? 0 : side - 1;
        int step = dz > 0 ? 1 : -1;
        for (int n = 0; n < side; n++) {
            int nz = first + n * step;
            int oz = nz + dz;
            int row = nz * side;
            if (oz < 0 || oz >= side) {
                Arrays.fill(heights, row, row + side, UNSURVEYED);
                continue;
            }
            System.arraycopy(heights, oz * side + fromX, heights, row + toX, keep);
            if (dx > 0) {
                Arrays.fill(heights, row + keep, row + side, UNSURVEYED);
            } else if (dx < 0) {
                Arrays.fill(heights, row, row + toX, UNSURVEYED);
            }
        }
    }

    /** The ground a wall stands on, floored at the world bottom. */
    private static float ground(ClientLevel level, int blockX, int blockZ) {
        // Ground read below the world floor is raised to it, so walls never start under the build
        // range.
        return Math.max(surveyed(level, blockX, blockZ), level.getMinBuildHeight());
    }

    /** The map's current cut height. */
    private static int cutAt(ClientLevel level) {
        return MapTiles.ceiling(level);
    }

    /**
     * The surveyed ground of a column, from the grid when the column lies inside it and
     * sampled fresh otherwise.
     */
    private static float surveyed(ClientLevel level, int blockX, int blockZ) {
        int offsetX = blockX - heightsX;
        int offsetZ = blockZ - heightsZ;
        // Columns outside the grid are sampled each time and not kept.
        if (offsetX < 0 || offsetZ < 0 || offsetX >= heightsSide || offsetZ >= heightsSide) {
            return sample(level, blockX, blockZ);
        }
        int slot = offsetZ * heightsSide + offsetX;
        int cached = heights[slot];
        // UNSURVEYED doubles as the empty mark, so a column whose sample equals it is read again
        // on every call.
        if (cached != UNSURVEYED) {
            return cached;
        }
        int height = sample(level, blockX, blockZ);
        heights[slot] = height;
        return height;
    }

    /**
     * One column's ground height. In a sliced map, the ground under the cut, or the cut
     * itself when none is found; otherwise the heightmap top, dug down through leaves and
     * passable blocks (up to {@link #CANOPY_MAX}) to the first solid or fluid block.
     */
    private static int sample(ClientLevel level, int blockX, int blockZ) {
        if (MapTiles.sliced()) {
            int found = MapTiles.groundY(level, blockX, blockZ, cut, COLUMN);
            // One above the found block is its top face, where a wall stands. When nothing is
            // found under the cut, the cut itself serves.
            return found == Integer.MIN_VALUE ? cut : found + 1;
        }
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, blockX, blockZ);
        int floor = level.getMinBuildHeight();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Digs at most CANOPY_MAX blocks and stops above the world floor. Leaves are passed over
        // even though they block motion.
        for (int drop = 0; drop < CANOPY_MAX && top - drop - 1 > floor; drop++) {
            at.set(blockX, top - drop - 1, blockZ);
            BlockState state = level.getBlockState(at);
            if (!state.is(BlockTags.LEAVES) && (state.blocksMotion()
                    || !state.getFluidState().isEmpty())) {
                // Top face of the block found at top - drop - 1.
                return top - drop;
            }
        }
        // Nothing solid within reach: the heightmap top stands, canopy and all.
        return top;
    }

    /** A chunk outside the dark zone with a dark chunk on at least one side. */
    private static boolean darkEdge(int chunkX, int chunkZ) {
        // Chunks inside the dark zone draw no edge; the line belongs to the first chunk outside
        // it.
        if (!ClientState.hasDarkZone() || ClientState.darkChunk(chunkX, chunkZ)) {
            return false;
        }
        return ClientState.darkChunk(chunkX, chunkZ - 1)
                || ClientState.darkChunk(chunkX, chunkZ + 1)
                || ClientState.darkChunk(chunkX - 1, chunkZ)
                || ClientState.darkChunk(chunkX + 1, chunkZ);
    }

    /** Draws the sides of one chunk where it meets the dark zone, like the land walls. */
    private static void drawDark(VertexConsumer mesh, PoseStack pose, ClientLevel level,
                                 Vec3 camera, int chunkX, int chunkZ, int colour,
                                 double reach, Pass pass) {
        int baseX = chunkX << 4;
        int baseZ = chunkZ << 4;
        if (ClientState.darkChunk(chunkX, chunkZ - 1)) {
            wall(mesh, pose, level, camera, true, baseX, baseZ, 1, colour, reach, pass);
        }
        if (ClientState.darkChunk(chunkX, chunkZ + 1)) {
            wall(mesh, pose, level, camera, true, baseX, baseZ + 16, -1, colour, reach, pass);
        }
        if (ClientState.darkChunk(chunkX - 1, chunkZ)) {
            wall(mesh, pose, level, camera, false, baseZ, baseX, 1, colour, reach, pass);
        }
        if (ClientState.darkChunk(chunkX + 1, chunkZ)) {
            wall(mesh, pose, level, camera, false, baseZ, baseX + 16, -1, colour, reach, pass);
        }
    }

    /**
     * True when a border runs between {@code self} and the neighbouring chunk: the
     * neighbour is unheld, held by another owner, or differs in being a way or in being
     * on the player's own corridor.
     */
    private static boolean isEdge(Title self, int neighbourX, int neighbourZ) {
        Title neighbour = ClientState.titleAtChunk(neighbourX, neighbourZ);
        if (!held(neighbour)) {
            return true;
        }
        // Both owners are non-null here, since held() checked the neighbour and callers only pass
        // a held self.
        return !neighbour.owner().equals(self.owner())
                || Ways.isWay(neighbour) != Ways.isWay(self)
                || ClientState.onOwnCorridor(neighbour) != ClientState.onOwnCorridor(self);
    }

    /**
     * Each border colour and its legend label. The walls and the HUD key read the same
     * entry, so the legend always agrees with the marks it explains.
     */
    public enum Mark {
        /** The player's own corridor. */
        CORRIDOR(-3376729, "polis.ui.mark_corridor"),
        /** Land the player is barred from. */
        SHUT(-2857905, "polis.ui.mark_shut"),
        /** A way the player may use free, or land they are a guest on. */
        LEAVE(Wash.WAY.base(), "polis.ui.mark_leave"),
        /** A toll way the player does not ride free. */
        TOLL(Wash.WAY_TOLL.base(), "polis.ui.mark_toll"),
        /** Land the player belongs on. */
        YOURS(-10562642, "polis.ui.mark_yours"),
        /** Any other held land. */
        OTHER(-8685457, "polis.ui.mark_other"),
        /** The edge of the dark zone. */
        DARK(-2857905, "polis.ui.mark_dark");

        private final int colour;
        private final String label;

        Mark(int colour, String label) {
            this.colour = colour;
            this.label = label;
        }
    }

    /** The mark a held chunk's border draws in. */
    private static Mark markOf(Title title) {
        // The order decides overlaps: the player's corridor beats their own land, and a way shows
        // as a way even when the player is barred from it.
        if (ClientState.onOwnCorridor(title)) {
            return Mark.CORRIDOR;
        }
        if (ClientState.belongsOn(title)) {
            return Mark.YOURS;
        }
        if (Ways.isWay(title)) {
            return Ways.tollOf(title) > 0 && !ClientState.ridesFree(title)
                    ? Mark.TOLL : Mark.LEAVE;
        }
        if (ClientState.barredFrom(title)) {
            return Mark.SHUT;
        }
        if (ClientState.guestOn(title)) {
            return Mark.LEAVE;
        }
        return Mark.OTHER;
    }

    /**
     * Draws the HUD and, while the HUD shows and borders are lit, the mark legend: a title
     * and one swatch-plus-meaning row per mark that showed up in view, naming the holder
     * when only one showed for it.
     */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        Gfx hud = new Gfx(event.getGuiGraphics());
        Hud.draw(hud, client.font, client.getWindow().getGuiScaledWidth(),
                client.getWindow().getGuiScaledHeight());
        if (!Hud.showing() || !Borders.lit()) {
            return;
        }

        List<Mark> shown = new ArrayList<>();
        // The key lists marks in declaration order, not in the order they appeared.
        for (Mark mark : Mark.values()) {
            if (inView[mark.ordinal()]) {
                shown.add(mark);
            }
        }
        if (shown.isEmpty()) {
            return;
        }

        Font font = client.font;
        int widest = font.width(I18n.get("polis.ui.mark_title"));
        for (Mark mark : shown) {
            int wide = SWATCH + 3 + font.width(I18n.get(mark.label));
            String name = holderName[mark.ordinal()];
            if (name != null && !name.isEmpty()) {
                wide += 6 + font.width(name);
            }
            widest = Math.max(widest, wide);
        }
        Gfx graphics = new Gfx(event.getGuiGraphics());
        // The key is capped at half the scaled screen width, less the left margin.
        int room = client.getWindow().getGuiScaledWidth() / 2 - 6;
        Rect plate = new Rect(6, IconRow.belowCorner(),
                Math.min(room, widest + 6 + 4), (shown.size() + 1) * 11 + 6 + 1);
        graphics.gradient(plate.x(), plate.y(), plate.right(), plate.bottom(),
                Ui.withAlpha(-14737635, 216), Ui.withAlpha(-15987701, 216));
        Skin.frame(graphics, plate, -10593196);

        // Rows carry the rectangles; the swatches and text are painted from them.
        Ui.Column key = new Ui.Column(plate.inset(5, 4));
        Rect head = key.row(11);
        graphics.text(font, I18n.get("polis.ui.mark_title"), head.x(), head.y(),
                -7370113, false);
        for (Mark mark : shown) {
            Rect row = key.row(11);
            Rect swatch = new Rect(row.x(), row.y(), SWATCH, SWATCH);
            graphics.fill(swatch.x(), swatch.y(), swatch.right(), swatch.bottom(), mark.colour);
            Skin.frame(graphics, swatch, -16448251);
            int at = row.x() + SWATCH + 3;
            String meaning = Ui.clip(font, I18n.get(mark.label), row.right() - at);
            graphics.text(font, meaning, at, row.y(), -5856874, false);
            // Name the holder when only one showed for this mark and there is room.
            String name = holderName[mark.ordinal()];
            if (name != null && !name.isEmpty()) {
                int beside = at + font.width(meaning) + 6;
                // The holder's name is drawn only when at least 16 pixels remain after the
                // meaning.
                if (row.right() - beside >= 16) {
                    graphics.text(font, Ui.clip(font, name, row.right() - beside), beside,
                            row.y(), -7370113, false);
                }
            }
        }
    }
}
