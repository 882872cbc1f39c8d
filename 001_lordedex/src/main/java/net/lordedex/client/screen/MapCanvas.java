package net.lordedex.client.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.lordedex.Vanilla;
import net.lordedex.client.ClientState;
import net.lordedex.land.Title;

/**
 * The map's paper.
 * <p>
 * Draws the map as tiles: a ground picture that {@link MapTiles} supplies, with
 * a wash of titles and dark zones laid over it, each uploaded once as a texture
 * and redrawn as textured quads at any zoom. It also decides which tiles stay
 * on the GPU.
 */
final class MapCanvas implements AutoCloseable {

    /** Never more tiles on the GPU than this, however far out the book is. */
    private static final int MOST = 48;

    /** The budget handed to {@link MapTiles} at the start of each frame's pass. */
    private static final int READS_PER_FRAME = 4;

    /** How many tiles above level 0 may rebuild their wash in one frame. */
    private static final int WASHES_PER_FRAME = 4;

    /** The largest side a wash texture gets, in pixels. */
    private static final int WASH_MOST = 512;

    private final String name;
    private final Map<Long, Tile> tiles = new HashMap<>();

    /** What is left of this frame's wash rebuilds. */
    private int washBudget;

    private String dimension = "";

    /** The share of what was drawn that has not been walked, this frame. */
    private float blank;

    MapCanvas(String name) {
        this.name = name;
    }

    float unsurveyed() {
        return blank;
    }

    /**
     * Draw every tile the camera shows, at the level that shows them.
     */
    void draw(Gfx gfx, MapCamera camera) {
        String now = ClientState.dimension();
        // Tile keys carry no dimension, so on a change every tile is dropped rather than shown
        // over the wrong world.
        if (!now.equals(dimension)) {
            close();
            dimension = now;
        }
        // Both budgets restart here, so a tile that missed out last frame gets another turn now.
        MapTiles.beginPass(READS_PER_FRAME);
        washBudget = WASHES_PER_FRAME;
        Rect frame = camera.frame();
        int level = levelFor(camera, frame);
        int perSide = MapTiles.chunksPerTile(level);

        int minAX = camera.firstChunkX(), maxAX = camera.lastChunkX();
        int minAZ = camera.firstChunkZ(), maxAZ = camera.lastChunkZ();

        // Smooth filtering only once a texture pixel is smaller than a screen pixel.
        double onScreen = camera.cell() * Minecraft.getInstance().getWindow().getGuiScale();
        // Screen pixels per texture pixel: with 4 screen pixels per chunk and 8 blocks per texture
        // pixel, 4 * 8 / 16 = 2, so nearest filtering stays on.
        boolean scaleDown = onScreen * MapTiles.blocksPerPixel(level) / 16.0 < 1.0;
        double missingAll = 0, seenAll = 0;
        RenderSystem.enableBlend();
        // floorDiv keeps negative chunks in the right tile: chunk -1, with 32 chunks a tile, is in
        // tile -1, not 0.
        for (int tz = Math.floorDiv(minAZ, perSide); tz <= Math.floorDiv(maxAZ, perSide); tz++) {
            for (int tx = Math.floorDiv(minAX, perSide); tx <= Math.floorDiv(maxAX, perSide); tx++) {
                Rect at = boxOf(camera, tx, tz, perSide * 16);
                // Tiles that only touch the frame's edge have zero overlap and are skipped without
                // being created.
                if (overlap(at, frame) <= 0) continue;
                // The chunks of this tile that are in view, and how many of them are unwalked.
                int firstCX = Math.max(minAX, tx * perSide), lastCX = Math.min(maxAX, tx * perSide + perSide - 1);
                int firstCZ = Math.max(minAZ, tz * perSide), lastCZ = Math.min(maxAZ, tz * perSide + perSide - 1);
                // Only the visible part counts, so a tile half off screen weighs half in the
                // unwalked share.
                double tested = (double) (lastCX - firstCX + 1) * (lastCZ - firstCZ + 1);
                Tile tile = tileFor(level, tx, tz);
                // Stamps the tile as used this frame, which evict() reads.
                tile.refresh();
                seenAll += tested;
                if (level == 0) missingAll += tested - MapTiles.surveyedIn(tx, tz, firstCX, firstCZ, lastCX, lastCZ);
                else missingAll += tested * (1.0 - MapTiles.walked(level, tx, tz) / ((double) perSide * perSide));

                // A tile with no picture yet borrows from neighbouring levels already on the GPU.
                if (!tile.ready()) stopGap(gfx, camera, level, tx, tz, at);
                tile.draw(gfx, at, scaleDown);
            }
        }
        RenderSystem.disableBlend();
        // Nothing seen means nothing blank, and no division by zero.
        blank = seenAll <= 0 ? 0F : (float) Math.max(0, missingAll / seenAll);
        // Runs after drawing, so every tile touched this frame is newer than the ones it drops.
        evict();
    }

    /**
     * Draw what is already on the GPU in place of a tile that is not ready:
     * a part of a coarser tile if there is one, otherwise the finer tiles it covers.
     */
    private void stopGap(Gfx gfx, MapCamera camera, int level, int tx, int tz, Rect at) {
        int side = 512;
        // Tries one and two levels up, never past level 6. One level up, tile (5, -3) is the
        // quarter of tile (2, -2) at (1, 1), a 256-pixel square from (256, 256).
        for (int steps = 1; level + steps < 7 && steps <= 2; steps++) {
            int above = 1 << steps;
            Tile broader = tiles.get(keyOf(level + steps, Math.floorDiv(tx, above), Math.floorDiv(tz, above)));
            if (broader != null && broader.ready()) {
                int span = side / above;
                broader.drawPart(gfx, at, Math.floorMod(tx, above) * span, Math.floorMod(tz, above) * span, span);
                return;
            }
        }
        if (level == 0) return;
        int finerTile = MapTiles.chunksPerTile(level - 1) * 16;
        // The four tiles one level down each fill their own quarter of the box.
        for (int dz = 0; dz < 2; dz++) for (int dx = 0; dx < 2; dx++) {
            Tile finer = tiles.get(keyOf(level - 1, tx * 2 + dx, tz * 2 + dz));
            if (finer != null && finer.ready())
                finer.drawPart(gfx, boxOf(camera, tx * 2 + dx, tz * 2 + dz, finerTile), 0, 0, side);
        }
    }

    /** The level that matches the zoom, raised until the frame needs no more than {@link #MOST} tiles. */
    private static int levelFor(MapCamera camera, Rect frame) {
        double onScreen = camera.cell() * Minecraft.getInstance().getWindow().getGuiScale();
        // Blocks per screen pixel, rounded down to a power of two: 4 screen pixels per chunk gives
        // 16 / 4 = 4, level 2; 16 or more gives level 0.
        double wanted = 16.0 / Math.max(0.001, onScreen);
        int level = Mth.clamp(Mth.floor(Math.log(Math.max(1, wanted)) / Math.log(2)), 0, 6);
        while (level < 6) {
            double tile = (double) MapTiles.chunksPerTile(level) * camera.cell();
            // One more tile each way, because a frame not aligned to tiles cuts a partial tile at
            // both edges.
            long across = (long) Math.ceil(frame.width() / tile) + 1;
            long down = (long) Math.ceil(frame.height() / tile) + 1;
            if (across * down <= MOST) break;
            level++;
        }
        return level;
    }

    private static Rect boxOf(MapCamera camera, int tx, int tz, int side) {
        int px = (int) Math.round(camera.screenX((double) tx * side));
        int py = (int) Math.round(camera.screenY((double) tz * side));
        int qx = (int) Math.round(camera.screenX((double) (tx + 1) * side));
        int qy = (int) Math.round(camera.screenY((double) (tz + 1) * side));
        // Never narrower than one pixel, however far out the zoom.
        return new Rect(px, py, Math.max(1, qx - px), Math.max(1, qy - py));
    }

    private static double overlap(Rect a, Rect b) {
        int w = Math.min(a.right(), b.right()) - Math.max(a.x(), b.x());
        int h = Math.min(a.bottom(), b.bottom()) - Math.max(a.y(), b.y());
        return w > 0 && h > 0 ? (double) w * h : 0;
    }

    private static long keyOf(int level, int tx, int tz) {
        // Level sits from bit 60 up and each coordinate keeps its low 30 bits, so keys stay
        // distinct only while tile coordinates fit in 30 bits.
        return ((long) level << 60) ^ ((tx & 0x3FFFFFFFL) << 30) ^ (tz & 0x3FFFFFFFL);
    }

    private Tile tileFor(int level, int tx, int tz) {
        long k = keyOf(level, tx, tz);
        Tile tile = tiles.get(k);
        if (tile == null) tiles.put(k, tile = new Tile(level, tx, tz, k));
        return tile;
    }

    private void evict() {
        // Drops the least recently touched tiles until MOST remain.
        if (tiles.size() <= MOST) return;
        List<Tile> coldest = new ArrayList<>(tiles.values());
        coldest.sort((a, b) -> Long.compare(a.touched, b.touched));
        for (int i = 0; i < coldest.size() - MOST; i++) {
            Tile dead = coldest.get(i);
            // Out of the map before closing, so no later frame reaches a closed tile.
            tiles.remove(dead.key);
            dead.close();
        }
    }

    @Override
    public void close() {
        for (Tile tile : tiles.values()) tile.close();
        // Emptied so the next draw builds fresh tiles.
        tiles.clear();
    }

    /**
     * One square of the world at one level: its ground texture and the wash
     * of titles and dark zones drawn over it.
     */
    private final class Tile implements AutoCloseable {
        private final long key;
        private final int level;
        private final int tx, tz;
        private final int chunks, washSide, perWashPixel;

        private final ResourceLocation landId;
        private final ResourceLocation washId;

        private DynamicTexture land;
        private DynamicTexture wash;
        /**
         * -1 never matches: negative revisions return before the comparison, so the first real
         * revision always uploads.
         */
        private long landed = -1;
        private boolean painted;
        private long titlesAt = Long.MIN_VALUE;
        private long corridorsAt = Long.MIN_VALUE;
        private int layersAt = Integer.MIN_VALUE;
        private boolean washed;

        private long touched;

        Tile(int level, int tx, int tz, long key) {
            this.level = level;
            this.tx = tx;
            this.tz = tz;
            this.key = key;
            this.chunks = MapTiles.chunksPerTile(level);
            // A tile 1024 chunks across gets a 512-pixel wash, two chunks a pixel; 32 chunks
            // across gives 32 pixels, one chunk each.
            this.washSide = Math.min(chunks, WASH_MOST);
            this.perWashPixel = chunks / washSide;
            String where = level + "." + tx + "." + tz;
            // Minus signs become 'm': tile (-3, 5) at level 0 is "g0.m3.5".
            this.landId = Vanilla.id("map/" + name + "/g" + where.replace('-', 'm'));
            this.washId = Vanilla.id("map/" + name + "/w" + where.replace('-', 'm'));
        }

        void refresh() {
            touched = Anim.now();
            refreshLand();
            refreshWash();
        }

        private void refreshLand() {
            int[] pixels = MapTiles.pixels(level, tx, tz);
            long rev = MapTiles.revisionOf(level, tx, tz);
            // A negative revision means no picture yet; the same one means it is already on the
            // GPU.
            if (rev < 0 || rev == landed) return;
            landed = rev;
            // A revision without pixels hides the tile but keeps its texture for reuse.
            painted = pixels != null;
            if (!painted) return;
            int side = 512;
            if (land == null) land = open(landId, side);
            NativeImage image = land.getPixels();
            if (image == null) return;
            // The array is read as 512 rows of 512, row by row, and must hold that many.
            for (int y = 0; y < side; y++) for (int x = 0; x < side; x++)
                image.setPixelRGBA(x, y, pixels[y * side + x]);
            land.upload();
        }

        private void refreshWash() {
            int layers = LandPane.layerPrint();
            long titles = ClientState.landRevision();
            long corridors = ClientState.corridorRevision();
            if (titles == titlesAt && corridors == corridorsAt && layers == layersAt) return;
            // Level 0 always rebuilds; coarser tiles that already have a wash wait for the budget.
            if (level > 0 && washed && washBudget <= 0) return;
            if (level > 0) washBudget--;
            // The stamps move only once a rebuild is taken, so a tile held back by the budget
            // tries again next frame.
            titlesAt = titles;
            corridorsAt = corridors;
            layersAt = layers;
            if (wash == null) wash = open(washId, washSide);
            NativeImage image = wash.getPixels();
            if (image == null) return;
            // False when every pixel came out clear; draw() then skips the wash.
            washed = perWashPixel == 1 ? washByChunk(image) : washByTitle(image);
            wash.upload();
        }

        /** One wash pixel per chunk: the title's colour under the dark-zone colour. */
        private boolean washByChunk(NativeImage image) {
            boolean any = false;
            for (int cz = 0; cz < washSide; cz++) for (int cx = 0; cx < washSide; cx++) {
                int chunkX = tx * chunks + cx;
                int chunkZ = tz * chunks + cz;
                Title title = ClientState.titleAtChunk(chunkX, chunkZ);
                int argb = title == null ? 0 : LandPane.washColourOf(title);
                // The dark zone is laid over the title's colour as the top layer.
                argb = over(LandPane.darkZoneColourOf(chunkX, chunkZ), argb);
                any |= argb != 0;
                // NativeImage stores ABGR, hence the swap.
                image.setPixelRGBA(cx, cz, abgr(argb));
            }
            return any;
        }

        /** Several chunks per wash pixel: dark zones sampled at each pixel's centre, then every title on top. */
        private boolean washByTitle(NativeImage image) {
            boolean any = false;
            int fromX = tx * chunks;
            int fromZ = tz * chunks;
            for (int pz = 0; pz < washSide; pz++) for (int px = 0; px < washSide; px++) {
                // Samples the middle chunk of the pixel's block: with two chunks a pixel, offset
                // 1.
                int argb = LandPane.darkZoneColourOf(fromX + px * perWashPixel + perWashPixel / 2,
                        fromZ + pz * perWashPixel + perWashPixel / 2);
                any |= argb != 0;
                image.setPixelRGBA(px, pz, abgr(argb));
            }
            // Titles overwrite whole pixels after the dark zones, unblended; where several titles
            // share a pixel, the last listed wins.
            for (Title title : ClientState.here()) {
                int cx = title.chunkX() - fromX;
                int cz = title.chunkZ() - fromZ;
                if (cx >= 0 && cz >= 0 && cx < chunks && cz < chunks) {
                    int argb = LandPane.washColourOf(title);
                    // A clear title colour would erase the dark zone beneath, so it is skipped.
                    if (argb == 0) continue;
                    image.setPixelRGBA(cx / perWashPixel, cz / perWashPixel, abgr(argb));
                    any = true;
                }
            }
            return any;
        }

        /** Whether there is a ground picture to draw. */
        boolean ready() {
            return painted && land != null;
        }

        /**
         * Draw a square part of the ground texture into the box, for a tile
         * that has nothing of its own yet.
         */
        void drawPart(Gfx gfx, Rect at, int sx, int sy, int span) {
            int side = 512;
            // Always smooth here, since a borrowed part is stretched; the next draw() sets the
            // filter again.
            land.setFilter(true, false);
            gfx.raw().blit(landId, at.x(), at.y(), at.width(), at.height(),
                    sx, sy, span, span, side, side);
        }

        void draw(Gfx gfx, Rect at, boolean scaleDown) {
            int side = 512;
            if (painted && land != null) {
                // Set on every draw because drawPart may have changed it on this same texture.
                land.setFilter(scaleDown, false);
                gfx.raw().blit(landId, at.x(), at.y(), at.width(), at.height(),
                        0.0F, 0.0F, side, side, side, side);
            }
            if (washed && wash != null) {
                gfx.raw().blit(washId, at.x(), at.y(), at.width(), at.height(),
                        0.0F, 0.0F, washSide, washSide, washSide, washSide);
            }
        }

        private DynamicTexture open(ResourceLocation id, int size) {
            DynamicTexture opened = new DynamicTexture(size, size, false);
            opened.setFilter(false, false);
            Minecraft mc = Minecraft.getInstance();
            mc.getTextureManager().register(id, opened);
            return opened;
        }

        @Override
        public void close() {
            if (land != null) {
                Minecraft.getInstance().getTextureManager().release(landId);
                land.close();
                land = null;
            }
            if (wash != null) {
                Minecraft.getInstance().getTextureManager().release(washId);
                wash.close();
                wash = null;
            }
        }
    }

    /** argb over argb, Porter–Duff source over. */
    private static int over(int top, int under) {
        int a = top >>> 24;
        // A clear top leaves the colour under it; a clear under or an opaque top leaves the top.
        if (a == 0) return under;
        int b = under >>> 24;
        if (b == 0 || a == 255) return top;
        // Half-clear black (a = 128) over opaque white: oa = 128 + 255 * 127 / 255 = 255, and each
        // channel is (0 * 128 + 255 * 127) / 255 = 127.
        int oa = a + b * (255 - a) / 255;
        if (oa == 0) return 0;
        int r = channel(top, under, a, b, oa, 16);
        int g = channel(top, under, a, b, oa, 8);
        int bl = channel(top, under, a, b, oa, 0);
        return oa << 24 | r << 16 | g << 8 | bl;
    }

    private static int channel(int top, int under, int a, int b, int oa, int shift) {
        int tc = top >>> shift & 0xFF, uc = under >>> shift & 0xFF;
        int c = (tc * a + uc * b * (255 - a) / 255) / oa;
        // oa rounds down separately from the numerator, so c can land just past 255.
        return Math.min(255, c);
    }

    /** argb to the abgr the image wants: swap red and blue, keep green and alpha. */
    private static int abgr(int argb) {
        // 0x80112233 becomes 0x80332211.
        return (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >>> 16) & 0xFF);
    }
}
