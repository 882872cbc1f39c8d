package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.util.Mth;
import net.lordedex.client.ClientState;
import net.lordedex.group.Group;
import net.lordedex.land.Parcels;
import net.lordedex.land.Title;
import net.lordedex.land.Ways;
import net.lordedex.post.Link;
import net.lordedex.server.LandService;

/**
 * The land tab: a map of the land around the player.
 */
final class LandPane extends Pane {

    /** The map's camera. */
    private static final MapCamera camera = new MapCamera();
    private static String selectedTitleKey;

    /** A chunk picked by hand, in plain chunk numbers; null when nothing is picked. */
    private static Integer pickedChunkX;
    private static Integer pickedChunkZ;

    /** The land-map viewport. */
    private Rect landMap;
    /** The land map's zoom: on-screen size of one chunk, in pixels. */
    private int landCell;

    private static boolean detailOpen;

    /** The map's search box. */
    private Rect searchBox;

    private ClaimablePrint claimableAt;
    private boolean[] claimableCells;

    /** The focused chunk, and whether its whole parcel is shown. */
    private static Integer focusX, focusZ;
    private static boolean focusWhole;

    /** The corners of a dragged selection, in chunk numbers. */
    private static Integer selAnchorX;
    private static Integer selAnchorZ;
    private static Integer selEndX;
    private static Integer selEndZ;

    /** Unsurveyed ground: a dark gradient under a sparse chunk grid. */
    private void drawUnsurveyed(Gfx graphics, Rect grid) {
        graphics.gradient(grid.x(), grid.y(), grid.right(), grid.bottom(), -16316665, -15987701);
        int step = Math.max(1, Mth.ceil(8.0F / camera.cell()));
        int grid2 = Ui.withAlpha(-12961483, 80);
        int firstX = Math.floorDiv(camera.firstChunkX(), step) * step;
        for (int cx = firstX; cx <= camera.lastChunkX(); cx += step) {
            int x = (int) Math.round(camera.screenX(cx * 16.0));
            if (x >= grid.x() && x < grid.right()) {
                graphics.fill(x, grid.y(), x + 1, grid.bottom(), grid2);
            }
        }
        int firstZ = Math.floorDiv(camera.firstChunkZ(), step) * step;
        for (int cz = firstZ; cz <= camera.lastChunkZ(); cz += step) {
            int y = (int) Math.round(camera.screenY(cz * 16.0));
            if (y >= grid.y() && y < grid.bottom()) {
                graphics.fill(grid.x(), y, grid.right(), y + 1, grid2);
            }
        }
    }

    /**
     * The reach around the player's chunk as a faint box with brackets at its
     * corners; skipped when the box covers the whole grid.
     */
    private void drawReach(Gfx graphics, Rect grid, int radius) {
        int wx = ClientState.chunkX(), wz = ClientState.chunkZ();
        int left = (int) Math.round(camera.screenX((wx - radius) * 16.0));
        int right = (int) Math.round(camera.screenX((wx + radius + 1) * 16.0));
        int top = (int) Math.round(camera.screenY((wz - radius) * 16.0));
        int bottom = (int) Math.round(camera.screenY((wz + radius + 1) * 16.0));
        if (left <= grid.x() && right >= grid.right() && top <= grid.y() && bottom >= grid.bottom()) {
            return;
        }
        int l = Math.max(left, grid.x()), r = Math.min(right, grid.right());
        int t = Math.max(top, grid.y()), b = Math.min(bottom, grid.bottom());
        if (r <= l || b <= t) {
            return;
        }
        int dim = Ui.withAlpha(-10562642, 85);
        if (top >= grid.y() && top < grid.bottom()) {
            graphics.fill(l, top, r, top + 1, dim);
        }
        if (bottom > grid.y() && bottom <= grid.bottom()) {
            graphics.fill(l, bottom - 1, r, bottom, dim);
        }
        if (left >= grid.x() && left < grid.right()) {
            graphics.fill(left, t, left + 1, b, dim);
        }
        if (right > grid.x() && right <= grid.right()) {
            graphics.fill(right - 1, t, right, b, dim);
        }
        int k = Ui.withAlpha(-10562642, 221);
        int len = Mth.clamp((right - left) / 5, 3, 8);
        elbow(graphics, grid, left, top, 1, 1, len, k);
        elbow(graphics, grid, right - 1, top, -1, 1, len, k);
        elbow(graphics, grid, left, bottom - 1, 1, -1, len, k);
        elbow(graphics, grid, right - 1, bottom - 1, -1, -1, len, k);
    }

    private void elbow(Gfx graphics, Rect grid, int x, int y, int dx, int dy, int len, int colour) {
        if (!grid.contains(x, y)) {
            return;
        }
        int h0 = Math.min(x, x + dx * len), h1 = Math.max(x + 1, x + dx * len);
        int v0 = Math.min(y, y + dy * len), v1 = Math.max(y + 1, y + dy * len);
        graphics.fill(Math.max(h0, grid.x()), y, Math.min(h1, grid.right()), y + 1, colour);
        graphics.fill(x, Math.max(v0, grid.y()), x + 1, Math.min(v1, grid.bottom()), colour);
    }

    /** Where claiming would be offered: a faint wash with a dashed frontier edge. */
    private void drawClaimable(Gfx graphics, int radius) {
        if (landCell < 10 || !ClientState.landKnown() || !shows("polis.ui.legend_frontier")) {
            return; // too small to read, land not known yet, or the layer is hidden
        }
        boolean[] free = claimableAround(radius);
        if (free == null) {
            return; // no city to claim for
        }
        int side = radius * 2 + 1;
        int origX = ClientState.chunkX() - radius, origZ = ClientState.chunkZ() - radius;
        int wash = Ui.withAlpha(-10562642, 28);
        for (int i = 0; i < side; i++) {
            // Rows are coalesced into runs: one fill a run, not one per chunk.
            int runStart = -1;
            for (int j = 0; j <= side; j++) {
                boolean a = j < side && free[i * side + j];
                if (a && runStart < 0) {
                    runStart = j;
                } else if (!a && runStart >= 0) {
                    Rect first = camera.cellOf(origX + runStart, origZ + i);
                    Rect last = camera.cellOf(origX + j - 1, origZ + i);
                    if (first != null && last != null) {
                        graphics.fill(first.x(), first.y(), last.right(), last.bottom(), wash);
                    }
                    runStart = -1;
                }
            }
        }
        // dashed outlines around claimable components
        for (int i = 0; i < side; i++) {
            for (int j = 0; j < side; j++) {
                if (!free[i * side + j]) {
                    continue;
                }
                Rect c = camera.cellOf(origX + j, origZ + i);
                if (c == null) {
                    continue;
                }
                if (i == 0 || !free[(i - 1) * side + j]) {
                    dashes(graphics, c.x(), c.y(), c.width(), true);
                }
                if (i == side - 1 || !free[(i + 1) * side + j]) {
                    dashes(graphics, c.x(), c.bottom() - 1, c.width(), true);
                }
                if (j == 0 || !free[i * side + j - 1]) {
                    dashes(graphics, c.x(), c.y(), c.height(), false);
                }
                if (j == side - 1 || !free[i * side + j + 1]) {
                    dashes(graphics, c.right() - 1, c.y(), c.height(), false);
                }
            }
        }
    }

    private static void dashes(Gfx graphics, int x, int y, int length, boolean horizontal) {
        for (int pos = 0; pos < length; pos += 3) {
            int seg = Math.min(length, pos + 2);
            if (horizontal) {
                graphics.fill(x + pos, y, x + seg, y + 1, -10562642);
            } else {
                graphics.fill(x, y + pos, x + 1, y + seg, -10562642);
            }
        }
    }

    /** What the claimable grid depends on: both revisions, where the player stands, and the reach. */
    private record ClaimablePrint(long land, long snapshot, int chunkX, int chunkZ, int reach) {
    }

    /**
     * The claimable grid around the player, row by row, recomputed only when its
     * print changes; null when there is no city to claim for.
     */
    private boolean[] claimableAround(int radius) {
        ClaimablePrint print = new ClaimablePrint(ClientState.landRevision(), ClientState.revision(),
                ClientState.chunkX(), ClientState.chunkZ(), radius);
        if (print.equals(claimableAt)) {
            return claimableCells;
        }
        claimableAt = print;
        List<Group> cities = ClientState.boundable();
        if (cities.isEmpty()) {
            claimableCells = null;
            return null;
        }
        int derelict = LandService.derelictDebt(ClientState.priceIndex());
        int side = radius * 2 + 1;
        boolean[] free = new boolean[side * side];
        for (int i = 0; i < side; i++) {
            for (int j = 0; j < side; j++) {
                free[i * side + j] = claimable(ClientState.chunkX() - radius + j,
                        ClientState.chunkZ() - radius + i, cities, derelict);
            }
        }
        claimableCells = free;
        return free;
    }

    /** The dragged selection: chunks in the batch tinted one way, the rest another. */
    private void drawSelection(Gfx graphics, Set<String> free) {
        if (!hasSelection()) {
            return;
        }
        int minX = Math.min(selAnchorX, selEndX), maxX = Math.max(selAnchorX, selEndX);
        int minZ = Math.min(selAnchorZ, selEndZ), maxZ = Math.max(selAnchorZ, selEndZ);
        for (int cz = minZ; cz <= maxZ; cz++) {
            for (int cx = minX; cx <= maxX; cx++) {
                Rect cell = camera.cellOf(cx, cz);
                if (cell == null) {
                    continue;
                }
                boolean claimable = free.contains(cx + ":" + cz);
                Ui.surface(graphics, cell, Ui.withAlpha(
                        claimable ? -10562642 : -2857905, 68));
                graphics.outline(cell.x(), cell.y(), cell.width(), cell.height(),
                        Ui.withAlpha(claimable ? -10562642 : -2857905, 170));
            }
        }
    }

    /** When the current focus began; -1 when there has been none. */
    private static long focusAt = -1;
    private static final float FLASH_MILLIS = 1_600;
    private static long fitUntil = -1;
    private static final long SETTLE_MILLIS = 1_500;
    private static Set<Long> lit = Set.of();
    private static long litAt = -1;

    private static SessionView.Overlay stay;

    /** The overlay's label pill and its close mark; null while not drawn. */
    private Rect stayPill, stayClose;

    /** The focused cells: one chunk, or its whole parcel, reread whenever the client state moves. */
    private static Set<Long> focusCells() {
        if (focusX == null) {
            return Set.of();
        }
        long version = ClientState.revision();
        if (version != litAt) { // state moved: reread the cells once
            litAt = version;
            lit = gather(focusX, focusZ, focusWhole);
        }
        return lit;
    }

    /** The parcel a title belongs to among the titles here, or null when there is none. */
    private static Parcels.Parcel parcelOf(Title title) {
        if (title == null || title.owner() == null) {
            return null;
        }
        List<Title> mine = new ArrayList<>();
        for (Title other : ClientState.here()) {
            if (title.owner().equals(other.owner()) && title.parcel().equals(other.parcel())) {
                mine.add(other);
            }
        }
        for (Parcels.Parcel parcel : Parcels.of(mine)) {
            if (parcel.holds(title.chunkX(), title.chunkZ())) {
                return parcel;
            }
        }
        return null;
    }

    private static long packed(int chunkX, int chunkZ) {
        return (long) chunkX << 32 ^ chunkZ & 0xFFFFFFFFL;
    }

    private static Set<Long> gather(int chunkX, int chunkZ, boolean whole) {
        Set<Long> alone = Set.of(packed(chunkX, chunkZ));
        Title title = ClientState.titleAtChunk(chunkX, chunkZ);
        if (title == null || title.owner() == null || !whole) {
            return alone;
        }
        List<Title> mine = new ArrayList<>();
        for (Title other : ClientState.here()) {
            if (title.owner().equals(other.owner()) && title.parcel().equals(other.parcel())) {
                mine.add(other);
            }
        }
        for (Parcels.Parcel parcel : Parcels.of(mine)) {
            if (parcel.holds(chunkX, chunkZ)) {
                Set<Long> cells = new LinkedHashSet<>();
                for (Title chunk : parcel.chunks()) {
                    cells.add(packed(chunk.chunkX(), chunk.chunkZ()));
                }
                return cells;
            }
        }
        return alone; // no parcel holds it: just the cell that was asked for
    }

    /** Focus and flash the chunk holding a block, or its whole parcel, and open its detail. */
    void showFocus(int blockX, int blockZ, boolean whole) {
        turnTo(false);
        focusX = Math.floorDiv(blockX, 16);
        focusZ = Math.floorDiv(blockZ, 16);
        focusWhole = whole;
        focusAt = Anim.now();
        litAt = -1;
        detailOpen = true;
        clearSelection();
        pickedChunkX = focusX;
        pickedChunkZ = focusZ;
        Title title = ClientState.titleAtChunk(focusX, focusZ);
        selectedTitleKey = title == null ? null : title.key();
        camera.lookAt(focusX, focusZ);
        fitUntil = Anim.now() + SETTLE_MILLIS;
        screen.rebuild();
    }

    /** Fit the camera around the focused cells. */
    private void settleOnFocus() {
        Set<Long> cells = focusCells();
        if (cells.isEmpty()) {
            return;
        }
        int minCx = Integer.MAX_VALUE, maxCx = Integer.MIN_VALUE;
        int minCz = Integer.MAX_VALUE, maxCz = Integer.MIN_VALUE;
        for (long packed : cells) {
            int cx = (int) (packed >> 32), cz = (int) packed;
            minCx = Math.min(minCx, cx);
            maxCx = Math.max(maxCx, cx);
            minCz = Math.min(minCz, cz);
            maxCz = Math.max(maxCz, cz);
        }
        camera.fit(minCx, minCz, maxCx, maxCz);
    }

    /** The player moved the map by hand: stop fitting to the focus. */
    private static void byHand() {
        fitUntil = -1;
    }

    /**
     * Show an overlay: one in another dimension is followed through its plot link,
     * one here is kept on the map and focused on its first chunk.
     */
    void showOverlay(SessionView.Overlay shown) {
        if (shown.chunks().isEmpty()) {
            return;
        }
        long[] first = shown.chunks().get(0);
        int blockX = (int) first[0] * 16 + 8, blockZ = (int) first[1] * 16 + 8;
        if (!shown.dimension().isEmpty() && !shown.dimension().equals(ClientState.dimension())) {
            screen.follow(Link.plot(blockX, blockZ, shown.dimension()));
            return;
        }
        stay = shown;
        turnTo(false);
        showFocus(blockX, blockZ, false);
    }

    /** Outline the overlay's chunks in order, joining each to the one before with an elbow. */
    private void drawStay(Gfx graphics) {
        if (stay == null || !stay.dimension().equals(ClientState.dimension())) {
            return;
        }
        Rect previous = null;
        int line = Ui.withAlpha(-609188, 208);
        for (long[] chunk : stay.chunks()) {
            Rect cell = camera.cellOf((int) chunk[0], (int) chunk[1]);
            if (cell == null) {
                previous = null;
                continue;
            }
            graphics.outline(cell.x(), cell.y(), cell.width(), cell.height(), -609188);
            if (previous != null) {
                Rect elbow = new Rect(cell.x(), previous.y(), cell.width(), previous.height());
                thread(graphics, previous, elbow, line);
                thread(graphics, elbow, cell, line);
            }
            previous = cell;
        }
    }

    /** The overlay's label pill, with a close mark, in the stage's top-left corner. */
    private void drawStayPill(Gfx graphics) {
        stayPill = null;
        stayClose = null;
        if (stay == null || landMap == null) {
            return;
        }
        Rect viewport = stage();
        // below the search box when there is one
        int y = searchBox != null ? searchBox.bottom() + 3 : viewport.y() + 3;
        int w = Math.min(viewport.width() - 6, font().width(stay.label()) + 12 + 11 + 3);
        if (w <= 23) {
            return;
        }
        stayPill = new Rect(viewport.x() + 3, y, w, 15);
        Skin.plate(graphics, stayPill, Ui.withAlpha(-14737635, 232),
                Ui.withAlpha(-15987701, 232), -2063318);
        stayClose = new Rect(stayPill.right() - 3 - 11, stayPill.y() + 2, 11, 11);
        Ui.fitted(graphics, font(), stay.label(), stayPill.x() + 6, stayPill.y() + 4,
                stayClose.x() - 3 - stayPill.x() - 6, -856090);
        boolean over = graphics.pointerIn(stayClose);
        Glyphs.draw(graphics, Glyphs.Mark.CLEAR, stayClose.centerX(), stayClose.y()
                + stayClose.height() / 2, over ? -2857905 : -5856874);
    }

    private boolean clickOverlayPill(int mouseX, int mouseY) {
        if (stayPill == null || !stayPill.contains(mouseX, mouseY)) {
            return false;
        }
        if (stayClose != null && stayClose.contains(mouseX, mouseY)) {
            stay = null;
            screen.rebuild();
        }
        return true;
    }

    /**
     * The focused cells, washed and edged, pulsing for a moment after the focus
     * is set; a pin at the map's edge when none of them is on screen.
     */
    private void drawFocus(Gfx graphics) {
        Set<Long> cells = focusCells();
        if (cells.isEmpty() || !shows(FOCUS_LAYER)) {
            return;
        }
        float age = focusAt < 0 ? 1.0F : Anim.clamp01((Anim.now() - focusAt) / FLASH_MILLIS);
        float beat = age >= 1.0F ? 0.0F
                : (float) ((Math.cos(age * Math.PI * 6.0) + 1.0) / 2.0) * (1.0F - age);
        int wash = Ui.withAlpha(-856090, 48 + Math.round(64.0F * beat));
        int edge = Ui.withAlpha(-856090, 204 + Math.round(51.0F * beat));
        boolean onScreen = false;
        for (long cell : cells) {
            int cx = (int) (cell >> 32), cz = (int) cell;
            Rect box = camera.cellOf(cx, cz);
            if (box == null) {
                continue;
            }
            onScreen = true;
            Ui.surface(graphics, box, wash);
            // edges only where the neighbour is not focused too
            if (!cells.contains(packed(cx, cz - 1))) {
                graphics.fill(box.x(), box.y(), box.right(), box.y() + 1, edge);
            }
            if (!cells.contains(packed(cx, cz + 1))) {
                graphics.fill(box.x(), box.bottom() - 1, box.right(), box.bottom(), edge);
            }
            if (!cells.contains(packed(cx - 1, cz))) {
                graphics.fill(box.x(), box.y(), box.x() + 1, box.bottom(), edge);
            }
            if (!cells.contains(packed(cx + 1, cz))) {
                graphics.fill(box.right() - 1, box.y(), box.right(), box.bottom(), edge);
            }
        }
        if (!onScreen) {
            drawEdgePin(graphics, focusX, focusZ, Ui.withAlpha(-856090, 204));
        }
    }

    /** Plots for sale framed, ways hatched, in their toll or free colour. */
    private void drawWays(Gfx graphics) {
        waysInView();
        for (Title sale : sales) {
            Rect cell = camera.cellOf(sale.chunkX(), sale.chunkZ());
            if (cell != null && cell.width() > 2 && cell.height() > 2) {
                Skin.frame(graphics, new Rect(cell.x() + 1, cell.y() + 1, cell.width() - 2, cell.height() - 2),
                        Wash.FOR_SALE.colour());
            }
        }
        for (Title way : ways) {
            Rect cell = camera.cellOf(way.chunkX(), way.chunkZ());
            if (cell == null) {
                continue;
            }
            hatch(graphics, cell, way.toll() > 0 ? Wash.WAY_TOLL.colour() : Wash.WAY.colour());
        }
    }

    /** What the ways in view depend on: the land, a snapped view area, and the shown layers. */
    private record WayPrint(long revision, int centreX, int centreZ, int half, boolean free, boolean tolled,
            boolean sale) {
    }

    private List<Title> ways = List.of();
    private List<Title> sales = List.of();
    private WayPrint waysAt;
    private static final int COMMONS_DASH = 7;
    private static final String DAMAGE_LAYER = "polis.ui.legend_damage";
    private static final String FOCUS_LAYER = "polis.ui.legend_focus";
    private static final String FRONTIER_LAYER = "polis.ui.legend_frontier";
    private static final String MARKS_LAYER = "polis.ui.legend_marks";
    private static final String OUTPOSTS_LAYER = "polis.ui.legend_outposts";
    private static final String SEEPS_LAYER = "polis.ui.legend_seeps";
    private static final String WONDERS_LAYER = "polis.ui.legend_wonders";
    private static final int WONDER_REACH = 4;
    private static final String ARCHIVE_LAYER = "polis.ui.legend_archive";
    static final String DARK_ZONE_LAYER = "polis.ui.legend_dark_zone";
    private static final String COMMONS_LAYER = "polis.ui.legend_commons";
    private static final int COMMONS_INK = -856090;
    private static final String HUNT_LAYER = "polis.ui.legend_hunt";
    private static final int DAMAGE_DAYS = 3;
    private static final int DAMAGE_FULL = 40;

    /**
     * The ways and plots for sale around the view. The centre is snapped and the
     * span padded by a step, so small pans reuse the last result.
     */
    private List<Title> waysInView() {
        boolean free = shows(Wash.WAY.label());
        boolean tolled = shows(Wash.WAY_TOLL.label());
        boolean sale = shows(Wash.FOR_SALE.label());
        int centreX = camera.centreChunkX();
        int centreZ = camera.centreChunkZ();
        int half = Math.max(camera.lastChunkX() - centreX, camera.lastChunkZ() - centreZ) + 1;
        int step = snapStep(half);
        centreX = snapped(centreX, step);
        centreZ = snapped(centreZ, step);
        half += step;
        WayPrint print = new WayPrint(ClientState.landRevision(), centreX, centreZ, half, free, tolled, sale);
        if (print.equals(waysAt)) {
            return ways;
        }
        waysAt = print;
        if (!free && !tolled && !sale) {
            ways = List.of();
            sales = List.of();
            return ways;
        }
        List<Title> found = new ArrayList<>();
        List<Title> offered = new ArrayList<>();
        for (Title title : ClientState.here()) {
            if (Math.abs(title.chunkX() - centreX) > half + 1 || Math.abs(title.chunkZ() - centreZ) > half + 1) {
                continue;
            }
            if (sale && title.forSale()) {
                offered.add(title);
            }
            if (!Ways.isWay(title) || (title.toll() > 0 ? !tolled : !free)) {
                continue;
            }
            found.add(title);
        }
        ways = List.copyOf(found);
        sales = List.copyOf(offered);
        return ways;
    }

    /** Diagonal stripes across a cell, spaced and thickened with the zoom. */
    private void hatch(Gfx graphics, Rect cell, int colour) {
        int pitch = Math.max(4, landCell / 2 + 1);
        int thickness = Math.max(1, landCell / 5);
        for (int y = cell.y(); y < cell.bottom(); y++) {
            int phase = Math.floorMod(cell.x() + y, pitch);
            for (int x = cell.x() - phase; x < cell.right(); x += pitch) {
                int from = Math.max(x, cell.x());
                int to = Math.min(x + thickness, cell.right());
                if (to > from) {
                    graphics.fill(from, y, to, y + 1, colour);
                }
            }
        }
    }

    /** The player's own corridor paths, threaded chunk to chunk with a pulsing line, their ends boxed. */
    private void drawWayOut(Gfx graphics) {
        List<List<int[]>> paths = ClientState.ownCorridorPaths();
        if (paths.isEmpty() || !shows("polis.ui.legend_corridor")) {
            return;
        }
        double phase = (Math.sin(Anim.now() / 420.0) + 1.0) / 2.0;
        int line = Ui.withAlpha(-3376729, 176 + (int) (79.0 * phase));
        for (List<int[]> walk : paths) {
            int[] previous = null;
            for (int[] step : walk) {
                Rect cell = camera.cellOf(step[0], step[1]);
                if (cell != null && previous != null) {
                    Rect before = camera.cellOf(previous[0], previous[1]);
                    if (before != null) {
                        thread(graphics, before, cell, line);
                    }
                }
                previous = step;
            }
            int[] mouth = walk.get(walk.size() - 1);
            Rect cell = camera.cellOf(mouth[0], mouth[1]);
            if (cell != null) {
                graphics.outline(cell.x(), cell.y(), cell.width(), cell.height(), line);
                if (landCell >= 8) {
                    graphics.outline(cell.x() + 2, cell.y() + 2, cell.width() - 4, cell.height() - 4, line);
                }
            }
        }
    }
}
