package net.lordedex.client.screen;

import net.minecraft.util.Mth;
import net.lordedex.client.ClientState;

/**
 * The map's view of the communities: where it looks, how close it stands, and how that closeness is drawn as it changes.
 *
 * <p>The map is a pannable, zoomable picture of the land, and everything placed on it has to land in the right cell. A zoom
 * does not jump to its next state: it runs its easing out ({@link #ZOOM_MILLIS}), and because the cell size that eases is
 * read when the picture is drawn, the whole picture scales as one.
 */
final class MapCamera {

    /** How wide the map may stand, in pixels a chunk. */
    static final float WIDEST = 0.25f;
    /** How near the map may stand, in pixels a chunk. */
    static final float CLOSEST = 64f;

    /** A cell size, in pixels a chunk, at which single chunks can be picked. */
    static final float PICKABLE = 4f;

    /** One notch of the wheel's step, as a factor on the cell size. */
    private static final float NOTCH = (float) Math.sqrt(2d);
    /** How long one notch takes to settle to its cell size, in milliseconds. */
    private static final long ZOOM_MILLIS = 170L;

    /** Centre of the picture, in blocks. */
    private double blockX, blockZ;
    /** The cell size this zoom eases from. */
    private float from;
    /** The cell size it is holding toward. */
    private float wanted;
    /** The moment the held size was last changed, or -1 when no zoom is running. */
    private long changedAt;
    /** Whether the view still tracks the player; any move by hand stops it. */
    private boolean following;
    /** The screen's entire canvas for the map. */
    private Rect frame;
    /** The area free of any open panel. */
    private Rect stage;

    MapCamera() {
        from = wanted = 7f;
        changedAt = -1L;
        following = true;
        frame = stage = new Rect(0, 0, 1, 1);
    }

    /** The screen places the frame and the panel-free stage each frame, as the panel slides and slides away. */
    void frame(Rect map, Rect freed) {
        frame = map;
        stage = freed;
        // Never hold a cell smaller than the widest allowed.
        if (wanted < widest()) {
            from = widest();
            wanted = widest();
            changedAt = -1L;
        }
        // Until a hand touches it the view stays on the player.
        if (following) {
            // The position is overwritten every frame until a hand move clears following.
            blockX = ClientState.blockX();
            blockZ = ClientState.blockZ();
        }
    }

    Rect frame() {
        return frame;
    }

    /** The screen-space centre of the part of the stage no panel covers. */
    private double centreX() {
        return stage.x() + stage.width() / 2.0;
    }

    private double centreY() {
        return stage.y() + stage.height() / 2.0;
    }

    /** The centre of the stage in whole pixels. */
    int stageX() {
        return stage.x() + stage.width() / 2;
    }

    int stageY() {
        return stage.y() + stage.height() / 2;
    }

    /** The cell size as it stands this frame — eased while the zoom runs, the held size once it has settled. */
    float cell() {
        if (changedAt < 0) return wanted;
        long t = Anim.now() - changedAt;
        // The zoom eases over 170 ms. For example, at t = 85 the fraction is 0.5 before easing,
        // and the fully held size is returned from 170 on.
        return t >= ZOOM_MILLIS ? wanted : Anim.lerp(from, wanted, Anim.easeOut(t / (float) ZOOM_MILLIS));
    }

    /** The cell size a picture must be drawn at this frame: never below a pixel, or the grid could not be drawn at all. */
    int cellPx() {
        return Math.max(1, Math.round(cell()));
    }

    /** At the close end. */
    boolean atClosest() {
        return wanted >= CLOSEST - 0.001f;
    }

    /** At the wide end. */
    boolean atWidest() {
        return wanted <= widest() + 0.001f;
    }

    private float widest() {
        return WIDEST;
    }

    /** Notches of the wheel, about {@code (aboutX, aboutY)} ({@link #zoomTo}). */
    void zoomBy(float notches, double aboutX, double aboutY) {
        // With √2 per notch, two notches double the cell: 7 → 9.9 → 14.
        zoomTo(wanted * (float) Math.pow(NOTCH, notches), aboutX, aboutY);
    }

    /**
     * Holds the ground under {@code (aboutX, aboutY)} still while the cell takes this size.
     */
    void zoomTo(float cell, double aboutX, double aboutY) {
        float want = Mth.clamp(cell, widest(), CLOSEST);
        // Sizes already held within 0.001 return early, so a zoom pushed against an end neither
        // restarts the easing nor stops following.
        if (Math.abs(want - wanted) < 0.001f) return;

        // This must be read before from and wanted change, so it uses the size actually on screen.
        double gx = blockAtX(aboutX);
        double gz = blockAtZ(aboutY);
        from = cell();
        wanted = want;
        changedAt = Anim.now();
        // pixel = centre + (ground − centre)·cell/16, solved for the centre at the new size.
        blockX = gx - (aboutX - centreX()) * 16.0 / wanted;
        blockZ = gz - (aboutY - centreY()) * 16.0 / wanted;
        byHand();
    }

    /** Zooms about the centre of the stage. */
    void zoomTo(float cell) {
        zoomTo(cell, centreX(), centreY());
    }

    double screenX(double bx) {
        return centreX() + (bx - blockX) * cell() / 16.0;
    }

    double screenY(double bz) {
        return centreY() + (bz - blockZ) * cell() / 16.0;
    }

    double blockAtX(double screenX) {
        return blockX + (screenX - centreX()) * 16.0 / cell();
    }

    double blockAtZ(double screenY) {
        return blockZ + (screenY - centreY()) * 16.0 / cell();
    }

    /**
     * The chunk whose column holds a pixel, checked against the same rounded edges the draw uses, so a click and the
     * picture always agree on a cell.
     */
    int chunkAtX(double atX) {
        // The floor gives an estimate from unrounded maths. One step either way then matches the
        // rounded edges that the drawing uses.
        int c = Mth.floor(blockAtX(atX) / 16.0);
        if (Math.round(screenX(c * 16 + 16)) <= atX) return c + 1;
        if (Math.round(screenX(c * 16)) > atX) return c - 1;
        return c;
    }

    int chunkAtZ(double atY) {
        int c = Mth.floor(blockAtZ(atY) / 16.0);
        if (Math.round(screenY(c * 16 + 16)) <= atY) return c + 1;
        if (Math.round(screenY(c * 16)) > atY) return c - 1;
        return c;
    }

    /** A chunk's picture as an exact pixel rectangle, from the same rounded edges the map is drawn on, or {@code null}
     * when it lies off the frame. */
    Rect cellOf(int chunkX, int chunkZ) {
        int x = (int) Math.round(screenX(chunkX * 16.0));
        int right = (int) Math.round(screenX(chunkX * 16.0 + 16));
        int y = (int) Math.round(screenY(chunkZ * 16.0));
        int down = (int) Math.round(screenY(chunkZ * 16.0 + 16));
        // The test is against the whole frame, not the stage, so chunks under an open panel still
        // get rectangles.
        if (right <= frame.x() || x >= frame.right() || down <= frame.y() || y >= frame.bottom()) return null;
        return new Rect(x, y, Math.max(1, right - x), Math.max(1, down - y));
    }

    /** {@code length} chunks along the x axis as a single exact rectangle, built from the same rounded chunk edges every
     * other picture is built from. */
    Rect runOf(int x, int z, int length) {
        int left = (int) Math.round(screenX(x * 16.0));
        int right = (int) Math.round(screenX((x + length) * 16.0));
        int top = (int) Math.round(screenY(z * 16.0));
        int bottom = (int) Math.round(screenY(z * 16.0 + 16));
        return new Rect(left, top, Math.max(1, right - left), Math.max(1, bottom - top));
    }

    int centreChunkX() {
        return Mth.floor(blockX / 16.0);
    }

    int centreChunkZ() {
        return Mth.floor(blockZ / 16.0);
    }

    /** The chunks the frame takes in at the current scale. */
    int firstChunkX() {
        return chunkAtX(frame.x());
    }

    int lastChunkX() {
        // right() is exclusive, so the last pixel inside the frame is right() − 1.
        return chunkAtX(frame.right() - 1);
    }

    int firstChunkZ() {
        return chunkAtZ(frame.y());
    }

    int lastChunkZ() {
        return chunkAtZ(frame.bottom() - 1);
    }

    /** The hand pulled dx, dy pixels across the map: the picture moves with it. */
    void dragBy(double dx, double dy) {
        // The view moves against the hand. Pixels become blocks at cell/16 pixels a block.
        lookBy(-dx * 16.0 / cell(), -dy * 16.0 / cell());
    }

    /**
     * Carries the view {@code east}/{@code south} blocks along, whatever scale it is at.
     */
    void lookBy(double east, double south) {
        if (east != 0 || south != 0) {
            blockX += east;
            blockZ += south;
            byHand();
        }
    }

    /** Centres the view on a chunk. */
    void lookAt(int cx, int cz) {
        // The +8 is the middle of the chunk's 16 blocks.
        blockX = cx * 16.0 + 8.0;
        blockZ = cz * 16.0 + 8.0;
        byHand();
    }

    /** Fits a rectangle of chunks into the stage, centred, with a chunk of margin on each side. */
    void fit(int minX, int minZ, int maxX, int maxZ) {
        // The +3 is the span of max − min + 1 chunks plus one chunk of margin each side. For
        // example, 0..4 gives 7.
        int w = maxX - minX + 3, h = maxZ - minZ + 3;
        float cell = Math.min((float) stage.width() / w, (float) stage.height() / h);
        from = cell();
        // A fit never draws closer than 16 px a chunk, even for one chunk.
        wanted = Mth.clamp(cell, widest(), Math.min(CLOSEST, 16f));
        changedAt = Anim.now();
        // This is the midpoint in blocks from min·16 to (max+1)·16. For example, 0..4 gives 40.
        blockX = (minX + maxX + 1) * 8.0;
        blockZ = (minZ + maxZ + 1) * 8.0;
        byHand();
    }

    /** Whether the view still tracks the player. */
    boolean following() {
        return following;
    }

    void follow() {
        following = true;
        blockX = ClientState.blockX();
        blockZ = ClientState.blockZ();
    }

    private void byHand() {
        following = false;
    }
}
