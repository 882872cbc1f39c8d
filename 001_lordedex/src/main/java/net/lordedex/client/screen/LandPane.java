/*
 * Draws and drives the land tab: a top row with a two-way face switch, then either a log view or a
 * pannable, zoomable chunk map with overlays, a button rail, a search box, a legend and a foldable
 * detail plate. build lays out rects and widgets on each rebuild, and draw paints from ClientState
 * every frame. Draw also records hit rects (search rows, mark crosses, pins drawn, legend rows)
 * that click, drag, release and scroll read back. Much view state is static, so it survives
 * rebuilds: the face, the picked chunk, the selection corners, the focus, the tab and the camera.
 * Per-instance caches keyed by small "print" records recompute only when the land revision, the
 * view or the hidden layers change.
 */
package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.lordedex.api.Outpost;
import net.lordedex.client.Borders;
import net.lordedex.client.ClientState;
import net.lordedex.client.HuntCells;
import net.lordedex.client.Pins;
import net.lordedex.client.PolisClient;
import net.lordedex.client.Settings;
import net.lordedex.group.Group;
import net.lordedex.land.Commons;
import net.lordedex.land.Contour;
import net.lordedex.land.Parcels;
import net.lordedex.land.Tenure;
import net.lordedex.land.Title;
import net.lordedex.land.Ways;
import net.lordedex.land.Wonders;
import net.lordedex.law.Hex;
import net.lordedex.money.Currency;
import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;
import net.lordedex.post.Link;
import net.lordedex.server.LandService;
import net.lordedex.watch.LogRows;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

/**
 * The land pane: a map face with its control rail, search box and foldable detail plate,
 * and a log face, switched by a two-tab strip. The detail plate has plot, sieges and marks tabs.
 */
final class LandPane extends Pane {

    /** 0 = map, 1 = the log. */
    private SegmentedTabs faces(int width) {
        // The order of these two keys fixes the indices that build's tab callback reads. Swapping
        // them would flip which face each tab opens.
        return screen.denseTabsFor(width, "polis.ui.face_map", "polis.ui.journal_deeds");
    }

    /** Width the face switch needs: both labels side by side, at most half the row. */
    private int facesWidthFor(int rowWidth) {
        // Adds the two labels' button widths and 10 more pixels of spacing. For labels of 40 and
        // 50 pixels the sum is 100, but in a 150-pixel row the result is capped at 75.
        int wanted = Ui.buttonWidth(font(), I18n.get("polis.ui.face_map"))
                + Ui.buttonWidth(font(), I18n.get("polis.ui.journal_deeds")) + 6 + 4;
        // The half-row cap keeps room on the left of the standing row for the status text that
        // draw fits there.
        return Math.min(wanted, rowWidth / 2);
    }

    /**
     * Side of each square rail button and of the covering fold button, in pixels. coverFold,
     * buildMapControls and the rail's bounding rect all use it.
     */
    private static final int CONTROL = 14;

    /** While the animation clock is before this, each build settles the camera on the focus. */
    private static long fitUntil = -1;

    /**
     * Bounds of the overlay label pill, reset and set by drawStayPill every frame and null when it
     * is not drawn. overlaid treats it as an overlay, so map clicks under it are swallowed.
     */
    private Rect stayPill;

    /**
     * Cached ways in view, refilled by waysInView only when its WayPrint changes; drawWays walks
     * it every frame.
     */
    private List<net.lordedex.land.Title> ways = List.of();

    /**
     * Static, so the legend stays open across rebuilds and new panes; the key button on the rail
     * flips it.
     */
    private static boolean legendOpen;

    /**
     * Where the legend was last drawn; null while it is closed or too cramped. clickLegend,
     * takeLabel, footNote and overlaid all read it.
     */
    private Rect legendPlate;

    /**
     * The terrain layer, drawn first under every overlay and released in closed().
     */
    private final MapCanvas ground = new MapCanvas("land");
    /**
     * Shared by every instance so the view survives the pane being rebuilt. It is framed onto
     * mapGrid both in build and at the start of each drawLandMap.
     */
    private static final MapCamera camera = new MapCamera();
    /**
     * Chunk under the pointer, updated only while it is over the bare map. standing() reads both
     * coordinates for its damage and hunt facts, so they hold the last hovered chunk rather than
     * the menu's chunk.
     */
    private int hoveredChunkX;
    private int hoveredChunkZ;
    /**
     * Key of the picked title. pick and showFocus set it, Escape clears it, and selectedTitle
     * prefers it over a fresh lookup at the picked chunk.
     */
    private static String selectedTitleKey;

    // The chunk last picked on the map; the detail plate reads it.
    private static Integer pickedChunkX;
    /**
     * The pair is set and cleared together; several checks test only the X half, so setting one
     * without the other would break them.
     */
    private static Integer pickedChunkZ;

    /**
     * A constant's ordinal is its tab index: tabStrip builds labels in this order and the tab
     * callback maps an index back through values().
     */
    private enum DetailTab {
        PLOT("polis.ui.plot"), SIEGES("polis.ui.sieges"), MARKS("polis.ui.marks");
        private final String label;
        DetailTab(String label) { this.label = label; }
    }

    /**
     * Static, so the chosen tab survives rebuilds. goTo and a siege click force it back to PLOT
     * before focusing.
     */
    private static DetailTab detailTab = DetailTab.PLOT;

    /**
     * The map's frame: all of the content below the face row. It is null on the log face, which is
     * how drawLandMap, onFrame, roomFor and the click code know there is no map.
     */
    private Rect landMap;
    /** The map's drawing field, inset by one pixel from its frame. */
    private Rect mapGrid;
    /**
     * Pixel size of one chunk from camera.cellPx(), refreshed in build and in each drawLandMap. It
     * gates detail: the frontier wash needs 10, mark, outpost and seep names need 8, the picked
     * halo needs 7.
     */
    private int landCell;
    /** The top row holding the face switch. */
    private Rect standingRow;
    /** The message log shown on the log face. */
    private LogView log;
    /** Whether the log face is showing instead of the map. */
    private static boolean logFace;
    /**
     * Set in build and read by draw, so the status text and hint stop short of the face switch.
     */
    private int facesWidth;
    /** The inner area of the detail plate; null when folded. */
    private Rect landDetail;
    /** True when the detail plate takes the whole map area. */
    private boolean covering;

    /**
     * plateOver calls this while widening the plate. The 12 pixels subtracted are the 6 on each
     * side that build's inset(6, 4) removes, so the test sees the width the tabs actually get.
     */
    private boolean foldsDeep(int plateWidth) {
        int inner = plateWidth - 12;
        return tabStrip(inner).rows() > 2;
    }

    /**
     * Static open flag. showFocus, the end of a selection drag and the menu's details entry open
     * it; the fold button, Escape and back close it.
     */
    private static boolean detailOpen;
    /** The detail plate laid over the map's right side; null when folded. */
    private Rect detailPlate;

    /**
     * The rail's bounding rect with a 3-pixel margin, or null when the plate covers the map. It
     * blocks map clicks, keeps labels off the rail and pushes the pointer readout aside.
     */
    private Rect mapControls;
    /** True while the next map click places a mark. */
    private static boolean placing;

    /**
     * The caller must rebuild; turnTo only swaps the flag after cleanup.
     */
    void showMap() { turnTo(false); }

    /**
     * Sets the face directly, without the cleanup turnTo runs. It suits opening the pane on a
     * chosen face before anything has been built.
     */
    static void openOn(boolean onLog) { logFace = onLog; }
    void showLog() { turnTo(true); }

    /** Switches faces, letting the face being left clean up first. */
    private void turnTo(boolean picked) {
        // Cleanup runs only on a real change: leaving the log calls log.leave, and leaving the map
        // calls leaveMap, which drops the search text, placing and any drag. No rebuild happens
        // here; callers do that.
        if (picked != logFace) {
            if (logFace && log != null) log.leave(); else if (!logFace) leaveMap();
            logFace = picked;
        }
    }

    /**
     * Runs on every rebuild, and the order matters. The face row comes first, then either the log
     * or the map rects. The camera is framed before settleOnFocus, and the controls are built
     * before the search box because buildSearch measures from controlsLeft.
     */
    @Override
    void build(Rect area) {
        content = area;
        // The log view is made once and kept. It gets showOverlay so that an entry in the log can
        // bring the map to a place.
        if (log == null) log = new LogView(screen, this::showOverlay);
        Ui.Column cut = new Ui.Column(content);
        facesWidth = facesWidthFor(area.width());
        SegmentedTabs ctrl = faces(facesWidth);
        // The row is the taller of 13 pixels and the tab strip.
        standingRow = cut.row(Math.max(13, ctrl.height()), 3);
        // The strip is right-aligned in the row. Its callback changes face and then rebuilds,
        // since turnTo does not.
        screen.addTabs(ctrl, new Rect(standingRow.right() - facesWidth, standingRow.y(), facesWidth, ctrl.height()),
                logFace ? 1 : 0,
                index -> { turnTo(index == 1); screen.rebuild(); });

        if (logFace) {
            // On the log face every map rect is nulled, so hit tests, drawLandMap and the plate
            // code all see no map.
            landMap = null; mapGrid = null; detailPlate = null; landDetail = null;
            log.build(cut.rest());
            return;
        }

        Rect room = cut.rest();
        Rect cartogramArea = room;
        landMap = cartogramArea;
        mapGrid = landMap.inset(1);
        // covering must be set before plateOver runs, because plateOver returns the whole map when
        // it is true.
        covering = detailOpen && coversMap(cartogramArea);
        detailPlate = detailOpen ? plateOver(cartogramArea) : null;
        // Insetting 6 on each side matches the 12 that foldsDeep subtracts.
        landDetail = detailPlate == null ? null : detailPlate.inset(6, 4);
        // The stage already excludes a side plate, so centring and fitting act on the part of the
        // map that is still visible.
        camera.frame(mapGrid, stage());
        landCell = camera.cellPx();
        // For SETTLE_MILLIS after showFocus, every rebuild refits the camera around the focused
        // cells. byHand and forgetFocus end this early by resetting fitUntil.
        if (Anim.now() < fitUntil) settleOnFocus();

        buildMapControls();
        buildSearch();
        // Plot buttons and tabs exist only while the plate is open.
        if (landDetail != null) buildLandActions(landDetail);
    }

    private Rect plateOver(Rect map) {
        if (covering) return map;
        // The plate may grow to three fifths of the map: a 400-pixel map allows 240.
        int most = map.width() * 3 / 5;
        // The plate starts at 42 percent, kept between 118 and 230: a 400-pixel map starts at 168
        // and may then grow in 6-pixel steps up to 240.
        int width = Mth.clamp(map.width() * 42 / 100, 118, 230);
        // Widen in steps while the tabs would wrap deeper than two rows, up to three fifths of the map.
        while (width + 6 <= most && foldsDeep(width)) width += 6;
        // Anchored to the map's right edge at full height, so the rail and search box fit to its
        // left.
        return new Rect(map.right() - width, map.y(), width, map.height());
    }

    private boolean coversMap(Rect map) {
        // A compact layout, or a map narrower than 300 pixels, makes the plate take the whole map
        // instead of a side strip.
        return Layout.of(screen.width) == Layout.COMPACT || map.width() < 300;
    }

    private Rect coverFold() {
        // Needs detailPlate set: the button sits 3 pixels in from the plate's right edge and 4
        // below the map's top.
        return new Rect(detailPlate.right() - 3 - CONTROL, landMap.y() + 4, CONTROL, CONTROL);
    }

    /** When covering, the tabs stop short of the fold button in the corner. */
    private int tabsWidth(Rect detail) {
        if (covering && detailPlate != null) {
            // Ends the tabs 3 pixels short of the fold button; the result is floored at zero on a
            // very narrow plate.
            return Math.max(0, coverFold().x() - 3 - detail.x());
        }
        return detail.width();
    }

    /** The control rail's left edge: beside the detail plate when it is there, else in from the map's right. */
    private int controlsLeft() {
        // 18 is the 14-pixel button plus a margin, measured from the plate's left edge or from the
        // map's right edge.
        return (detailPlate == null ? landMap.right() : detailPlate.x()) - 18;
    }

    /** The area the camera fits into: the map minus a side plate. */
    private Rect stage() {
        // A side plate cuts the stage to the grid on its left, never narrower than 60 pixels. A
        // covering plate hides the whole map, so the stage stays the full grid.
        return (detailPlate == null || covering)
                ? mapGrid : mapGrid.withWidth(Math.max(60, detailPlate.x() - mapGrid.x()));
    }

    private boolean overlaid(double pointX, double pointY) {
        // These rects come from the last build or draw; a null one counts as absent.
        return over(detailPlate, pointX, pointY) || over(legendPlate, pointX, pointY)
            || over(searchBox, pointX, pointY) || over(foundPlate, pointX, pointY)
            || over(noteStrip, pointX, pointY) || over(mapControls, pointX, pointY)
            || over(stayPill, pointX, pointY);
    }

    /** Hit test for an overlay that may be absent. */
    private static boolean over(Rect plate, double pointX, double pointY) {
        return plate != null && plate.contains(pointX, pointY);
    }

    /** True over the map itself, with no overlay above it. */
    private boolean onMap(double pointX, double pointY) {
        // Used for hover, wheel zoom, the placing cursor and the coordinate readout, so none of
        // these act through an overlay.
        return onFrame(pointX, pointY) && !overlaid(pointX, pointY);
    }

    /** Inside the map's frame and off the detail plate. */
    private boolean onFrame(double pointX, double pointY) {
        // Ignores every overlay except the plate. A pan that started on the map therefore keeps
        // going when the pointer crosses the search box or the legend.
        return landMap != null && landMap.contains(pointX, pointY)
            && !over(detailPlate, pointX, pointY);
    }

    private void buildMapControls() {
        // A covering plate keeps only a fold button, drawn selected because the plate is open;
        // with mapControls null, nothing else on the map is blocked.
        if (covering) {
            // Covering plate: only the fold button, in the plate's corner.
            mapControls = null;
            PolisButton fold = new PolisButton(coverFold(), Component.empty(),
                    PolisButton.Style.MAP, () -> {
                detailOpen = false; screen.rebuild();
            });
            fold.mark(Glyphs.Mark.CHEVRON_RIGHT).tip("polis.ui.map_fold").selected(true);
            screen.addWidget(fold);
            return;
        }
        // Buttons are 14 pixels square with 2-pixel gaps; an extra 4 pixels separates the fold
        // button, the zoom pair, the centre-and-tools group and each optional button.
        int size = CONTROL, gap = 2;
        int x = controlsLeft(), y = landMap.y() + 4;
        // top is kept so the rail's bounding rect can be built once every button is placed.
        final int top = y;
        // Toggling the plate rebuilds, which moves the rail to the new plate edge.
        PolisButton fold = new PolisButton(new Rect(x, y, size, size), Component.empty(),
                PolisButton.Style.MAP, () -> { detailOpen = !detailOpen; screen.rebuild(); });
        fold.mark(detailOpen ? Glyphs.Mark.CHEVRON_RIGHT : Glyphs.Mark.CHEVRON_LEFT)
            .tip(detailOpen ? "polis.ui.map_fold" : "polis.ui.map_unfold").selected(detailOpen);
        screen.addWidget(fold);
        y += size + gap + 4;
        PolisButton zoomIn = new PolisButton(new Rect(x, y, size, size), Component.empty(),
            PolisButton.Style.MAP, () -> nudgeZoom(1f));
        // The supplier is checked later, so the zoom-in button greys out with a reason once the
        // camera reaches its closest zoom.
        zoomIn.mark(Glyphs.Mark.PLUS).tip("polis.ui.zoom_in").enabledWhen(
            () -> camera.atClosest() ? Component.translatable("polis.ui.why_zoom_closest") : null);
        screen.addWidget(zoomIn);
        y += size + gap;
        PolisButton zoomOut = new PolisButton(new Rect(x, y, size, size), Component.empty(),
                PolisButton.Style.MAP, () -> nudgeZoom(-1f));
        zoomOut.mark(Glyphs.Mark.MINUS).tip("polis.ui.zoom_out").enabledWhen(
            () -> camera.atWidest() ? Component.translatable("polis.ui.why_zoom_widest") : null);
        screen.addWidget(zoomOut);
        y += size + gap + 4;
        // Returns the camera to following the player and ends any focus fit.
        PolisButton centreBtn = new PolisButton(new Rect(x, y, size, size), Component.empty(),
                PolisButton.Style.MAP, () -> { camera.follow(); byHand(); screen.rebuild(); });
        centreBtn.mark(Glyphs.Mark.HERE).tip("polis.ui.recentre").enabledWhen(
            () -> camera.following() ? Component.translatable("polis.ui.why_following") : null);
        screen.addWidget(centreBtn);
        y += size + gap;
        PolisButton mine = new PolisButton(new Rect(x, y, size, size), Component.empty(),
                PolisButton.Style.MAP, this::openMyLand);
        // Unlike the suppliers above, this refusal is fixed at build time from myHoldings; no
        // holdings gives the reason.
        mine.mark(Glyphs.Mark.HOLDINGS).tip("polis.ui.my_land").refused(
            myHoldings().isEmpty() ? Component.translatable("polis.ui.why_no_land_here") : null);
        screen.addWidget(mine);
        y += size + gap;
        PolisButton markBtn = new PolisButton(new Rect(x, y, size, size), Component.empty(),
                PolisButton.Style.MAP, this::markHere);
        // While placing, the button shows the cancel tip and stays selected, so a second press
        // cancels.
        markBtn.mark(Glyphs.Mark.MARK).tip(placing ? "polis.ui.mark_cancel" : "polis.ui.mark_here")
            .selected(placing);
        // Disabled only while the pin list is full and no placement is active, so a running
        // placement can still be cancelled.
        markBtn.enabledWhen(() -> Pins.full() && !placing
            ? Component.translatable("polis.ui.why_marks_full") : null);
        screen.addWidget(markBtn);
        y += size + gap;
        // off counts hidden layers. The tip then says how many are off, and the button stays
        // selected while any is hidden, even with the legend closed.
        int off = hidden().size();
        screen.addWidget(new PolisButton(new Rect(x, y, size, size), Component.empty(),
                PolisButton.Style.MAP, () -> {
                    legendOpen = !legendOpen; screen.rebuild();
                }).mark(Glyphs.Mark.KEY).tip(off == 0 ? Component.translatable("polis.ui.legend")
                        : Component.translatable(Plural.key("polis.ui.legend_showing", off), off))
                .selected(legendOpen || off > 0));
        // Optional buttons below, each shown only while its fact holds and the rail has room.
        List<List<int[]>> ways = ClientState.ownCorridorPaths();
        // Each optional button is placed only if roomFor says its bottom stays 4 pixels above the
        // map's bottom.
        if (!ways.isEmpty() && roomFor(y + size + gap + 4, size)) {
            y += size + gap + 4;
            // The mouth is the last cell of the first corridor path. Shifting by 4 turns chunk
            // coordinates into block coordinates: chunk 5 becomes block 80.
            int[] mouth = ways.get(0).get(ways.get(0).size() - 1);
            PolisButton jump = new PolisButton(new Rect(x, y, size, size), Component.empty(),
                    PolisButton.Style.MAP, () -> showFocus(mouth[0] << 4, mouth[1] << 4, false));
            jump.mark(Glyphs.Mark.WAY).tip(Component.translatable("polis.ui.jump_way_out",
                    mouth[0] << 4, mouth[1] << 4));
            screen.addWidget(jump);
        }
        List<ClientState.Intrusion> live = ClientState.liveIntrusions();
        // The tip counts every live intrusion and names the first, which is where the button
        // jumps.
        if (!live.isEmpty() && roomFor(y + size + gap + 4, size)) {
            y += size + gap + 4;
            PolisButton jump = new PolisButton(new Rect(x, y, size, size), Component.empty(),
                    PolisButton.Style.MAP, () -> jumpTo(live.get(0)));
            jump.mark(Glyphs.Mark.ALARM).tip(Component.translatable("polis.ui.jump_intrusion",
                    live.size(), live.get(0).who()));
            screen.addWidget(jump);
        }
        // Offered only while a real selection of more than one chunk exists.
        if (hasSelection() && roomFor(y + size + gap + 4, size)) {
            y += size + gap + 4;
            screen.addWidget(new PolisButton(new Rect(x, y, size, size), Component.empty(),
                    PolisButton.Style.MAP, () -> { clearSelection(); screen.rebuild(); })
                .mark(Glyphs.Mark.CLEAR).tip("polis.ui.clear_selection"));
        }
        // One rect over the whole rail, with a margin.
        mapControls = new Rect(x - 3, top - 3, size + 6, y + size - top + 6);
    }

    private boolean roomFor(int y, int size) {
        // y is the top proposed for the next button; false whenever there is no map.
        return landMap != null && y + size <= landMap.bottom() - 4;
    }

    /** Toggles mark placing. */
    private void markHere() { placing = !placing; screen.rebuild(); }

    private void markAt(int blockX, int blockZ) {
        // Placing ends at once, so the next click on the map picks or pans again. The pin is added
        // only when the modal confirms; a full list shows a notice with 64 as its argument.
        placing = false;
        screen.push(MarkModal.place((name, colour) -> {
            if (!Pins.add(name, blockX, blockZ, colour))
                ClientState.notice("polis.err.marks_full", List.of(String.valueOf(64)), true);
        }));
    }

    /** Opens the editor on a pin; death pins are not editable. */
    private void editMark(Pins.Pin pin) {
        if (pin.death()) return;
        // The modal's callback edits the same pin object in place.
        screen.push(MarkModal.edit(pin, (name, colour) -> Pins.edit(pin, name, colour)));
    }

    /**
     * Null when the plate covers the map or there is too little width. drawSearch, overlaid,
     * takeLabel and drawStayPill all read it.
     */
    private Rect searchBox;
    /**
     * foundRows and foundShown are parallel: entry i is a result's hit rect and the result itself.
     * draw clears both every frame before drawSearch refills them, and click walks them by index.
     */
    private final List<Rect> foundRows = new ArrayList<>();
    private final List<MapSearch.Found> foundShown = new ArrayList<>();
    private Rect foundPlate;
    /**
     * The foot-note strip's bounds, reset each frame and set by footNote.
     */
    private Rect noteStrip;

    private void buildSearch() {
        searchBox = null;
        if (covering) return;
        // Fit the box left of the control rail; below a useful width there is no box.
        int room = controlsLeft() - landMap.x() - 8;
        // Takes 30 percent of the map, kept between 96 and 170, then cut to the room left: a
        // 500-pixel map gives 150, but 120 of room gives 120.
        int width = Math.min(Mth.clamp(landMap.width() * 30 / 100, 96, 170), room);
        if (width < 80) return;
        searchBox = new Rect(landMap.x() + 4, landMap.y() + 4, width, 16);
        PolisField.Box field = PolisField.bare(font(), searchBox,
            Component.translatable("polis.ui.hint_find"));
        field.setMaxLength(40);
        // Binding to the static draft keeps the typed text across rebuilds and lets key() and goTo
        // read and clear it.
        query.bind(field);
        screen.addWidget(field);
    }

    /**
     * Static, so the query outlives each pane build.
     */
    private static final Draft query = new Draft();

    /**
     * Padding at the top and bottom of the results plate; also added twice to its height.
     */
    private static final int UNDER_TABS = 2;

    /** Draws the search results as a list below the box. */
    private void drawSearch(Gfx graphics) {
        // Reset every frame, so a plate that is no longer drawn stops blocking clicks.
        foundPlate = null;
        if (searchBox == null) return;
        // Results are looked up again each frame from the current text.
        List<MapSearch.Found> answers = MapSearch.look(query.value());
        if (answers.isEmpty()) {
            // A blank query shows nothing; a real query with no answers shows the "nothing found"
            // plate.
            if (!query.value().trim().isEmpty()) sayNothingFound(graphics);
            return;
        }
        // 22 pixels holds two text lines per result.
        int stride = 22;
        int top = searchBox.bottom() + 2;
        // Rows are limited to what fits above the grid's bottom less 8: 150 pixels of room fits
        // (150 − 8) / 22 = 6.
        int showing = Math.min(answers.size(), (mapGrid.bottom() - top - 8) / stride);
        // Not even one row fits, so no plate is drawn.
        if (showing < 1) return;
        answers = answers.subList(0, showing);

        int totalH = showing * stride + UNDER_TABS * 2;
        Rect plate = new Rect(searchBox.x(), top, searchBox.width(), totalH);
        foundPlate = plate;
        Skin.plate(graphics, plate, Ui.withAlpha(0xFF1F1F1D, 244), Ui.withAlpha(0xFF0C0C0B, 244), 0xFF5E5C54);

        Ui.Column rows = new Ui.Column(plate.inset(3, UNDER_TABS));
        for (MapSearch.Found answer : answers) {
            Rect row = rows.row(stride);
            // Appending in draw order keeps foundRows and foundShown index-aligned for click.
            foundRows.add(row);
            foundShown.add(answer);
            if (row.contains(screen.hoverX(), screen.hoverY())) Ui.surface(graphics, row, 0x28FFFFFF);
            // A 2-pixel stripe in the answer's colour marks the left edge.
            graphics.fill(row.x(), row.y(), row.x() + 2, row.bottom(), answer.colour());
            int answerRoom = row.width() - 8;
            Ui.fitted(graphics, font(), answer.label(), row.x() + 6, row.y() + 1, answerRoom, 0xFFF2EFE6);
            // The note line sits 11 pixels below the label.
            Ui.fitted(graphics, font(), answer.note(), row.x() + 6, row.y() + 9 + 2, answerRoom, 0xFF8F8A7F);
        }
    }

    /** Shows a "nothing found" plate under the box. */
    private void sayNothingFound(Gfx graphics) {
        int h = 15;
        int top = searchBox.bottom() + 2;
        // The plate needs its full 15 pixels above the grid's bottom less 8, or nothing is drawn.
        if (mapGrid.bottom() - top - 8 < h) return;
        Rect plate = new Rect(searchBox.x(), top, searchBox.width(), h);
        // Recording it as foundPlate makes overlaid swallow clicks on the note too.
        foundPlate = plate;
        Skin.plate(graphics, plate, Ui.withAlpha(0xFF1F1F1D, 244), Ui.withAlpha(0xFF0C0C0B, 244), 0xFF5E5C54);
        String none = I18n.get("polis.ui.search_none");
        Rect row = new Rect(plate.x() + 6, plate.y() + 3, plate.width() - 12, 9);
        Ui.fitted(graphics, font(), none, row.x(), row.y(), row.width(), 0xFF8F8A7F);
    }

    /** Clears the search and focuses the map on the chosen result. */
    private void goTo(MapSearch.Found answer) {
        // Clearing the text hides the results on the next frame; the tab goes back to PLOT because
        // showFocus opens the plate.
        query.clear();
        detailTab = DetailTab.PLOT;
        // whole decides whether the focus covers the answer's whole parcel or only its chunk.
        showFocus(answer.blockX(), answer.blockZ(), answer.whole());
    }

    private void jumpTo(ClientState.Intrusion intrusion) {
        // An intrusion is focused as a single chunk, never as a parcel.
        showFocus(intrusion.blockX(), intrusion.blockZ(), false);
    }

    /** One zoom step around the stage's own centre. */
    private void nudgeZoom(float notches) {
        // Zooming around the stage centre, not the pointer, keeps the view's middle fixed. byHand
        // first ends any focus fit.
        byHand();
        camera.zoomBy(notches, camera.stageX(), camera.stageY());
        screen.rebuild();
    }

    /** Titles held by the player or a group they can bind, grouped by holder ("h" or "c" plus the owner id). */
    private static Map<String, List<net.lordedex.land.Title>> myHoldings() {
        // Insertion order is kept, so the menu lists holdings in the order their first title
        // appears. The key prefix keeps one owner's homestead and city land apart.
        Map<String, List<net.lordedex.land.Title>> byHolder = new LinkedHashMap<>();
        // The player plus every group they can bind land for.
        List<UUID> mine = new ArrayList<>();
        mine.add(ClientState.selfId());
        for (Group group : ClientState.boundable()) mine.add(group.id());
        for (net.lordedex.land.Title title : ClientState.here()) {
            if (!mine.contains(title.owner())) continue;
            String h = (title.homestead() ? "h" : "c") + title.owner();
            byHolder.computeIfAbsent(h, k -> new ArrayList<>()).add(title);
        }
        return byHolder;
    }

    /** Offers one choice per holding; picking one focuses the map on its middle title. */
    private void openMyLand() {
        // Each holding becomes one option. Its value is the centre title's key, looked up again
        // when the choice is made.
        Map<String, List<net.lordedex.land.Title>> byHolder = myHoldings();
        if (byHolder.isEmpty()) return;
        List<ChoiceModal.Option> options = new ArrayList<>();
        Map<String, net.lordedex.land.Title> centres = new LinkedHashMap<>();
        for (Map.Entry<String, List<net.lordedex.land.Title>> e : byHolder.entrySet()) {
            List<net.lordedex.land.Title> held = e.getValue();
            net.lordedex.land.Title centre = middleOf(held);
            centres.put(centre.key(), centre);
            // The first title supplies the holder's display name.
            net.lordedex.land.Title sample = held.get(0);
            int forSale = 0;
            for (net.lordedex.land.Title t : held) if (t.forSale()) forSale++;
            // A single title shows its block coordinates. A larger holding uses a plural with the
            // count and the centre's coordinates, plus a sale count after a middle dot when any
            // are listed.
            options.add(new ChoiceModal.Option(sample.ownerName(), centre.key(),
                held.size() == 1
                    ? I18n.get("polis.ui.land_at", centre.blockX(), centre.blockZ())
                    : Plural.get("polis.ui.holding_of", held.size(),
                        held.size(), centre.blockX(), centre.blockZ())
                      + (forSale > 0 ? " \u00b7 " + I18n.get("polis.ui.holding_sale", forSale) : "")));
        }
        screen.push(new ChoiceModal("polis.ui.my_land", options,
            key -> {
                // The title is looked up again, so a holding released meanwhile just does nothing.
                // A found one is focused as its whole parcel.
                net.lordedex.land.Title t = ClientState.titleByKey(key);
                if (t != null) showFocus(t.blockX(), t.blockZ(), true);
            }));
    }

    /** The held title nearest the holding's mean chunk position; ties keep the first in list order. */
    private static net.lordedex.land.Title middleOf(List<net.lordedex.land.Title> held) {
        // Sums are kept in long and divided with truncation toward zero: chunks −3 and 0 give a
        // mean of −1. Then the nearest title by squared distance wins, for example titles at x 0,
        // 1 and 5 give mean 2 and pick x 1.
        long sumX = 0, sumZ = 0;
        for (net.lordedex.land.Title t : held) { sumX += t.chunkX(); sumZ += t.chunkZ(); }
        int meanX = (int) (sumX / held.size()), meanZ = (int) (sumZ / held.size());
        net.lordedex.land.Title best = held.get(0);
        long bestDist = Long.MAX_VALUE;
        for (net.lordedex.land.Title t : held) {
            long dx = t.chunkX() - meanX, dz = t.chunkZ() - meanZ;
            long d = dx * dx + dz * dz;
            // Strict less-than keeps the first title on a tie.
            if (d < bestDist) { bestDist = d; best = t; }
        }
        return best;
    }

    /** The picked chunk's title key, or "dimension;x;z" when no title is there; empty with no pick. */
    private String pickedKey() {
        // The fallback key has the same dimension;x;z form that reachableSelection builds, so it
        // works as a land action key for free ground.
        if (pickedChunkX == null || pickedChunkZ == null) return "";
        net.lordedex.land.Title live = ClientState.titleAtChunk(pickedChunkX, pickedChunkZ);
        return live != null ? live.key() : ClientState.dimension() + ";" + pickedChunkX + ";" + pickedChunkZ;
    }

    /** The title at the picked chunk, or null. */
    private net.lordedex.land.Title pickedTitle() {
        // Null when nothing is picked or no title sits at the picked chunk.
        return (pickedChunkX == null || pickedChunkZ == null) ? null
            : ClientState.titleAtChunk(pickedChunkX, pickedChunkZ);
    }

    /** The detail plate's tab row. */
    private SegmentedTabs tabStrip(int width) {
        // Labels follow enum order, so index i in the strip is DetailTab.values()[i].
        DetailTab[] tabs = DetailTab.values();
        String[] labels = new String[tabs.length];
        for (int i = 0; i < tabs.length; i++) labels[i] = tabs[i].label;
        return screen.denseTabsFor(width, labels);
    }

    /** The detail area beneath however many rows the tabs need. */
    private Rect belowTabs(Rect detail) {
        // Tab height plus a 2-pixel gap; the height depends on how many rows the tabs wrap into at
        // this width.
        return detail.belowTop(tabStrip(tabsWidth(detail)).height() + 2);
    }

    /** The detail plate's tabs, and the plot actions when the plot tab is open. */
    private void buildLandActions(Rect detail) {
        // The strip uses tabsWidth, so it stops short of a covering fold button. Picking a tab
        // stores it and rebuilds.
        screen.addTabs(tabStrip(tabsWidth(detail)), detail.withWidth(tabsWidth(detail)), detailTab.ordinal(),
                index -> { detailTab = DetailTab.values()[index]; screen.rebuild(); });
        // Only the plot tab has buttons; the sieges and marks tabs are drawn and hit-tested in
        // draw and click.
        if (detailTab == DetailTab.PLOT) buildPlotActions(detail);
    }

    /** One land action button; a non-null why disables it and says why. */
    private record Act(Component label, PolisButton.Style style, boolean active, Runnable run,
                       Component why) {

        /**
         * An act that is always active and has no reason.
         */
        Act(Component label, PolisButton.Style style, boolean active, Runnable run) { this(label, style, active, run, null); }

        /** Active exactly when there is no reason against it. */
        static Act unless(Component label, PolisButton.Style style, Component why, Runnable run) {
            // Active exactly when why is null, so layOutActs refuses the button with that reason.
            return new Act(label, style, why == null, run, why);
        }

    }

    /** A title's terms acts: list for sale, declare a way, pay land debt, name the parcel. */
    private void addTermActs(List<Act> acts, net.lordedex.land.Title title) {
        // keys covers the selection, the focus or just this title, in actionKeys' order of
        // preference. sellable is the same set without pledged titles.
        List<String> keys = actionKeys(title, false);
        int count = keys.size();
        List<String> sellable = actionKeys(title, true);
        int sellCount = sellable.size();
        // The label flips to "unlist" only when every sellable title is already listed; allAre is
        // false for an empty list, so nothing to sell reads as "list".
        boolean allListed = allAre(sellable, net.lordedex.land.Title::forSale);
        // Likewise the way act offers "close" only when every key is already a way.
        boolean allWays = allAre(keys, net.lordedex.land.Title::way);
        // Unlisting sends a zero price; listing asks for one.
        acts.add(Act.unless(
            Component.translatable(allListed ? "polis.ui.unlist" : "polis.ui.list_short"),
            PolisButton.Style.SECONDARY,
            sellCount > 0 ? null : Component.translatable("polis.ui.why_nothing_sellable"),
            () -> {
                // Unlisting sends price 0 for every sellable key. Listing opens a price prompt
                // that explains the fee share and sends the entered amount for all of them.
                if (allListed) screen.sendLandKeys("price", sellable, 0);
                else screen.push(new PromptModal("polis.ui.list_land", "polis.ui.hint_price",
                    "polis.ui.explain_list", "polis.ui.list_land",
                    price -> screen.sendLandKeysAmount("price", sellable, price)).priced()
                    .explaining(Currency.feeShare()));
            }));
        // Closing a way sends -1; declaring one asks for a toll, blank meaning zero.
        acts.add(Act.unless(
            Component.translatable(allWays ? "polis.ui.close_way" : "polis.ui.declare_way"),
            PolisButton.Style.SECONDARY,
            count > 0 ? null : Component.translatable("polis.ui.why_nothing_yours"),
            () -> {
                // Closing sends −1 for every key. Declaring opens a numeric prompt whose blank
                // answer becomes zero, meaning a free way.
                if (allWays) screen.sendLandKeys("way", keys, -1);
                else screen.push(new PromptModal("polis.ui.declare_way_full", "polis.ui.hint_toll",
                    "polis.ui.explain_way", "polis.ui.declare_way_full",
                    toll -> screen.sendLandKeysAmount("way", keys, toll)).numeric().orZero());
            }));
        // Pay the debt on every selected title that owes any.
        List<String> owing = new ArrayList<>();
        // Only titles that still exist and owe more than zero are paid; owed is their total, shown
        // on the button.
        int owed = 0;
        for (String key : keys) {
            net.lordedex.land.Title held = ClientState.titleByKey(key);
            if (held != null && held.debt() > 0) { owing.add(key); owed += held.debt(); }
        }
        if (!owing.isEmpty()) {
            // A final alias so the lambda can capture the list.
            List<String> paying = owing;
            acts.add(Act.unless(
                Component.translatable("polis.ui.pay_land_debt", Currency.format(owed)),
                PolisButton.Style.PRIMARY, whyNotPayDebt(owing),
                () -> screen.sendLandKeys("pay_debt", paying, 0)));
        }
        // When the selection already shares a parcel name the act clears it; otherwise it asks for one.
        String named = sharedParcel(keys);
        // named is non-null only when every key's title exists and carries the same non-empty
        // parcel name.
        acts.add(Act.unless(
            Component.translatable(named == null ? "polis.ui.parcel" : "polis.ui.parcel_clear"),
            PolisButton.Style.SECONDARY,
            count > 0 ? null : Component.translatable("polis.ui.why_nothing_yours"),
            () -> {
                // Sending an empty name clears the parcel on every key.
                if (named != null) screen.sendLandKeysNamed("parcel", keys, "");
                else screen.push(new PromptModal("polis.ui.name_parcel", "polis.ui.hint_parcel",
                    "polis.ui.explain_parcel", "polis.ui.name_parcel",
                    name -> screen.sendLandKeysNamed("parcel", keys, name)));
            }));
    }

    /**
     * Cache key for the claimable grid: both client revisions, the player's chunk and the radius.
     * The grid is rebuilt only when one of these changes.
     */
    private record ClaimablePrint(long land, long snapshot, int chunkX, int chunkZ, int reach) { }

    /**
     * Screen rects claimed this frame by pins, outposts, seeps, wonders, the player marker and
     * placed labels. drawLandMap clears it before drawPins; takeLabel refuses any label that would
     * overlap one.
     */
    private final List<Rect> labelsTaken = new ArrayList<>();

    /**
     * Cached result of measureSelection, reused while selectionPrint matches selectionAt.
     */
    private Selection selection;

    /**
     * The plot page's scrolling body, or null when another tab is shown or the plate is folded.
     * Click and scroll test it.
     */
    private Rect plotBody;
    /**
     * The holder card's rect, set by drawHolder only when the holder has a link.
     */
    private Rect holderCard;
    /** What {@link #holderCard} links to, {@code null} when there is nothing to follow. */
    private String holderLink;
    /** A city that can take marked plots, with the plots it would take. */
    private record Offer(Group city, List<String> reachable, List<String> keys) { }
    /**
     * Bounds of the marks list while that tab is drawn; draw nulls it every frame.
     */
    private Rect marksList;
    /**
     * Parallel to markShown: the cross rect and the pin of each card drawn this frame.
     */
    private final List<Rect> markCrosses = new ArrayList<>();
    private final List<Pins.Pin> markShown = new ArrayList<>();
    /**
     * Bounds of the sieges list while that tab is drawn; draw nulls it every frame.
     */
    private Rect siegeList;

    /**
     * Why the debt on {@code owing} cannot be paid now, naming the first holder short of money;
     * {@code null} when some holder can pay or nothing is owed.
     */
    private static Component whyNotPayDebt(List<String> owing) {
        // More than 256 owing titles is refused outright with the batch limit, before any purse is
        // checked.
        if (owing.size() > 256) {
            return Component.translatable("polis.err.land_batch_limit", Integer.valueOf(256));
        }
        // Each plot's debt is its holder's to pay, so plots are grouped by holder first.
        Map<UUID, List<Title>> byHolder = new LinkedHashMap<>();
        // Keys whose title has disappeared are skipped.
        for (String key : owing) {
            Title title = ClientState.titleByKey(key);
            if (title != null) byHolder.computeIfAbsent(title.owner(), holder -> new ArrayList<>()).add(title);
        }
        // Any holder able to pay lets it through; otherwise the first short purse is named with what it owes.
        Title shortPurse = null;
        int shortOwed = 0;
        for (Map.Entry<UUID, List<Title>> holding : byHolder.entrySet()) {
            if (ClientState.reachOf(holding.getKey()) > 0) return null;
            if (shortPurse == null) {
                // The first short holder is named. What it owes is the sum of its titles' debts,
                // with negatives counted as zero.
                shortPurse = holding.getValue().get(0);
                for (Title title : holding.getValue()) shortOwed += Math.max(0, title.debt());
            }
        }
        // Null when none of the keys resolved to a title.
        if (shortPurse == null) return null;
        // The message names the player's own purse when the first short holder is the player, and
        // otherwise the group by name.
        return shortPurse.owner().equals(ClientState.selfId())
                ? Component.translatable("polis.err.not_enough_money", Currency.format(shortOwed))
                : Component.translatable("polis.err.treasury_short_for", shortPurse.ownerName(), Currency.format(shortOwed));
    }

    /** The parcel every plot in {@code keys} shares, or {@code null} when they do not share one. */
    private static String sharedParcel(List<String> keys) {
        // An empty key list leaves shared null, so it reads as no shared parcel.
        String shared = null;
        for (String key : keys) {
            Title title = ClientState.titleByKey(key);
            // A missing title or an unnamed plot ends the check with null.
            if (title == null || title.parcel().isEmpty()) return null;
            if (shared == null) shared = title.parcel();
            else if (!shared.equals(title.parcel())) return null;
        }
        return shared;
    }

    /** Lays the plot's actions out at the bottom of the pane. */
    private void buildPlotActions(Rect pane) {
        // Uses the same list of acts that openMenu offers as popover items.
        layOutActs(pane, plotActs());
    }

    /**
     * Three cases, in order: a dragged selection acts as a batch, a free picked chunk offers
     * claims, and a held title offers terms, release, buy or seize.
     */
    private List<Act> plotActs() {
        List<Act> acts = new ArrayList<>();
        if (hasSelection()) {
            // Marked plots are acted on as one body.
            int batch = batchSize();
            Title held = firstOwned();
            // The batch claim shows when something can be taken, or when nothing is owned; in the
            // second case a zero batch leaves it refused with the reason.
            if (batch > 0 || held == null) {
                acts.add(Act.unless(Component.translatable("polis.ui.claim_batch", Integer.valueOf(batch)),
                        PolisButton.Style.PRIMARY, batch > 0 ? null : Component.translatable("polis.ui.why_nothing_free"),
                        this::chooseBatchClaimant));
            }
            // Owned plots in the selection also get the term acts, which work on all of them
            // through actionKeys.
            if (held != null) addTermActs(acts, held);
            return acts;
        }
        Title title = selectedTitle();
        if (title == null) { // Nobody's land.
            // Every homestead and city claim below needs a picked chunk.
            boolean picked = pickedChunkX != null;
            // A homeless player with a pick may claim a homestead. A refusal from the client state
            // wins; otherwise the chunk must be within 16 chunks of the player on both axes, which
            // the clamp test checks.
            if (ClientState.homestead() == null && picked) {
                String refused = ClientState.titleRefusal(pickedChunkX, pickedChunkZ);
                Component why = refused != null ? Component.translatable(refused)
                        : inReachX(pickedChunkX) == pickedChunkX && inReachZ(pickedChunkZ) == pickedChunkZ ? null
                        : Component.translatable("polis.err.land_out_of_reach");
                acts.add(Act.unless(Component.translatable("polis.ui.claim_homestead"), PolisButton.Style.PRIMARY, why,
                        () -> screen.sendLand("homestead", pickedKey(), "", 0)));
            } else if (ClientState.homestead() == null) {
                // Homeless with nothing picked: the act is shown, refused with the reason.
                acts.add(Act.unless(Component.translatable("polis.ui.claim_homestead"), PolisButton.Style.PRIMARY,
                        Component.translatable("polis.ui.why_pick_chunk"),
                        () -> screen.sendLand("homestead", pickedKey(), "", 0)));
            }
            // The city claim is always listed. It is primary only for a player who already has a
            // homestead, so otherwise the homestead claim leads.
            acts.add(Act.unless(Component.translatable("polis.ui.claim_for_city"),
                    ClientState.homestead() == null ? PolisButton.Style.SECONDARY : PolisButton.Style.PRIMARY,
                    !picked ? Component.translatable("polis.ui.why_pick_chunk")
                            : claimable(pickedChunkX, pickedChunkZ) ? null : Component.translatable("polis.ui.why_not_claimable"),
                    () -> chooseClaimant(id -> screen.sendLand("claim", pickedKey(), id, 0))));
            return acts;
        }
        // The player holds the title or can bind it through a group, so the owner's acts apply.
        boolean mine = bindable(title);
        if (mine) {
            // The owner id is captured now for the charter button.
            String holderId = title.owner().toString();
            addTermActs(acts, title);
            acts.add(new Act(Component.translatable("polis.ui.charter"), PolisButton.Style.SECONDARY, true,
                    () -> screen.openCharter(holderId, title.ownerName())));
            // A pledge or a debt on the plot refuses its release.
            Component held = title.pledged() ? Component.translatable("polis.err.land_pledged", title.pledgedTo())
                    : title.debt() > 0 ? Component.translatable("polis.err.land_owing", Currency.format(title.debt())) : null;
            // Release is a danger act and must pass a confirmation before the release is sent.
            acts.add(Act.unless(Component.translatable("polis.ui.release_land"), PolisButton.Style.DANGER, held,
                    () -> screen.push(new ConfirmModal("polis.ui.release_land",
                            Component.translatable("polis.ui.confirm_release", Integer.valueOf(title.blockX()), Integer.valueOf(title.blockZ())),
                            "polis.ui.release_land", true, () -> screen.sendLand("release", title.key(), "", 0)))));
            return acts;
        }
        // A listed plot can be bought for one of the player's cities, at the listed price.
        if (title.forSale()) {
            acts.add(Act.unless(Component.translatable("polis.ui.buy_land"), PolisButton.Style.PRIMARY,
                    ClientState.boundable().isEmpty() ? Component.translatable("polis.ui.why_no_city") : null,
                    () -> screen.chooseGroup("polis.ui.buy_land",
                            id -> screen.sendLand("buy", title.key(), id, title.salePrice()))));
        }
        if (title.derelict()) {
            // A pledge on the plot, or a plot not yet takeable, refuses the seizure with the reason.
            acts.add(Act.unless(Component.translatable("polis.ui.seize_land"), PolisButton.Style.PRIMARY,
                    title.pledged() ? Component.translatable("polis.ui.land_staked", title.pledgedTo())
                            : !Tenure.takeable(title, ClientState.now()) ? Component.literal(seizableText(title))
                            : pickedChunkX != null && claimable(pickedChunkX, pickedChunkZ)
                            ? null : Component.translatable("polis.ui.why_not_claimable"),
                    () -> chooseClaimant(id -> screen.sendLand("claim", pickedKey(), id, 0))));
        }
        return acts;
    }

    /** Height taken by the action rows at the bottom of the plot page. */
    private int plotActionsH = 24;

    /** Lays the actions out as even rows filling the pane's width at its bottom. */
    private void layOutActs(Rect pane, List<Act> acts) {
        // The height is reset before the early return, so a page with no acts does not keep an old
        // height.
        plotActionsH = 24;
        if (acts.isEmpty()) return;
        // The first primary act leads, danger acts go last; only the leading primary keeps the primary style.
        List<Act> order = new ArrayList<>();
        // Three passes build the order: the first primary act, then every other act that is not
        // danger, then the danger acts. [secondary A, primary B, danger C, primary D] becomes B,
        // A, D, C.
        for (Act act : acts) if (act.style() == PolisButton.Style.PRIMARY && order.isEmpty()) order.add(act);
        for (Act act : acts) if (!order.contains(act) && act.style() != PolisButton.Style.DANGER) order.add(act);
        for (Act act : acts) if (!order.contains(act)) order.add(act);

        String[] labels = new String[order.size()];
        for (int i = 0; i < order.size(); i++) labels[i] = order.get(i).label().getString();
        // Ui.even wraps the labels into rows of 18-pixel buttons across the pane's width.
        Ui.Buttons folded = Ui.even(font(), pane.width(), 18, labels);
        // The rows' height plus 6 is what drawPlotPage reserves at the pane's bottom.
        plotActionsH = folded.height() + 6;
        Rect[] cells = folded.fill(pane.bottom(folded.height()));
        for (int i = 0; i < order.size(); i++) {
            Act act = order.get(i);
            // Only index 0 can stay primary; in the example above, D is drawn secondary.
            PolisButton.Style style = act.style() == PolisButton.Style.DANGER ? PolisButton.Style.DANGER
                    : i == 0 && act.style() == PolisButton.Style.PRIMARY ? PolisButton.Style.PRIMARY
                    : PolisButton.Style.SECONDARY;
            PolisButton button = new PolisButton(cells[i], act.label(), style, act.run());
            // An inactive act gets its reason as the refusal.
            button.refused(act.active() ? null : act.why());
            screen.addWidget(button);
        }
    }

    /**
     * Picks the city to claim the picked plot for: the only able one directly, otherwise by asking.
     * A city that cannot take the plot is not offered.
     */
    private void chooseClaimant(Consumer<String> action) {
        // Works only with a pick. The derelict threshold is computed once for the whole loop.
        if (pickedChunkX == null) return;
        List<Group> able = new ArrayList<>();
        int derelict = LandService.derelictDebt(ClientState.priceIndex());
        for (Group group : ClientState.boundable()) {
            if (canCityClaim(group, pickedChunkX, pickedChunkZ, derelict)) able.add(group);
        }
        // No able city means nothing is sent and nothing opens.
        if (able.isEmpty()) return;
        if (able.size() == 1) {
            // A single able city is used directly, with no menu.
            action.accept(able.get(0).id().toString());
            return;
        }
        List<ChoiceModal.Option> options = new ArrayList<>();
        for (Group group : able) {
            // Each option shows the city's treasury.
            options.add(new ChoiceModal.Option(group.name(), group.id().toString(),
                    I18n.get("polis.ui.treasury_of", Integer.valueOf(group.treasury()))));
        }
        screen.push(new ChoiceModal("polis.ui.claim_for_city", options, value -> action.accept(value)));
    }

    /** The city the marked plots would be taken for. */
    private Group batchCity() { return selection().city(); }
    /** How many marked plots would be taken. */
    private int batchSize() { return selection().keys().size(); }

    /** Takes the marked plots for the only able city, or asks which city when there are several. */
    private void chooseBatchClaimant() {
        List<Offer> able = selection().offers();
        // Offers come from the cached selection, so the keys match what the plate showed.
        if (able.isEmpty()) return;
        if (able.size() == 1) { sendBatch(able.get(0)); return; }
        List<ChoiceModal.Option> options = new ArrayList<>();
        for (Offer offer : able) {
            options.add(new ChoiceModal.Option(offer.city().name(), offer.city().id().toString(),
                    Plural.get("polis.ui.batch_take", Integer.valueOf(offer.keys().size()))));
        }
        // The chosen id is matched back to its offer; sendBatch runs only for a match.
        screen.push(new ChoiceModal("polis.ui.claim_for_city", options, id -> {
            for (Offer offer : able) {
                if (offer.city().id().toString().equals(id)) sendBatch(offer);
            }
        }));
    }

    private void sendBatch(Offer offer) {
        // The batch is sent with an empty single key, the city id, price 0 and the offer's capped
        // keys. The selection is then cleared so the plate stops showing it.
        Net.toServer(new PolisPayloads.LandAction("claim_batch", "", offer.city().id().toString(), 0, offer.keys()));
        clearSelection();
        screen.rebuild();
    }

    /** Whether {@code city} could claim the given chunk. */
    private boolean canCityClaim(Group city, int chunkX, int chunkZ, int derelict) {
        // A refused chunk, or a held one that is not yet takeable, is out for every city.
        if (ClientState.titleRefusal(chunkX, chunkZ) != null) return false;
        Title here = ClientState.titleAtChunk(chunkX, chunkZ);
        if (here != null && !Tenure.takeable(here, ClientState.now())) return false;
        // A city with no rooted land may claim near the player; otherwise the chunk must touch its land.
        if (!cityFooted(city)) {
            // A city with no rooting land may claim only within 16 chunks of the player on each
            // axis, a square rather than a circle.
            return Math.abs(chunkX - ClientState.chunkX()) <= 16
                    && Math.abs(chunkZ - ClientState.chunkZ()) <= 16;
        }
        // A rooted city must touch its own land by an edge.
        return touchesCity(city, chunkX, chunkZ);
    }

    /** Whether {@code city} holds land that roots it. */
    private boolean cityFooted(Group city) {
        return footedCities().contains(city.id());
    }

    /** The holders with rooting land, rebuilt once per land revision. */
    private Set<UUID> footedCities() {
        // footedAt starts at Long.MIN_VALUE, so the first call always builds; after that the set
        // is rebuilt once per land revision.
        long revision = ClientState.landRevision();
        if (revision == footedAt) return footed;
        footedAt = revision;
        Set<UUID> rooted = new HashSet<>();
        for (Title title : ClientState.titles()) {
            // Only titles with an owner that LandService.roots accepts make their owner count as
            // rooted.
            if (title.owner() != null && LandService.roots(title)) rooted.add(title.owner());
        }
        // Kept as an immutable copy that callers share until the next revision.
        footed = Set.copyOf(rooted);
        return footed;
    }

    private Set<UUID> footed = Set.of();
    private long footedAt = Long.MIN_VALUE;

    /** Gap between the standing text and the hint in the standing row. */
    private static final int HINT_GAP = 12;

    /**
     * The print the grid was last built for, and the grid itself: side × side flags, row by z, or
     * null when there was no city.
     */
    private ClaimablePrint claimableAt;
    private boolean[] claimableCells;

    /**
     * The focused chunk, null when there is no focus; focusX and focusZ are always set together.
     */
    private static Integer focusX;
    private static Integer focusZ;

    /**
     * Whether the focus spans the whole parcel or only the one chunk; gather reads it.
     */
    private static boolean focusWhole;

    private boolean touchesCity(Group city, int chunkX, int chunkZ) {

        // Only the four edge neighbours count; a diagonal touch does not.
        int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

        for (int[] step : steps) {

            Title neighbour = ClientState.titleAtChunk(chunkX + step[0], chunkZ + step[1]);
            // Homestead titles never count, whoever holds them; only the city's own non-homestead
            // land does.
            if (neighbour != null && !neighbour.homestead() && city.id().equals(neighbour.owner())) return true;
        }

        return false;

    }

    /**
     * Paints the standing row every frame, then either the log or the map and its plate. Hit rects
     * for the current frame are reset here, before the parts that set them again.
     */
    @Override
    void draw(Gfx graphics, int mouseX, int mouseY) {
        Title under = ClientState.under();
        // Free ground shows the claim cost at the current price index; held ground names its
        // holder.
        String status = under == null
                ? I18n.get("polis.ui.standing_free", Integer.valueOf(LandService.claimCost(ClientState.priceIndex())))
                : I18n.get("polis.ui.standing_held", under.ownerName());

        // The hint at the right end, shown only when it fits.
        String hint = !Borders.lit() && PolisClient.hasWall()
                ? I18n.get("polis.ui.borders_hint", PolisClient.borderKeyName())
                : I18n.get("polis.ui.map_drag");

        // Reserve room at the right end for the face toggles.
        int hintW = font().width(hint);
        // The room left of the face switch: a 300-pixel row with a 100-pixel switch leaves 194.
        int right = Math.max(0, standingRow.width() - facesWidth - 6);
        // The hint shows only on the map face, and only if the status, a 12-pixel gap and the hint
        // all fit.
        boolean hintFits = !logFace && font().width(status) + HINT_GAP + hintW <= right;
        // With the hint shown, the status is clipped to the room before the gap.
        int shown = hintFits ? right - HINT_GAP - hintW : right;

        // Centres 9-pixel text in the row.
        int statusY = standingRow.y() + (standingRow.height() - 9) / 2;
        Ui.fitted(graphics, font(), status, standingRow.x(), statusY, shown, under == null ? -10562642 : -5856874);
        if (hintFits && !logFace) graphics.text(font(), hint, standingRow.x() + right - hintW, statusY, -7370113);

        if (logFace) {
            // The lists are also cleared on the log face, so stale result rows cannot catch
            // clicks.
            foundRows.clear();
            foundShown.clear();
            log.draw(graphics, mouseX, mouseY);
            return;
        }

        foundRows.clear();
        foundShown.clear();
        drawLandMap(graphics, mouseX, mouseY);

        // Nulled every frame; only the visible tab's draw sets its own rects again, so click and
        // scroll respond only to the tab on screen.
        siegeList = marksList = null;
        plotBody = holderCard = null;
        holderLink = null;

        if (landDetail != null && detailPlate != null) {
            // The plate goes on a higher layer than the map.
            graphics.nextStratum();
            Skin.plate(graphics, detailPlate, Ui.withAlpha(-14737635, 244), Ui.withAlpha(-15987701, 244), -10593196);

            Rect pane = belowTabs(landDetail);
            switch (detailTab) {
                case SIEGES -> drawSieges(graphics, pane);
                case MARKS -> drawMarks(graphics, pane);
                default -> drawPlotPage(graphics, pane);
            }
        } else {
            // With the plate folded, the mark hit lists are emptied so clicks cannot hit crosses
            // no longer drawn.
            markCrosses.clear();
            markShown.clear();
        }
    }

    /** Draws the land map with its layers, overlays, legend and tooltips. */
    private void drawLandMap(Gfx graphics, int mouseX, int mouseY) {
        if (landMap == null || mapGrid == null) return;
        Skin.well(graphics, landMap, -16316665, -16119287);
        // Everything up to disableScissor is clipped to the inside of the frame's one-pixel
        // border.
        graphics.enableScissor(landMap.x() + 1, landMap.y() + 1, landMap.right() - 1, landMap.bottom() - 1);

        // Framed again from the same rects build used, with landCell refreshed, so every painter
        // below sees the current zoom.
        camera.frame(mapGrid, stage());
        landCell = camera.cellPx();
        // The same 16-chunk radius as the inReach clamps and canCityClaim.
        int reach = 16;
        // The marked cells, resolved once per frame.
        Set<String> batchKeys = selection().cells();
        Rect grid = mapGrid;
        // Painting order sets stacking: ground and washes first, then the hover cell, borders and
        // lines, then the markers, then the labels.
        drawUnsurveyed(graphics, grid);

        ground.draw(graphics, camera);
        drawReach(graphics, grid, reach);
        drawClaimable(graphics, reach);
        drawSelection(graphics, batchKeys);
        drawDamage(graphics);
        drawHunt(graphics);
        drawSeepCells(graphics);
        // The hover cell is lit only over the bare map; the hovered chunk is also recorded for
        // standing().
        if (onMap(mouseX, mouseY)) {
            hoveredChunkX = camera.chunkAtX(mouseX);
            hoveredChunkZ = camera.chunkAtZ(mouseY);
            Rect cell = camera.cellOf(hoveredChunkX, hoveredChunkZ);
            if (cell != null) Ui.surface(graphics, cell, 0x28FFFFFF);
        }
        drawTerritories(graphics);
        drawCommons(graphics);
        drawWays(graphics);
        drawWayOut(graphics);

        drawFocus(graphics);
        drawStay(graphics);
        if (pickedChunkX != null) {
            Rect cell = camera.cellOf(pickedChunkX, pickedChunkZ);
            if (cell != null) {
                graphics.outline(cell.x(), cell.y(), cell.width(), cell.height(), -609188);
                // A second, fainter halo is added once cells are at least 7 pixels.
                if (landCell >= 7) graphics.outline(cell.x() - 1, cell.y() - 1, cell.width() + 2, cell.height() + 2,
                        Ui.withAlpha(-609188, 0x88));
            }
        }

        // Intrusions are drawn before labelsTaken is cleared, so they claim no label space. The
        // markers after it each reserve their rects before drawLabels places names.
        ClientState.Intrusion pointedAt = drawIntrusions(graphics, mouseX, mouseY);
        labelsTaken.clear();
        Pins.Pin markedAt = drawPins(graphics, mouseX, mouseY);
        drawOutposts(graphics);
        drawSeeps(graphics);
        drawWonders(graphics);
        drawPlayerMarker(graphics);
        drawLabels(graphics);

        // The placement cursor, in the chosen mark colour.
        if (placing && onMap(mouseX, mouseY)) {
            // A stored colour of 0 stands for no choice, so the default ink is used.
            int ink = Settings.markColour() == 0 ? -856090 : Settings.markColour();
            // A contrasting edge under the diamond keeps it visible on any ground.
            diamond(graphics, mouseX, mouseY, 4, ColourPicker.dark(ink) ? Ui.withAlpha(-856090, 0xD0) : 0xC0000000);
            // Three diamonds in turn: the arm-4 edge, the arm-3 body and a 1-arm centre dot in an
            // ink readable on the body.
            diamond(graphics, mouseX, mouseY, 3, ink);
            diamond(graphics, mouseX, mouseY, 1, ColourPicker.readable(ink));
        }

        // The legend, notes, search and pill go on a layer above the map's markers.
        graphics.nextStratum();
        drawLandLegend(graphics);
        noteStrip = null;
        // The placing note outranks the slice note; only one foot note shows.
        if (placing) footNote(graphics, I18n.get("polis.ui.mark_click"), -856090);
        else if (MapTiles.sliced()) footNote(graphics, I18n.get("polis.ui.map_slice", MapTiles.sliceY()), -5856874);
        drawSearch(graphics);
        drawStayPill(graphics);
        // The rail's backing plate is painted after the map, so it sits over the ground.
        if (mapControls != null) Skin.plate(graphics, mapControls, Ui.withAlpha(-14737635, 216), Ui.withAlpha(-15987701, 216), -10593196);
        // The scissor ends before the frame is drawn on the border pixels it excluded.
        graphics.disableScissor();

        Skin.frame(graphics, landMap, -16448251);
        Skin.bevelSunk(graphics, landMap.inset(1), -12961483, -16053493);
        // A pin under the pointer takes the tooltip before an intrusion does.
        if (markedAt != null) {
            graphics.setTooltipForNextFrame(Component.literal(nameOf(markedAt)),
                    Component.translatable("polis.ui.mark_at", Integer.valueOf(markedAt.blockX()), Integer.valueOf(markedAt.blockZ())), mouseX, mouseY);
        } else if (pointedAt != null) graphics.setTooltipForNextFrame(
                Component.translatable(Plural.key("polis.ui.map_intruder", Integer.valueOf(pointedAt.marks())), pointedAt.who(), Integer.valueOf(pointedAt.marks())), mouseX, mouseY);

        // The block coordinates under the pointer.
        if (onMap(mouseX, mouseY)) drawPointerAt(graphics, (int) Math.floor(camera.blockAtX(mouseX)),
                (int) Math.floor(camera.blockAtZ(mouseY)));
    }

    /** Draws the pointer's block coordinates in the stage's bottom-right corner, clear of the map controls. */
    private void drawPointerAt(Gfx graphics, int x, int z) {
        // The readout sits 4 pixels in from the stage's right and 17 up from its bottom. If that
        // would meet the rail, it moves to the rail's left side.
        String read = x + ", " + z;
        int w = font().width(read) + 8;
        Rect stage = stage();
        int left = stage.right() - w - 4;
        int y = stage.bottom() - 9 - 8;
        if (mapControls != null && meets(mapControls, new Rect(left, y, w, 13))) {
            left = mapControls.x() - w - 4;
        }
        graphics.fill(left, y, left + w, y + 9 + 4, Ui.withAlpha(-16448251, 0xC0));
        graphics.text(font(), read, left + 4, y + 2, -5856874);
    }

    /** The facts about {@code title} and the hovered chunk, joined into one line; empty without a title. */
    private String standing(Title title) {
        // Facts come in a fixed order and are joined with " · "; openMenu splits on the same
        // separator and keeps the first three.
        if (title == null) return "";

        List<String> facts = new ArrayList<>();
        // Damage and hunt facts describe the hovered chunk, not necessarily the title's own chunk.
        String damaged = damageFact(hoveredChunkX, hoveredChunkZ);
        if (!damaged.isEmpty()) facts.add(damaged);
        String hunted = huntFact(hoveredChunkX, hoveredChunkZ);
        if (!hunted.isEmpty()) facts.add(hunted);
        if (!title.parcel().isEmpty()) facts.add(I18n.get("polis.ui.land_parcel", title.parcel()));
        if (ClientState.onCorridor(title))
            facts.add(I18n.get(ClientState.onOwnCorridor(title) ? "polis.ui.corridor_yours"
                    : "polis.ui.legend_corridor"));
        if (title.way()) facts.add(title.toll() > 0
                ? I18n.get("polis.ui.land_way", Integer.valueOf(title.toll()))
                : I18n.get("polis.ui.land_way_free"));
        // Being barred outranks a plain closed ground; only one of the two shows.
        if (ClientState.barredFrom(title)) facts.add(I18n.get("polis.ui.ground_shut_to_you"));
        else if (ClientState.closedGround(title)) facts.add(I18n.get("polis.ui.ground_shut"));
        if (title.forSale()) facts.add(I18n.get("polis.ui.land_price", Integer.valueOf(title.salePrice())));
        // A derelict plot shows when it can be seized instead of its debt; otherwise a positive
        // debt shows with the derelict threshold.
        if (title.derelict())
            facts.add(seizableText(title));
        else if (title.debt() > 0)
            facts.add(I18n.get("polis.ui.land_debt", Integer.valueOf(title.debt()), Integer.valueOf(LandService.derelictDebt(ClientState.priceIndex()))));
        if (title.pledged()) facts.add(I18n.get("polis.ui.land_staked", title.pledgedTo()));
        return String.join(" \u00b7 ", facts);
    }

    /** The corners of a dragged selection, in chunk numbers. */
    private static Integer selAnchorX;
    /**
     * selAnchor is fixed at the press and selEnd follows the drag. All four are null when there is
     * no selection.
     */
    private static Integer selAnchorZ;
    private static Integer selEndX;
    private static Integer selEndZ;

    /** Unsurveyed ground: a dark gradient under a sparse chunk grid. */
    private void drawUnsurveyed(Gfx graphics, Rect grid) {
        // Lines fall every step chunks, where step = ceil(8 / camera.cell()) and at least 1: a
        // cell of 2.5 gives a line every 4 chunks.
        graphics.gradient(grid.x(), grid.y(), grid.right(), grid.bottom(), -16316665, -15987701);
        int step = Math.max(1, Mth.ceil(8.0F / camera.cell()));
        int grid2 = Ui.withAlpha(-12961483, 80);
        // floorDiv aligns the first line to a multiple of step, so lines stay fixed to the world
        // as the view pans: first chunk −5 with step 4 starts at −8.
        int firstX = Math.floorDiv(camera.firstChunkX(), step) * step;
        for (int cx = firstX; cx <= camera.lastChunkX(); cx += step) {
            // Chunk × 16 is the chunk's west edge in blocks.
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
        // The box runs from chunk wx − radius to the far edge of wx + radius, 33 chunks across for
        // radius 16.
        int wx = ClientState.chunkX(), wz = ClientState.chunkZ();
        int left = (int) Math.round(camera.screenX((wx - radius) * 16.0));
        int right = (int) Math.round(camera.screenX((wx + radius + 1) * 16.0));
        int top = (int) Math.round(camera.screenY((wz - radius) * 16.0));
        int bottom = (int) Math.round(camera.screenY((wz + radius + 1) * 16.0));
        // Nothing is drawn when the box covers the whole grid.
        if (left <= grid.x() && right >= grid.right() && top <= grid.y() && bottom >= grid.bottom()) {
            return;
        }
        // Clipped extents for the sides; an edge is drawn only where it falls on the grid.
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
        // Brackets are a fifth of the box's width, between 3 and 8 pixels: a 100-pixel box gives
        // 8, a 20-pixel box gives 4.
        int len = Mth.clamp((right - left) / 5, 3, 8);
        // One elbow per corner, each pointing into the box.
        elbow(graphics, grid, left, top, 1, 1, len, k);
        elbow(graphics, grid, right - 1, top, -1, 1, len, k);
        elbow(graphics, grid, left, bottom - 1, 1, -1, len, k);
        elbow(graphics, grid, right - 1, bottom - 1, -1, -1, len, k);
    }

    /**
     * Draws a one-pixel arm of len along x in direction dx, and another along y in direction dy,
     * from the corner, both clipped to the grid. At x 100 with dx −1 and len 5, the horizontal arm
     * spans 95 to 101.
     */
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
        // The grid is side × side with row i at chunk z = origZ + i and column j at x = origX + j,
        // the same layout claimableAround fills.
        int side = radius * 2 + 1;
        int origX = ClientState.chunkX() - radius, origZ = ClientState.chunkZ() - radius;
        int wash = Ui.withAlpha(-10562642, 28);
        for (int i = 0; i < side; i++) {
            // Rows are coalesced into runs: one fill a run, not one per chunk.
            int runStart = -1;
            // j runs one past the last column, so a run touching the edge is closed by that extra
            // pass.
            for (int j = 0; j <= side; j++) {
                boolean a = j < side && free[i * side + j];
                if (a && runStart < 0) {
                    runStart = j;
                } else if (!a && runStart >= 0) {
                    // A run is one fill from its first cell's corner to its last cell's far
                    // corner; if either end is off the drawn grid, the whole run is skipped.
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
                // A dashed edge goes wherever the neighbour is outside the grid or not claimable,
                // outlining each free region.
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

    /**
     * Two pixels on and one off: a length of 7 gives segments at 0–2, 3–5 and 6–7.
     */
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

    /**
     * The claimable grid around the player, row by row, recomputed only when its
     * print changes; null when there is no city to claim for.
     */
    private boolean[] claimableAround(int radius) {
        // The print holds both revisions and the player's chunk, so moving one chunk recomputes
        // all 1089 cells of a radius-16 grid.
        ClaimablePrint print = new ClaimablePrint(ClientState.landRevision(), ClientState.revision(),
                ClientState.chunkX(), ClientState.chunkZ(), radius);
        // A matching print also returns a stored null, so a player without cities is not
        // recomputed every frame.
        if (print.equals(claimableAt)) {
            return claimableCells;
        }
        claimableAt = print;
        List<Group> cities = ClientState.boundable();
        if (cities.isEmpty()) {
            claimableCells = null;
            return null;
        }
        // The derelict threshold is read once for all the cells.
        int derelict = LandService.derelictDebt(ClientState.priceIndex());
        int side = radius * 2 + 1;
        boolean[] free = new boolean[side * side];
        for (int i = 0; i < side; i++) {
            for (int j = 0; j < side; j++) {
                // The flag at i × side + j is chunk (origin x + j, origin z + i).
                free[i * side + j] = claimable(ClientState.chunkX() - radius + j,
                        ClientState.chunkZ() - radius + i, cities, derelict);
            }
        }
        claimableCells = free;
        return free;
    }

    /** The dragged selection: chunks in the batch tinted one way, the rest another. */
    private void drawSelection(Gfx graphics, Set<String> free) {
        // Every chunk of the dragged rectangle is tinted. Those in the taker's batch get one
        // colour, the rest another, so the player sees what the claim would leave out.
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
                // Batch cells are "x:z" strings, the form measureSelection builds.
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
    /**
     * A float, so the age division in drawFocus is fractional: the pulse lasts 1.6 seconds.
     */
    private static final float FLASH_MILLIS = 1_600;
    /**
     * How long after showFocus the builds keep refitting the camera.
     */
    private static final long SETTLE_MILLIS = 1_500;
    /**
     * The focused cells last gathered, as packed chunks; read through focusCells.
     */
    private static Set<Long> lit = Set.of();
    /**
     * The client revision lit was gathered at; −1 forces a fresh gather.
     */
    private static long litAt = -1;

    /**
     * The overlay shown on the map, static so it survives rebuilds; the close mark on its pill
     * clears it.
     */
    private static SessionView.Overlay stay;

    /** The overlay's label pill and its close mark; null while not drawn. */
    private Rect stayClose;

    /** The focused cells: one chunk, or its whole parcel, reread whenever the client state moves. */
    private static Set<Long> focusCells() {
        // No focus gives an empty set.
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
        // Gathers every title here with the same owner and parcel name, splits them into parcels
        // and returns the one holding this chunk. Unnamed plots group under the empty name.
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
        // x fills the high 32 bits and z the low 32, masked so a negative z does not sign-extend:
        // (1, −1) packs to 0x1_FFFFFFFF. Unpacking as (int) (p >> 32) and (int) p gives 1 and −1
        // back.
        return (long) chunkX << 32 ^ chunkZ & 0xFFFFFFFFL;
    }

    private static Set<Long> gather(int chunkX, int chunkZ, boolean whole) {
        Set<Long> alone = Set.of(packed(chunkX, chunkZ));
        Title title = ClientState.titleAtChunk(chunkX, chunkZ);
        // Unless whole is set and the chunk has an owned title, the focus is just the chunk.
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
                // A LinkedHashSet keeps the parcel's chunk order.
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
        // Switches to the map face first. floorDiv maps negative blocks correctly: block −1 is
        // chunk −1, not 0.
        turnTo(false);
        focusX = Math.floorDiv(blockX, 16);
        focusZ = Math.floorDiv(blockZ, 16);
        focusWhole = whole;
        focusAt = Anim.now();
        // Forces focusCells to gather again for the new focus.
        litAt = -1;
        detailOpen = true;
        // The selection is cleared so the plate shows the focused plot rather than the batch.
        clearSelection();
        pickedChunkX = focusX;
        pickedChunkZ = focusZ;
        Title title = ClientState.titleAtChunk(focusX, focusZ);
        selectedTitleKey = title == null ? null : title.key();
        // The camera jumps at once. For the next SETTLE_MILLIS each rebuild also refits it around
        // the focus.
        camera.lookAt(focusX, focusZ);
        fitUntil = Anim.now() + SETTLE_MILLIS;
        // This rebuild runs build, which calls settleOnFocus inside the settle window.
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
        // Reverses packed to find the cells' bounding box in chunks.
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
        // Ends the settle window, so a pan, zoom or recentre is not undone by the next rebuild.
        fitUntil = -1;
    }

    /**
     * Show an overlay: one in another dimension is followed through its plot link,
     * one here is kept on the map and focused on its first chunk.
     */
    void showOverlay(SessionView.Overlay shown) {
        // An overlay with no chunks does nothing.
        if (shown.chunks().isEmpty()) {
            return;
        }
        long[] first = shown.chunks().get(0);
        // Uses the centre block of the first chunk: chunk 3 becomes block 56.
        int blockX = (int) first[0] * 16 + 8, blockZ = (int) first[1] * 16 + 8;
        // Only an overlay naming a different dimension is followed through a plot link.
        if (!shown.dimension().isEmpty() && !shown.dimension().equals(ClientState.dimension())) {
            screen.follow(Link.plot(blockX, blockZ, shown.dimension()));
            return;
        }
        // Kept as stay, so its path and pill keep drawing after the focus.
        stay = shown;
        turnTo(false);
        showFocus(blockX, blockZ, false);
    }

    /** Outline the overlay's chunks in order, joining each to the one before with an elbow. */
    private void drawStay(Gfx graphics) {
        // Drawn only while its dimension is the current one.
        if (stay == null || !stay.dimension().equals(ClientState.dimension())) {
            return;
        }
        Rect previous = null;
        int line = Ui.withAlpha(-609188, 208);
        for (long[] chunk : stay.chunks()) {
            // A chunk that is off the drawn grid breaks the chain, so no line is drawn to or from
            // it.
            Rect cell = camera.cellOf((int) chunk[0], (int) chunk[1]);
            if (cell == null) {
                previous = null;
                continue;
            }
            graphics.outline(cell.x(), cell.y(), cell.width(), cell.height(), -609188);
            if (previous != null) {
                // The elbow takes the current cell's column and the previous cell's row, so each
                // join runs horizontally, then vertically.
                Rect elbow = new Rect(cell.x(), previous.y(), cell.width(), previous.height());
                thread(graphics, previous, elbow, line);
                thread(graphics, elbow, cell, line);
            }
            previous = cell;
        }
    }

    /** The overlay's label pill, with a close mark, in the stage's top-left corner. */
    private void drawStayPill(Gfx graphics) {
        // Reset each frame, so clickOverlayPill only sees a pill that was actually drawn.
        stayPill = null;
        stayClose = null;
        if (stay == null || landMap == null) {
            return;
        }
        Rect viewport = stage();
        // below the search box when there is one
        int y = searchBox != null ? searchBox.bottom() + 3 : viewport.y() + 3;
        // Width is the label plus 12 of padding, an 11-pixel close mark and a 3-pixel gap, capped
        // at the stage width less 6. At 23 or less there is no room for text, so nothing is drawn.
        int w = Math.min(viewport.width() - 6, font().width(stay.label()) + 12 + 11 + 3);
        if (w <= 23) {
            return;
        }
        stayPill = new Rect(viewport.x() + 3, y, w, 15);
        Skin.plate(graphics, stayPill, Ui.withAlpha(-14737635, 232),
                Ui.withAlpha(-15987701, 232), -2063318);
        // The close mark is 11 pixels square, 3 in from the pill's right edge.
        stayClose = new Rect(stayPill.right() - 3 - 11, stayPill.y() + 2, 11, 11);
        Ui.fitted(graphics, font(), stay.label(), stayPill.x() + 6, stayPill.y() + 4,
                stayClose.x() - 3 - stayPill.x() - 6, -856090);
        boolean over = graphics.pointerIn(stayClose);
        Glyphs.draw(graphics, Glyphs.Mark.CLEAR, stayClose.centerX(), stayClose.y()
                + stayClose.height() / 2, over ? -2857905 : -5856874);
    }

    private boolean clickOverlayPill(int mouseX, int mouseY) {
        // Any click on the pill is swallowed; only the close mark removes the overlay.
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
        // age runs from 0 to 1 over FLASH_MILLIS; focusAt −1 counts as settled, age 1. beat is
        // cos(6π·age) mapped to 0..1 and damped by 1 − age: three pulses that fade. At age 0 the
        // wash alpha is 112 and the edge 255; at age 1 they are 48 and 204.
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
        // If no focused cell is on the drawn grid, a pin at the map edge points toward the focus
        // chunk.
        if (!onScreen) {
            drawEdgePin(graphics, focusX, focusZ, Ui.withAlpha(-856090, 204));
        }
    }

    /** Plots for sale framed, ways hatched, in their toll or free colour. */
    private void drawWays(Gfx graphics) {
        // Refreshes the ways and sales caches before drawing.
        waysInView();
        for (Title sale : sales) {
            Rect cell = camera.cellOf(sale.chunkX(), sale.chunkZ());
            // Cells of 2 pixels or less get no frame.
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
            // The hatch colour says whether the way charges a toll.
            hatch(graphics, cell, way.toll() > 0 ? Wash.WAY_TOLL.colour() : Wash.WAY.colour());
        }
    }

    /** What the ways in view depend on: the land, a snapped view area, and the shown layers. */
    private record WayPrint(long revision, int centreX, int centreZ, int half, boolean free, boolean tolled,
            boolean sale) {
    }

    /**
     * Cached plots for sale around the view, filled together with ways.
     */
    private List<Title> sales = List.of();
    /**
     * The print ways and sales were last gathered for.
     */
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
        // The three layer flags are part of the print, so toggling a layer forces a new gather.
        boolean free = shows(Wash.WAY.label());
        boolean tolled = shows(Wash.WAY_TOLL.label());
        boolean sale = shows(Wash.FOR_SALE.label());
        int centreX = camera.centreChunkX();
        int centreZ = camera.centreChunkZ();
        // half is the view's larger half-extent in chunks, plus 1.
        int half = Math.max(camera.lastChunkX() - centreX, camera.lastChunkZ() - centreZ) + 1;
        // The centre snaps to the middle of a step-wide band and half grows by one step. Centre 37
        // with half 20 gives step 10, centre 35 and half 30, and small pans keep the same print.
        int step = snapStep(half);
        centreX = snapped(centreX, step);
        centreZ = snapped(centreZ, step);
        half += step;
        WayPrint print = new WayPrint(ClientState.landRevision(), centreX, centreZ, half, free, tolled, sale);
        if (print.equals(waysAt)) {
            return ways;
        }
        waysAt = print;
        // With all three layers hidden, nothing is gathered.
        if (!free && !tolled && !sale) {
            ways = List.of();
            sales = List.of();
            return ways;
        }
        List<Title> found = new ArrayList<>();
        List<Title> offered = new ArrayList<>();
        for (Title title : ClientState.here()) {
            // Only titles within half + 1 of the snapped centre on both axes are kept.
            if (Math.abs(title.chunkX() - centreX) > half + 1 || Math.abs(title.chunkZ() - centreZ) > half + 1) {
                continue;
            }
            if (sale && title.forSale()) {
                offered.add(title);
            }
            // A way is kept only if its kind is shown: tolled ways need the toll layer, free ways
            // the free layer.
            if (!Ways.isWay(title) || (title.toll() > 0 ? !tolled : !free)) {
                continue;
            }
            found.add(title);
        }
        // Stored as immutable copies, reused until the print changes.
        ways = List.copyOf(found);
        sales = List.copyOf(offered);
        return ways;
    }

    /** Diagonal stripes across a cell, spaced and thickened with the zoom. */
    private void hatch(Gfx graphics, Rect cell, int colour) {
        // Stripe pitch is half a cell plus 1, at least 4, and thickness a fifth of a cell, at
        // least 1: a 20-pixel cell gives pitch 11 and thickness 4. The phase depends on x + y, so
        // stripes run diagonally and line up across neighbouring cells.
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
        // A sine clock of about 2.6 seconds per cycle swings the line's alpha between 176 and 255.
        double phase = (Math.sin(Anim.now() / 420.0) + 1.0) / 2.0;
        int line = Ui.withAlpha(-3376729, 176 + (int) (79.0 * phase));
        for (List<int[]> walk : paths) {
            int[] previous = null;
            for (int[] step : walk) {
                Rect cell = camera.cellOf(step[0], step[1]);
                // A step is joined only when it and the step before are both on the drawn grid.
                if (cell != null && previous != null) {
                    Rect before = camera.cellOf(previous[0], previous[1]);
                    if (before != null) {
                        thread(graphics, before, cell, line);
                    }
                }
                previous = step;
            }
            // The last step is the mouth: outlined, and outlined again inside once cells are at
            // least 8 pixels.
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

    /** Marks drawn this frame, with the screen point each was drawn at. */
    private final Map<Pins.Pin, int[]> pinsDrawn = new LinkedHashMap<>();

    /** A territory the map draws: its border rings, its colour, and where its name goes. */
    private record Territory(List<Contour.Ring> rings, int colour, String name,
            Integer nameChunkX, int nameChunkZ, int nameChunks) {
    }

    /**
     * Cached territories for the current view print; see territories().
     */
    private List<Territory> territories = List.of();

    private void drawCommons(Gfx g) {
        // Commons bounds are in blocks; adding 1 to the max includes the last block.
        if (!shows("polis.ui.legend_commons")) return;
        int color = Ui.withAlpha(0xFFF2EFE6, 208);
        for (Commons.Area a : ClientState.commonsHere()) {
            int x0 = (int) Math.round(camera.screenX(a.minX()));
            int x1 = (int) Math.round(camera.screenX(a.maxX() + 1.0));
            int z0 = (int) Math.round(camera.screenY(a.minZ()));
            int z1 = (int) Math.round(camera.screenY(a.maxZ() + 1.0));
            // Areas wholly outside the grid are skipped; the rest have their edges clipped to it.
            if (x1 < mapGrid.x() || x0 > mapGrid.right() || z1 < mapGrid.y() || z0 > mapGrid.bottom()) continue;
            dashed(g, Math.max(x0, mapGrid.x()), Math.min(x1, mapGrid.right()), z0, true, color);
            dashed(g, Math.max(x0, mapGrid.x()), Math.min(x1, mapGrid.right()), z1 - 1, true, color);
            dashed(g, Math.max(z0, mapGrid.y()), Math.min(z1, mapGrid.bottom()), x0, false, color);
            dashed(g, Math.max(z0, mapGrid.y()), Math.min(z1, mapGrid.bottom()), x1 - 1, false, color);
        }
    }

    /** A dashed line, four pixels on and three off, with dashes aligned to multiples of seven. */
    private static void dashed(Gfx g, int from, int to, int band, boolean horizontal, int color) {
        // The dash grid is aligned to multiples of 7, so dashes stay put as the line's ends move.
        // From 10, the first piece is a 1-pixel stub at 10–11, then 14–18.
        for (int i = from - Math.floorMod(from, 7); i < to; i += 7) {
            int a = Math.max(from, i);
            int b = Math.min(to, i + 7 - 3);
            if (b <= a) continue;
            if (horizontal) g.fill(a, band, b, band + 1, color);
            else g.fill(band, a, band + 1, b, color);
        }
    }

    /** Asks the log about strangers within the held box since two days ago; null when nothing is held. */
    private static LogRows.Question damageQuestion() {
        // Covers the held chunk box from the start of the day two days ago, in the current
        // dimension.
        int[] box = heldBox();
        if (box == null) return null;
        return new LogRows.Question("", ClientState.dimension(), LogText.startOf(LogText.today().minusDays(2)),
                0L, "", "stranger", "", true, false, LogRows.box(box[0], box[1], box[2], box[3]), 0);
    }

    /** The chunk box {minX, minZ, maxX, maxZ} over titles held here by you or your groups, or null. */
    private static int[] heldBox() {
        // No player id gives null. Ownership here counts groups the player is a member of, not
        // only groups they can bind for.
        UUID self = ClientState.selfId();
        if (self == null) return null;
        Set<UUID> mine = new HashSet<>();
        mine.add(self);
        for (Group group : ClientState.groups()) if (group.isMember(self)) mine.add(group.id());
        int[] box = null;
        for (Title t : ClientState.here()) {
            if (!mine.contains(t.owner())) continue;
            if (box == null) box = new int[]{t.chunkX(), t.chunkZ(), t.chunkX(), t.chunkZ()};
            else {
                box[0] = Math.min(box[0], t.chunkX());
                box[1] = Math.min(box[1], t.chunkZ());
                box[2] = Math.max(box[2], t.chunkX());
                box[3] = Math.max(box[3], t.chunkZ());
            }
        }
        return box;
    }

    /**
     * The last parsed heat, kept until a new answer arrives.
     */
    private Map<Long, LogRows.Heat> damage = Map.of();
    /**
     * When the current question was last sent, in wall-clock milliseconds.
     */
    private long damageAskedAt;
    /**
     * The encoded question last sent, compared to decide whether to ask again.
     */
    private String damageAsked = "";
    /**
     * The answer object damage was parsed from. A reference check skips parsing the same answer
     * twice.
     */
    private PolisPayloads.LogSessions damageFrom;
    private static final int OUTPOST_POLE = 7;
    private static final int OUTPOST_FLAG = 5;

    /**
     * Heat by packed chunk. The server is asked again when the question changes or when ten seconds pass
     * without an answer; until then the last heat is kept.
     */
    private Map<Long, LogRows.Heat> damageByChunk() {
        // Holding nothing clears the heat and the last answer.
        LogRows.Question q = damageQuestion();
        if (q == null) {
            damage = Map.of();
            damageFrom = null;
            return damage;
        }
        String expr = q.encode();
        // Answers are looked up by the exact encoded question string.
        PolisPayloads.LogSessions got = ClientState.logAnswer(expr);
        if (got == null) {
            long now = System.currentTimeMillis();
            // Sends again when the question text changed or more than 10 000 ms have passed;
            // meanwhile the old heat is shown.
            if (!expr.equals(damageAsked) || now - damageAskedAt > 10_000) {
                damageAsked = expr;
                damageAskedAt = now;
                screen.sendSimple("log_sessions", expr);
            }
            return damage;
        }
        // The same answer object as last time means damage is already parsed.
        if (got == damageFrom) return damage;
        damageFrom = got;
        Map<Long, LogRows.Heat> byCell = new LinkedHashMap<>();
        for (String row : got.heat()) {
            LogRows.Heat h = LogRows.heat(row);
            // Unreadable rows give null and are skipped; a later row for the same chunk replaces
            // an earlier one.
            if (h != null) byCell.put(packed(h.chunkX(), h.chunkZ()), h);
        }
        damage = byCell;
        return damage;
    }

    private void drawDamage(Gfx g) {
        if (!shows("polis.ui.legend_damage")) return;
        for (LogRows.Heat h : damageByChunk().values()) {
            Rect cell = camera.cellOf(h.chunkX(), h.chunkZ());
            if (cell == null) continue;
            // Alpha rises from 44 by count × 116 / 40, up to 160 at 40 and above: a count of 10
            // gives 73.
            int alpha = 44 + Math.min(116, h.count() * 116 / 40);
            Ui.surface(g, cell, Ui.withAlpha(Palette.of(h.severity()), alpha));
        }
    }

    /** The heat fact for a chunk, or empty when it has none. */
    private String damageFact(int chunkX, int chunkZ) {
        if (!shows("polis.ui.legend_damage")) return "";
        LogRows.Heat h = damageByChunk().get(packed(chunkX, chunkZ));
        if (h == null || h.count() <= 0) return "";
        return I18n.get("polis.ui.damage_heat", 3, h.count());
    }

    /** A thick bar between two cells, centre to centre. */
    private void thread(Gfx g, Rect a, Rect b, int color) {
        // Width is a fifth of a cell, at least 1. The fill is the axis-aligned box between the two
        // centres, padded by the width: centres (10, 10) and (30, 10) with width 4 fill x 8–32 and
        // y 8–12.
        int w = Math.max(1, landCell / 5);
        int ax = a.centerX(), ay = a.y() + a.height() / 2;
        int bx = b.centerX(), by = b.y() + b.height() / 2;
        g.fill(Math.min(ax, bx) - w / 2, Math.min(ay, by) - w / 2,
                Math.max(ax, bx) + w - w / 2, Math.max(ay, by) + w - w / 2, color);
    }

    /** Draws every live intrusion, pulsing, and returns the one under the cursor. */
    private ClientState.Intrusion drawIntrusions(Gfx g, int mouseX, int mouseY) {
        List<ClientState.Intrusion> watched = ClientState.liveIntrusions();
        if (watched.isEmpty()) return null;
        // A sine clock of about 2 seconds per cycle swings the alpha between 80 and 239.
        double pulse = (Math.sin(Anim.now() / 320.0) + 1.0) / 2.0;
        int alpha = 80 + (int) (159 * pulse);
        int color = Ui.withAlpha(0xFFD4644F, alpha);
        ClientState.Intrusion hit = null;
        for (ClientState.Intrusion watcher : watched) {
            // floorDiv places negative block coordinates in the right chunk.
            int chunkX = Math.floorDiv(watcher.blockX(), 16);
            int chunkZ = Math.floorDiv(watcher.blockZ(), 16);
            Rect cell = camera.cellOf(chunkX, chunkZ);
            if (cell == null) {
                // An intrusion that is off the grid gets an edge pin and cannot be hovered.
                drawEdgePin(g, chunkX, chunkZ, color);
                continue;
            }
            Ui.surface(g, cell, Ui.withAlpha(0xFFD4644F, alpha / 3));
            g.outline(cell.x(), cell.y(), cell.width(), cell.height(), color);
            // The inner ring's alpha is the inverse of the outer one's, so the two rings
            // alternate.
            if (landCell >= 8) g.outline(cell.x() + 2, cell.y() + 2, cell.width() - 4, cell.height() - 4,
                    Ui.withAlpha(0xFFD4644F, 255 - alpha));
            // When cells overlap, the last intrusion drawn wins the hover.
            if (cell.contains(mouseX, mouseY)) hit = watcher;
        }
        return hit;
    }

    /** Draws the marks here as pins, returning the one under the cursor. */
    private Pins.Pin drawPins(Gfx g, int mouseX, int mouseY) {
        // Cleared even when the layer is hidden, so openMenu cannot find pins that are not drawn.
        pinsDrawn.clear();
        if (!shows("polis.ui.legend_marks")) return null;
        Pins.Pin hit = null;
        for (Pins.Pin pin : Pins.here()) {
            // A pin points at its block's centre; one whose point is off the grid is skipped.
            int x = (int) Math.round(camera.screenX(pin.blockX() + 0.5));
            int z = (int) Math.round(camera.screenY(pin.blockZ() + 0.5));
            if (!mapGrid.contains(x, z)) continue;
            int color = markColour(pin);
            // The 7-pixel head spans x − 3 to x + 4 and ends PIN_POINT pixels above the point at
            // (x, z).
            int left = x - PIN_HALF;
            int top = z - PIN_POINT - PIN_SIDE;
            int right = left + PIN_SIDE;
            int bottom = top + PIN_SIDE;
            int dark = ColourPicker.dark(color) ? Ui.withAlpha(0xFFF2EFE6, 208) : 0xE0000000;
            // A rim in the contrasting ink, then the head and point in the mark's colour on top of it.
            g.fill(left, top - 1, right, bottom + 1, dark);
            g.fill(left - 1, top, right + 1, bottom, dark);
            // The rim's point starts one pixel wider each side and narrows down to the tip row.
            for (int i = 0; i <= PIN_POINT; i++) {
                int half = PIN_POINT - i + 1;
                g.fill(x - half, bottom + i, x + half + 1, bottom + i + 1, dark);
            }
            // Two overlapping fills make a head with clipped corners.
            g.fill(left + 1, top, right - 1, bottom, color);
            g.fill(left, top + 1, right, bottom - 1, color);
            for (int i = 0; i < PIN_POINT; i++) {
                int half = PIN_POINT - i - 1;
                g.fill(x - half, bottom + i, x + half + 1, bottom + i + 1, color);
            }
            g.fill(left + 1, top, right - 1, top + 1, Ui.withAlpha(0xFFFFFFFF, 112));
            // Reserves the pin's whole shape, so no label is drawn over it.
            labelsTaken.add(new Rect(left - 1, top - 1, PIN_SIDE + 2, PIN_SIDE + PIN_POINT + 2));
            pinsDrawn.put(pin, new int[]{x, z});
            // The hover box spans the head's width and runs from one pixel above the head down to
            // the point.
            if (mouseX >= left - 1 && mouseX <= right && mouseY >= top - 1 && mouseY <= z) hit = pin;
        }
        return hit;
    }

    /** Flags this dimension's outposts on the map. */
    private void drawOutposts(Gfx g) {
        // Cleared first, so a hidden layer leaves nothing for drawLabels or openMenu.
        outpostsDrawn.clear();
        if (!shows("polis.ui.legend_outposts")) return;
        String here = ClientState.dimension();
        for (Outpost o : ClientState.outposts()) {
            if (!o.dimension().equals(here)) continue;
            int x = (int) Math.round(camera.screenX(o.x() + 0.5));
            int z = (int) Math.round(camera.screenY(o.z() + 0.5));
            if (!mapGrid.contains(x, z)) continue;
            int pole = OUTPOST_POLE;
            int top = z - pole;
            // The rim's colour depends on open(), the flag's body on state().
            int outline = o.open() ? Ui.withAlpha(0xFFF2EFE6, 224) : Ui.withAlpha(0xFF050505, 224);
            int body = o.state() == 0 ? 0xFF7CC7EF : 0xFFA6A196;
            // The pole over its rim, then the triangular flag: its rim first, its body inside.
            g.fill(x - 1, top - 1, x + 2, z + 2, outline);
            g.fill(x, top, x + 1, z + 1, 0xFFF2EFE6);
            for (int i = 0; i < OUTPOST_FLAG; i++) {
                // The rim rows use widths 5 − |i − 2| × 2, that is 1, 3, 5, 3, 1, a flag pointing
                // east from the pole. The first row also reaches one pixel higher.
                int half = OUTPOST_FLAG - Math.abs(i - OUTPOST_FLAG / 2) * 2;
                int row = top + i;
                int extra = i == 0 ? 1 : 0;
                g.fill(x + 1, row - extra, x + 2 + half, row + 1, outline);
            }
            for (int i = 0; i < OUTPOST_FLAG; i++) {
                // The body is one pixel narrower, so its widths are 0, 2, 4, 2, 0 and the top and
                // bottom rows stay pure rim.
                int half = OUTPOST_FLAG - Math.abs(i - OUTPOST_FLAG / 2) * 2 - 1;
                if (half <= 0) continue;
                int row = top + i;
                g.fill(x + 1, row, x + 1 + half, row + 1, body);
            }
            // The foot pixel's colour comes from the runway.
            g.fill(x, z, x + 1, z + 1, outpostFoot(o.runway()));
            // Reserves the flag and pole against labels.
            labelsTaken.add(new Rect(x - 1, top - 1, OUTPOST_FLAG + 3, pole + 3));
            outpostsDrawn.put(o, new int[]{x, z});
        }
    }

    /** A red foot for an outpost whose runway is critical, else the pole's colour. */
    private static int outpostFoot(int runway) {
        return runway == 1 ? 0xFFD4644F : 0xFFF2EFE6;
    }

    /** Outposts drawn this frame, with their screen points. */
    private final Map<Outpost, int[]> outpostsDrawn = new LinkedHashMap<>();

    /** One day in milliseconds. */
    private static final long DAY_MILLIS = 86_400_000L;

    /** An outpost's state, runway, privacy and age, in words. */
    static String outpostWords(Outpost o) {
        // The runway phrase is added only for state 0. A private outpost gets its prefix inserted
        // at the front. Age is in whole days, floored: 36 hours reads as one day.
        String state = I18n.get(o.state() == 0
                ? "polis.ui.outpost_served" : "polis.ui.outpost_cold");
        String runway = switch (o.runway()) {
            case 1 -> I18n.get("polis.ui.outpost_runway_critical");
            case 2 -> I18n.get("polis.ui.outpost_runway_hours");
            case 3 -> I18n.get("polis.ui.outpost_runway_days");
            default -> null;
        };
        StringBuilder b = new StringBuilder(state);
        if (runway != null && o.state() == 0) b.append(" \u00b7 ").append(runway);
        if (!o.open()) b.insert(0, I18n.get("polis.ui.outpost_private") + " \u00b7 ");
        if (o.asOf() > 0) {
            // Floored at zero so a time stamped ahead of the client clock reads as today.
            long days = Math.max(0, (ClientState.now() - o.asOf()) / DAY_MILLIS);
            b.append(" \u00b7 ").append(days == 0 ? I18n.get("polis.ui.outpost_as_of_today")
                    : Plural.get("polis.ui.outpost_as_of_days", days));
        }
        return b.toString();
    }

    /** This dimension's seeps; one with a known point gets a diamond there, else it sits at its cell's centre. */
    private void drawSeeps(Gfx g) {
        // Cleared first, so a hidden layer leaves nothing for drawLabels.
        seepsDrawn.clear();
        if (!shows("polis.ui.legend_seeps")) return;
        String here = ClientState.dimension();
        for (ClientState.SeepMark marked : ClientState.seeps()) {
            if (!marked.dimension().equals(here)) continue;
            int[] blocks = ClientState.pointOf(marked);
            // A known point is used at its block centre; otherwise the seep sits at its cell's
            // centre.
            double wornX = blocks == null ? marked.cell().centreX() : blocks[0] + 0.5;
            double wornZ = blocks == null ? marked.cell().centreZ() : blocks[1] + 0.5;
            int x = (int) Math.round(camera.screenX(wornX));
            int z = (int) Math.round(camera.screenY(wornZ));
            if (!mapGrid.contains(x, z)) continue;
            // Only seeps with a known point get a diamond and reserve label space, but every one
            // on the grid gets a name entry.
            if (blocks != null) {
                diamond(g, x, z, 4, Ui.withAlpha(0xFFF2EFE6, 224));
                diamond(g, x, z, 3, 0xFF050505);
                g.fill(x, z, x + 1, z + 1, 0xFFF6B45C);
                labelsTaken.add(new Rect(x - PIN_HALF - 1, z - PIN_HALF - 1, 2 * PIN_HALF + 3, 2 * PIN_HALF + 3));
            }
            seepsDrawn.put(marked, new int[]{x, z});
        }
    }

    /** The wonders here, each a cross with a small diamond at its heart. */
    private void drawWonders(Gfx g) {
        // A cross with a one-pixel dark rim and 4-pixel arms, then a small diamond at its centre;
        // the rect it covers is reserved against labels.
        wondersDrawn.clear();
        if (!shows("polis.ui.legend_wonders")) return;
        for (Wonders.Wonder wonder : ClientState.wondersHere()) {
            int x = (int) Math.round(camera.screenX(wonder.x() + 0.5));
            int z = (int) Math.round(camera.screenY(wonder.z() + 0.5));
            if (!mapGrid.contains(x, z)) continue;
            int r = 4;
            g.fill(x - r - 1, z - 1, x + r + 2, z + 2, 0xFF050505);
            g.fill(x - 1, z - r - 1, x + 2, z + r + 2, 0xFF050505);
            g.fill(x - r, z, x + r + 1, z + 1, 0xFFF6B45C);
            g.fill(x, z - r, x + 1, z + r + 1, 0xFFF6B45C);
            diamond(g, x, z, 1, 0xFFF6B45C);
            labelsTaken.add(new Rect(x - r - 1, z - r - 1, 2 * r + 3, 2 * r + 3));
            wondersDrawn.put(wonder, new int[]{x, z});
        }
    }

    /** Wonders drawn this frame, with their screen points. */
    private final Map<Wonders.Wonder, int[]> wondersDrawn = new LinkedHashMap<>();

    private static final int SEEP_REACH = 3;

    /** Archived cells in a faint clay, then this dimension's live seep cells, as hexagons. */
    private void drawSeepCells(Gfx g) {
        // Archived cells are drawn first, under the live ones, and each layer is hidden on its
        // own.
        String here = ClientState.dimension();
        if (shows("polis.ui.legend_archive")) {
            for (ClientState.ArchiveCell passing : ClientState.archive()) {
                if (!passing.dimension().equals(here)) continue;
                seepCell(g, passing.cell(), Ui.withAlpha(0xFFA6A196, 12),
                        Ui.withAlpha(0xFFA6A196, 112));
            }
        }
        if (!shows("polis.ui.legend_seeps")) return;
        for (ClientState.SeepMark marked : ClientState.seeps()) {
            if (!marked.dimension().equals(here)) continue;
            seepCell(g, marked.cell(), Ui.withAlpha(0xFFF2EFE6, 16),
                    Ui.withAlpha(0xFFF2EFE6, 144));
        }
    }

    /** One cell as a hexagon, skipped when it is too small on screen to see. */
    private void seepCell(Gfx g, Hex weather, int fill, int border) {
        // The radius in pixels is the screen distance of one cell size from the centre; below 2
        // pixels nothing is drawn.
        double mx = camera.screenX(weather.centreX());
        double mz = camera.screenY(weather.centreZ());
        double radius = camera.screenX(weather.centreX() + weather.size()) - mx;
        if (radius < 2) return;
        hexagon(g, mx, mz, radius, fill, border);
    }

    /** Seeps drawn this frame, with their screen points. */
    private final Map<ClientState.SeepMark, int[]> seepsDrawn = new LinkedHashMap<>();

    /** The side of a mark pin's head, in pixels. */
    private static final int PIN_SIDE = 7;

    /** About half of the pin head's side. */
    private static final int PIN_HALF = 3;

    /** How far the pin's point reaches below its head. */
    private static final int PIN_POINT = 3;

    /** A mark's colour; a death is always red. */
    static int markColour(Pins.Pin pin) {
        if (pin.death()) return 0xFFD4644F;
        return pin.coloured() ? pin.colour() : 0xFFF2EFE6;
    }

    /** A mark's name under its pin, in an ink readable on its colour. */
    private void markName(Gfx g, Pins.Pin pin, int x, int z, int colour) {
        placeName(g, nameOf(pin), x, z + PIN_SIDE / 2, ColourPicker.readable(colour));
    }

    /** A label centred on x over a dark backing, drawn only where no other label already sits. */
    private void placeName(Gfx g, String name, int x, int y, int colour) {
        name = Ui.clip(font(), name, mapLabelRoom());
        if (name.isEmpty()) return;
        int w = font().width(name);
        int l = x - w / 2;
        Rect label = new Rect(l - 2, y - 1, w + 4, 10);
        if (!takeLabel(label)) return;
        g.fill(l - 2, y - 1, l + w + 2, y + 9, Ui.withAlpha(0xFF050505, 176));
        g.text(font(), name, l, y, colour);
    }

    /** The widest a map label may be before it is clipped. */
    private int mapLabelRoom() {
        return stage().width() / 5;
    }

    private static String nameOf(Pins.Pin pin) {
        return pin.death() ? I18n.get("polis.ui.mark_death") : pin.name();
    }

    /** Others' hunt cells in this dimension, then your own on top. */
    private void drawHunt(Gfx g) {
        // Each row is split on ';'. It needs at least 8 fields, a readable hex from field 4 and
        // the current dimension in field 3. The player's own rows are skipped here and drawn from
        // huntCell on top, at age 0 and not flagged.
        if (!shows("polis.ui.legend_hunt")) return;
        for (String row : ClientState.quarry()) {
            String[] c = row.split(";");
            Hex cell = Hex.read(c, 4);
            if (c.length < 8 || cell == null || !c[3].equals(ClientState.dimension())) continue;
            if (HuntCells.ownQuarry(c, ClientState.selfId())) continue;
            // Field 7 is the age in rollings; an optional field 8 equal to "1" flags the cell.
            drawHuntCell(g, cell, parseInt(c[7]), c.length > 8 && "1".equals(c[8]));
        }
        Hex own = ClientState.huntCell();
        if (own != null) drawHuntCell(g, own, 0, false);
    }

    /** One hunt cell, its edge and wash fading with age; white instead of red when flagged. */
    private void drawHuntCell(Gfx g, Hex cell, int rollings, boolean disputed) {
        double mx = camera.screenX(cell.centreX());
        double mz = camera.screenY(cell.centreZ());
        double r = camera.screenX(cell.centreX() + cell.size()) - mx;
        if (r < 2) return;
        // fill falls from 1 at 0 rollings to 0 at 60 or more; 30 gives 0.5. The edge alpha then
        // runs 85 to 204 and the wash 18 to 48.
        float fill = 1f - Math.min(1f, Math.max(0, rollings) / 60.0F);
        int colour = disputed ? 0xFFFFFFFF : 0xFFD4644F;
        int line = Ui.withAlpha(colour, 85 + (int) (119 * fill));
        int tint = Ui.withAlpha(colour, 18 + (int) (30 * fill));
        hexagon(g, mx, mz, r, tint, line);
    }

    /**
     * A hexagon filled a row at a time and edged at both ends of each row, clipped to the map grid.
     */
    private void hexagon(Gfx g, double cx, double cz, double r, int fill, int border) {
        // Rows within r/2 of the centre get the full half-span r·√3/2. Beyond that the half-span
        // shrinks linearly to 0 at r, giving a hexagon with points at top and bottom: with r 10,
        // dy 7.5 gives 4.33.
        int top = Math.max(mapGrid.y(), (int) Math.floor(cz - r));
        int bottom = Math.min(mapGrid.bottom(), (int) Math.ceil(cz + r));
        for (int y = top; y < bottom; y++) {
            double dy = Math.abs(y + 0.5 - cz);
            if (dy > r) continue;
            double span = dy <= r / 2 ? r * Math.sqrt(3) / 2
                    : r * Math.sqrt(3) * (r - dy) / r;
            int a = (int) Math.round(cx - span);
            int b = (int) Math.round(cx + span);
            int l = Math.max(mapGrid.x(), a);
            int rt = Math.min(mapGrid.right(), b);
            if (rt <= l) continue;
            g.fill(l, y, rt, y + 1, fill);
            // A border pixel is drawn only where the row's true end lies inside the grid, so
            // clipped sides get no false edge.
            if (a >= mapGrid.x()) g.fill(a, y, Math.min(rt, a + 1), y + 1, border);
            if (b <= mapGrid.right()) g.fill(Math.max(l, b - 1), y, b, y + 1, border);
        }
    }

    /** What the hunt says of a chunk, your own cell first, or empty. */
    private String huntFact(int chunkX, int chunkZ) {
        if (!shows("polis.ui.legend_hunt")) return "";
        Hex own = ClientState.huntCell();
        // The chunk's centre block, chunk × 16 + 8, is placed in a hex of the cell's size; a match
        // with the own cell means the chunk lies in it.
        if (own != null && Hex.of(chunkX * 16 + 8, chunkZ * 16 + 8, own.size()).equals(own)) {
            return I18n.get("polis.ui.hunt_own_fact", own.across());
        }
        for (String row : ClientState.quarry()) {
            String[] c = row.split(";");
            Hex cell = Hex.read(c, 4);
            if (c.length < 8 || cell == null || !c[3].equals(ClientState.dimension())) continue;
            if (HuntCells.ownQuarry(c, ClientState.selfId())) continue;
            if (Hex.of(chunkX * 16 + 8, chunkZ * 16 + 8, cell.size()).equals(cell)) {
                // The first other player's cell that holds the chunk answers, using the same row
                // checks as drawHunt.
                return I18n.get("polis.ui.hunt_fact", c[1], parseInt(c[7]), cell.across());
            }
        }
        return "";
    }

    private static int parseInt(String s) {
        // Bad or missing numbers read as 0.
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A filled diamond with the given arm. */
    private void diamond(Gfx g, int x, int z, int r, int color) {
        // Row widths are 2 × (r − |row|) + 1: arm 3 gives 1, 3, 5, 7, 5, 3, 1.
        for (int row = -r; row <= r; row++) {
            int half = r - Math.abs(row);
            g.fill(x - half, z + row, x + half + 1, z + row + 1, color);
        }
    }

    /** A small pin clamped to the map's edge, for an intrusion whose chunk is off the map. */
    private void drawEdgePin(Gfx g, int chunkX, int chunkZ, int color) {
        // The chunk's centre is projected, then clamped to at least 3 pixels inside the frame, and
        // drawn as a 6-pixel black square around a 4-pixel coloured one.
        int x = (int) Math.round(camera.screenX(chunkX * 16.0 + 8.0));
        int z = (int) Math.round(camera.screenY(chunkZ * 16.0 + 8.0));
        x = Mth.clamp(x, landMap.x() + 3, landMap.right() - 4);
        z = Mth.clamp(z, landMap.y() + 3, landMap.bottom() - 4);
        g.fill(x - 3, z - 3, x + 3, z + 3, 0xFF000000);
        g.fill(x - 2, z - 2, x + 2, z + 2, color);
    }

    /** Draws the border rings of every territory. */
    private void drawTerritories(Gfx g) {
        // Rings come from the cached territories; holes and outer rings are stroked alike.
        for (Territory t : territories()) {
            for (Contour.Ring ring : t.rings()) drawRing(g, ring, t.colour());
        }
    }

    /**
     * takeLabel is first come, first served, so this order sets priority: pin names, outposts,
     * seeps, wonders, then territory names. Pins, outposts and seeps need 8-pixel cells, wonders
     * only 4.
     */
    private void drawLabels(Gfx graphics) {
        for (Pins.Pin pin : pinsDrawn.keySet()) {
            int[] at = pinsDrawn.get(pin);
            if (landCell >= 8)
                markName(graphics, pin, at[0], at[1], markColour(pin));
        }
        for (Map.Entry<Outpost, int[]> drawn : outpostsDrawn.entrySet()) {
            if (landCell >= 8) {
                int[] at = drawn.getValue();
                placeName(graphics, ClientState.outpostLabel(drawn.getKey()), at[0], at[1] + 3,
                    drawn.getKey().state() == 0 ? -8599569 : -5856874);
            }
        }
        for (Map.Entry<ClientState.SeepMark, int[]> drawn : seepsDrawn.entrySet()) {
            if (landCell >= 8) {
                int[] at = drawn.getValue();
                placeName(graphics, I18n.get("polis.ui.seep_name", new Object[]{drawn.getKey().shown()}),
                    at[0], at[1] + 3 + 3, -856090);
            }
        }
        for (Map.Entry<Wonders.Wonder, int[]> drawn : wondersDrawn.entrySet()) {
            if (landCell >= 4) {
                int[] at = drawn.getValue();
                placeName(graphics, I18n.get(drawn.getKey().key()), at[0], at[1] + 4 + 3, -609188);
            }
        }
        List<Territory> named = new ArrayList<>(territories());
        // Territories with the longest name run go first, so big holdings win the space.
        named.sort((a, b) -> Integer.compare(b.nameChunks(), a.nameChunks()));
        for (Territory drawn : named)
            drawName(graphics, drawn);
    }

    private boolean takeLabel(Rect wanted) {
        // A label must lie 2 pixels inside the stage, clear of the legend, search, results and
        // rail, and clear of everything already taken. Only then is it recorded.
        Rect room = stage().inset(2);
        if (wanted.x() < room.x() || wanted.y() < room.y()
            || wanted.right() > room.right() || wanted.bottom() > room.bottom()) return false;
        for (Rect furniture : new Rect[]{legendPlate, searchBox, foundPlate, mapControls})
            if (meets(furniture, wanted)) return false;
        for (Rect taken : labelsTaken)
            if (meets(taken, wanted)) return false;
        labelsTaken.add(wanted);
        return true;
    }

    private static boolean meets(Rect a, Rect b) {
        // Strict overlap: rects that only touch do not meet, and a null first rect never meets.
        return a != null
            && a.x() < b.right() && b.x() < a.right()
            && a.y() < b.bottom() && b.y() < a.bottom();
    }

    private List<Territory> territories() {
        int centreX = camera.centreChunkX();
        int centreZ = camera.centreChunkZ();
        // Uses the same snapping as waysInView.
        int half = Math.max(camera.lastChunkX() - centreX, camera.lastChunkZ() - centreZ) + 1;
        int step = snapStep(half);
        centreX = snapped(centreX, step);
        centreZ = snapped(centreZ, step);
        half += step;
        // The print also holds the cell size and a copy of the hidden layers, so a zoom or a layer
        // change traces the rings again.
        ViewPrint print = new ViewPrint(ClientState.landRevision(), centreX, centreZ, half,
            camera.cellPx(), new HashSet<>(hidden()));
        if (print.equals(territoriesAt)) return territories;
        territoriesAt = print;

        Map<String, Set<Long>> byHolder = new LinkedHashMap<>();
        Map<String, Title> sample = new LinkedHashMap<>();
        for (Title title : ClientState.here()) {
            if (Math.abs(title.chunkX() - centreX) > half + 1
                || Math.abs(title.chunkZ() - centreZ) > half + 1) continue;
            // The h or c prefix keeps one owner's homestead and city land as separate territories.
            String holder = (title.homestead() ? "h" : "c") + title.owner();
            byHolder.computeIfAbsent(holder, ignored -> new HashSet<>())
                .add(Contour.key(title.chunkX(), title.chunkZ()));
            // The first title seen for each holder decides its colour and name.
            sample.putIfAbsent(holder, title);
        }
        List<Territory> found = new ArrayList<>();
        int derelict = LandService.derelictDebt(ClientState.priceIndex());
        for (Map.Entry<String, Set<Long>> entry : byHolder.entrySet()) {
            Title title = sample.get(entry.getKey());
            List<Contour.Ring> rings = Contour.trace(entry.getValue());
            // A hidden wash layer leaves a faint grey ring and no name.
            boolean lit = shows(Wash.of(title).label());
            int[] spot = nameSpot(rings, entry.getValue());
            found.add(new Territory(rings,
                Ui.withAlpha(lit ? outlineColour(title, derelict) : -8685457,
                    lit ? 238 : 102),
                lit ? title.ownerName() : "",
                spot == null ? null : spot[0],
                spot == null ? 0 : spot[1],
                spot == null ? 0 : spot[2]));
        }
        territories = List.copyOf(found);
        return territories;
    }

    /**
     * What a territory list depends on; see territories().
     */
    private record ViewPrint(long revision, int centreX, int centreZ, int half,
                             int cellPx, Set<String> hidden) {
    }

    /**
     * Half the view's span, at least 4: a half of 20 gives 10.
     */
    private static int snapStep(int half) {
        return Math.max(4, half / 2);
    }

    /**
     * Snaps to the middle of the band holding chunk: snapped(37, 10) is 35 and snapped(−3, 10) is
     * −5.
     */
    private static int snapped(int chunk, int step) {
        return Math.floorDiv(chunk, step) * step + step / 2;
    }

    /**
     * The print territories was last built for.
     */
    private ViewPrint territoriesAt;

    private static final int LAND_ACTIONS_H = 24;

    /**
     * The print selection was last measured for.
     */
    private SelectionPrint selectionAt;

    /**
     * Pixels the plot page is scrolled, clamped in drawPlotPage and scroll.
     */
    private int plotScroll;

    /**
     * Content height of the plot page measured in the last frame, so a page knows one frame late
     * whether it scrolls.
     */
    private int plotHeight;

    /**
     * Each edge is a fill padded by 1 around its ends, so a straight segment becomes a 2-pixel
     * band. The modulo joins the last point back to the first.
     */
    private void drawRing(Gfx graphics, Contour.Ring ring, int colour) {
        List<int[]> points = ring.points();
        for (int i = 0; i < points.size(); i++) {
            int[] from = points.get(i);
            int[] to = points.get((i + 1) % points.size());
            int x1 = mapX(from[0]);
            int y1 = mapY(from[1]);
            int x2 = mapX(to[0]);
            int y2 = mapY(to[1]);
            graphics.fill(Math.min(x1, x2) - 1, Math.min(y1, y2) - 1,
                Math.max(x1, x2) + 1, Math.max(y1, y2) + 1, colour);
        }
    }

    /**
     * Finds the longest row of held chunks for the name. The bounding box comes from outer rings
     * in block coordinates and is shifted to chunks; the max edge is exclusive, hence the −1.
     * Returns {fromX, z, length}, or null.
     */
    private static int[] nameSpot(List<Contour.Ring> rings, Set<Long> chunks) {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (Contour.Ring ring : rings) {
            if (ring.hole()) continue;
            for (int[] point : ring.points()) {
                minX = Math.min(minX, point[0]);
                maxX = Math.max(maxX, point[0]);
                minZ = Math.min(minZ, point[1]);
                maxZ = Math.max(maxZ, point[1]);
            }
        }
        if (minX > maxX) return null;

        int fromX = minX >> 4;
        int toX = (maxX >> 4) - 1;
        int fromZ = minZ >> 4;
        int toZ = (maxZ >> 4) - 1;
        int middleZ = (fromZ + toZ) / 2;
        int bestFrom = 0;
        int bestRun = 0;
        int bestZ = 0;
        for (int chunkZ = fromZ; chunkZ <= toZ; chunkZ++) {
            int runFrom = 0;
            int run = 0;
            // The extra column past toX acts as a sentinel that closes a run touching the box's
            // east edge.
            for (int chunkX = fromX; chunkX <= toX + 1; chunkX++) {
                boolean held = chunkX <= toX && chunks.contains(Contour.key(chunkX, chunkZ));
                if (held) {
                    if (run == 0) runFrom = chunkX;
                    run++;
                } else {
                    boolean better = run > bestRun
                        || (run == bestRun && run > 0 && Math.abs(chunkZ - middleZ) < Math.abs(bestZ - middleZ));
                    if (better) {
                        bestRun = run;
                        bestFrom = runFrom;
                        bestZ = chunkZ;
                    }
                    run = 0;
                }
            }
        }
        return bestRun == 0 ? null : new int[]{bestFrom, bestZ, bestRun};
    }

    private void drawName(Gfx graphics, Territory drawn) {
        // No name spot, or a hidden layer's empty name, draws nothing.
        if (drawn.nameChunkX() == null) return;
        if (drawn.name().isEmpty()) return;
        Rect run = camera.runOf(drawn.nameChunkX(), drawn.nameChunkZ(), drawn.nameChunks());
        if (run.right() <= mapGrid.x() || run.x() >= mapGrid.right()
            || run.bottom() <= mapGrid.y() || run.y() >= mapGrid.bottom()) return;
        int width = run.width();
        // A run of at least 40 pixels holds the name with 2 pixels spare each side; a shorter one
        // falls back to a fifth of the stage.
        int labelRoom = width >= 40 ? width - 4 : mapLabelRoom();
        String name = Ui.clip(font(), drawn.name(), labelRoom);
        if (name.isEmpty()) return;
        int textWidth = font().width(name);
        int x = run.x() + (width - textWidth) / 2;
        int y = run.y() + (run.height() - 8) / 2;
        // The name is drawn only if its backing rect can be taken.
        if (!takeLabel(new Rect(x - 2, y - 1, textWidth + 4, 10))) return;
        graphics.fill(x - 2, y - 1, x + textWidth + 2, y + 9, Ui.withAlpha(-16448251, 176));
        graphics.text(font(), name, x, y, -856090);
    }

    private int mapX(int blockX) {
        // Rounds a block coordinate to the nearest screen pixel; rings use it for their points.
        return (int) Math.round(camera.screenX(blockX));
    }

    private int mapY(int blockZ) {
        return (int) Math.round(camera.screenY(blockZ));
    }

    private int outlineColour(Title title, int derelict) {
        // The first matching state picks the colour: barred, derelict, for sale, not the player's,
        // or the player's own.
        if (ClientState.barredFrom(title)) return -2857905;
        if (title.derelict()) return -609188;
        if (title.forSale()) return -856090;
        if (!bindable(title)) return -8685457;
        return -10562642;
    }

    /**
     * Off the grid, the player shows as an edge pin. On it, a 24-pixel square is reserved and a
     * kite is drawn pointing along the player's yaw, where yaw 0 faces +Z, which is down the map.
     */
    private void drawPlayerMarker(Gfx graphics) {
        int chunkX = ClientState.chunkX();
        int chunkZ = ClientState.chunkZ();
        Rect cell = camera.cellOf(chunkX, chunkZ);
        if (cell == null) {
            drawEdgePin(graphics, chunkX, chunkZ, -609188);
            return;
        }
        double px = camera.screenX(ClientState.blockX());
        double py = camera.screenY(ClientState.blockZ());
        labelsTaken.add(new Rect((int) px - 12, (int) py - 12, 24, 24));
        LocalPlayer player = Minecraft.getInstance().player;
        double yaw = player == null ? 0 : Math.toRadians(player.getYRot());
        double aheadX = -Math.sin(yaw);
        double aheadY = Math.cos(yaw);
        double sideX = -aheadY;
        double sideY = aheadX;
        // Three kites stacked: a shadow grown by 1.8, the body, then an inner one shrunk by 2.6.
        kite(graphics, px, py, aheadX, aheadY, sideX, sideY, 1.8, -536870912);
        kite(graphics, px, py, aheadX, aheadY, sideX, sideY, 0.0, -609188);
        kite(graphics, px, py, aheadX, aheadY, sideX, sideY, -2.6, -1);
    }

    private void kite(Gfx graphics, double px, double py, double aheadX, double aheadY,
                      double sideX, double sideY, double grow, int colour) {
        // Four points: a nose ahead, two back corners to the sides and a notch behind the centre.
        // Two triangles meet at the notch to make the arrow.
        double nose = 10.0 + grow;
        double back = 6.5 + grow;
        double half = 5.5 + grow;
        double notch = 3.0 + grow;
        double[] tip = {px + aheadX * nose, py + aheadY * nose};
        double[] left = {px - aheadX * back + sideX * half, py - aheadY * back + sideY * half};
        double[] right = {px - aheadX * back - sideX * half, py - aheadY * back - sideY * half};
        double[] tail = {px - aheadX * notch, py - aheadY * notch};
        triangle(graphics, tip, left, tail, colour);
        triangle(graphics, tip, tail, right, colour);
    }

    private void triangle(Gfx graphics, double[] a, double[] b, double[] c, int colour) {
        // The bounding box is clipped to the grid, then each row is scanned at pixel centres and
        // inside runs are filled as single spans.
        int fromX = (int) Math.floor(Math.min(a[0], Math.min(b[0], c[0])));
        int toX = (int) Math.ceil(Math.max(a[0], Math.max(b[0], c[0])));
        int fromY = (int) Math.floor(Math.min(a[1], Math.min(b[1], c[1])));
        int toY = (int) Math.ceil(Math.max(a[1], Math.max(b[1], c[1])));
        fromX = Math.max(fromX, mapGrid.x());
        toX = Math.min(toX, mapGrid.right() - 1);
        fromY = Math.max(fromY, mapGrid.y());
        toY = Math.min(toY, mapGrid.bottom() - 1);
        for (int y = fromY; y <= toY; y++) {
            int runFrom = Integer.MIN_VALUE;
            for (int x = fromX; x <= toX + 1; x++) {
                boolean in = x <= toX && inside(a, b, c, x + 0.5, y + 0.5);
                if (in && runFrom == Integer.MIN_VALUE) runFrom = x;
                else if (!in && runFrom != Integer.MIN_VALUE) {
                    graphics.fill(runFrom, y, x, y + 1, colour);
                    runFrom = Integer.MIN_VALUE;
                }
            }
        }
    }

    private static boolean inside(double[] a, double[] b, double[] c, double pointX, double pointY) {
        // Inside when the three edge tests never have both signs; points exactly on an edge count
        // as inside.
        double first = side(a, b, pointX, pointY);
        double second = side(b, c, pointX, pointY);
        double third = side(c, a, pointX, pointY);
        boolean anyNegative = first < 0 || second < 0 || third < 0;
        boolean anyPositive = first > 0 || second > 0 || third > 0;
        return !anyNegative || !anyPositive;
    }

    private static double side(double[] from, double[] to, double pointX, double pointY) {
        // The 2D cross product of the edge and the point; its sign tells the side.
        return (pointX - from[0]) * (to[1] - from[1]) - (pointY - from[1]) * (to[0] - from[0]);
    }

    private static boolean hasSelection() {
        // A selection needs both corners, and they must differ, so a bare press on one chunk is
        // not a selection.
        return selAnchorX != null && selEndX != null
            && (!selAnchorX.equals(selEndX) || !selAnchorZ.equals(selEndZ));
    }

    private static void clearSelection() {
        // All four corners go together, so a half-set selection cannot remain.
        selAnchorX = selAnchorZ = selEndX = selEndZ = null;
    }

    private static void followPlace(Title picked) {
        // A named parcel is followed as a whole with no pulse, focusAt −1, and gathered afresh,
        // litAt −1. Anything else drops the focus.
        if (picked == null || picked.parcel().isEmpty()) {
            forgetFocus();
            return;
        }
        focusX = picked.chunkX();
        focusZ = picked.chunkZ();
        focusWhole = true;
        focusAt = litAt = -1L;
    }

    private static void forgetFocus() {
        // Also ends the settle window, so no later rebuild fits the camera to a focus that is
        // gone.
        focusX = focusZ = null;
        lit = Set.of();
        litAt = focusAt = fitUntil = -1L;
    }

    private static boolean inSelection(int chunkX, int chunkZ) {
        // Bounds are inclusive, in either drag direction.
        if (!hasSelection()) return false;
        return chunkX >= Math.min(selAnchorX, selEndX) && chunkX <= Math.max(selAnchorX, selEndX)
            && chunkZ >= Math.min(selAnchorZ, selEndZ) && chunkZ <= Math.max(selAnchorZ, selEndZ);
    }

    private boolean claimable(int chunkX, int chunkZ) {
        // Checks against every city the player can bind, at the current derelict threshold.
        return claimable(chunkX, chunkZ, ClientState.boundable(), LandService.derelictDebt(ClientState.priceIndex()));
    }

    private boolean claimable(int chunkX, int chunkZ, List<Group> cities, int derelict) {
        Title here = ClientState.titleAtChunk(chunkX, chunkZ);
        // A held chunk that is not yet takeable is refused before any city is tried.
        if (here != null && !Tenure.takeable(here, ClientState.now())) return false;
        for (Group city : cities)
            if (canCityClaim(city, chunkX, chunkZ, derelict)) return true;
        return false;
    }

    private static String currentDimension() {
        return ClientState.dimension();
    }

    private static boolean bindable(Title title) {
        // Delegates to ClientState.bindable, which the code also uses as the test for "yours".
        return ClientState.bindable(title);
    }

    private static boolean allAre(List<String> keys, Predicate<Title> test) {
        // False for an empty list or for any key whose title is gone.
        if (keys.isEmpty()) return false;
        for (String key : keys) {
            Title title = ClientState.titleByKey(key);
            if (title == null || !test.test(title)) return false;
        }
        return true;
    }

    /**
     * offers holds every city that can reach part of the rectangle, and taker the one with the
     * most keys. cells is the taker's chunks as "x:z"; owned is the player's bindable keys, up to
     * 256. cost and the two taxes come from the taker.
     */
    private record Selection(List<Offer> offers, Offer taker, Set<String> cells,
                             List<String> owned, int free, int cost,
                             int taxNow, int taxThen) {
        Group city() {
            return taker == null ? null : taker.city();
        }

        List<String> keys() {
            return taker == null ? List.of() : taker.keys();
        }

        List<String> reachable() {
            return taker == null ? List.of() : taker.reachable();
        }
    }

    /**
     * Includes the player's chunk because unrooted cities grow from near the player.
     */
    private record SelectionPrint(Integer anchorX, Integer anchorZ, Integer endX, Integer endZ,
                                  long land, long snapshot, int chunkX, int chunkZ) {
    }

    private Selection selection() {
        SelectionPrint print = selectionPrint();
        // Remeasures only when the print changes or nothing is cached.
        if (selection != null && print.equals(selectionAt)) return selection;
        selectionAt = print;
        selection = measureSelection();
        return selection;
    }

    private List<String> ownedSelection(boolean sellableOnly) {
        List<String> result = new ArrayList<>();
        if (selAnchorX == null || selEndX == null) return result;

        // Walks x, then z, and stops at 256 keys, the batch limit.
        for (int x = Math.min(selAnchorX, selEndX); x <= Math.max(selAnchorX, selEndX); x++) {
            for (int z = Math.min(selAnchorZ, selEndZ); z <= Math.max(selAnchorZ, selEndZ); z++) {
                Title here = ClientState.titleAtChunk(x, z);
                if (!bindable(here)) continue;
                // Pledged titles are left out when only sellable ones are wanted.
                if (sellableOnly && here.pledged()) continue;
                result.add(here.key());
                if (result.size() >= 256) return result;
            }
        }
        return result;
    }

    private Title firstOwned() {
        if (selAnchorX == null || selEndX == null) return null;

        // Prefers the picked plot when it is inside the rectangle and the player's; otherwise the
        // first one scanning x, then z.
        if (pickedChunkX != null && inSelection(pickedChunkX, pickedChunkZ)) {
            Title picked = ClientState.titleAtChunk(pickedChunkX, pickedChunkZ);
            if (bindable(picked)) return picked;
        }
        for (int x = Math.min(selAnchorX, selEndX); x <= Math.max(selAnchorX, selEndX); x++) {
            for (int z = Math.min(selAnchorZ, selEndZ); z <= Math.max(selAnchorZ, selEndZ); z++) {
                Title here = ClientState.titleAtChunk(x, z);
                if (bindable(here)) return here;
            }
        }
        return null;
    }

    private List<String> actionKeys(Title shown, boolean sellableOnly) {
        if (shown == null) return List.of();
        // Preference: owned plots of a selection that holds this title, then owned plots of a
        // focus that holds it, then the title alone. A pledged title alone gives nothing when only
        // sellable keys are wanted.
        if (inSelection(shown.chunkX(), shown.chunkZ())) {
            List<String> owned = ownedSelection(sellableOnly);
            if (!owned.isEmpty()) return owned;
        }
        if (focusCells().contains(packed(shown.chunkX(), shown.chunkZ()))) {
            List<String> lit = ownedFocus(sellableOnly);
            if (!lit.isEmpty()) return lit;
        }
        return sellableOnly && shown.pledged() ? List.of() : List.of(shown.key());
    }

    private List<String> ownedFocus(boolean sellableOnly) {
        List<String> result = new ArrayList<>();
        // Walks the focused cells in their gathered order, stopping at 256.
        for (long cell : focusCells()) {
            Title here = ClientState.titleAtChunk((int) (cell >> 32), (int) cell);
            if (!bindable(here)) continue;
            if (sellableOnly && here.pledged()) continue;
            result.add(here.key());
            if (result.size() >= 256) return result;
        }
        return result;
    }

    private List<String> reachableSelection(Group city) {
        List<String> result = new ArrayList<>();
        // Returns claim keys of the form dimension;x;z, in the order the flood takes them.
        if (!hasSelection()) return result;

        String dimension = currentDimension();
        LandService.derelictDebt(ClientState.priceIndex());
        List<int[]> cells = new ArrayList<>();
        for (int x = Math.min(selAnchorX, selEndX); x <= Math.max(selAnchorX, selEndX); x++) {
            for (int z = Math.min(selAnchorZ, selEndZ); z <= Math.max(selAnchorZ, selEndZ); z++) {
                Title here = ClientState.titleAtChunk(x, z);
                // Candidates are free or takeable chunks that the client state does not refuse.
                if (here != null && !Tenure.takeable(here, ClientState.now())) continue;

                if (ClientState.titleRefusal(x, z) != null) continue;
                cells.add(new int[]{x, z});
            }
        }
        if (cells.isEmpty()) return result;

        Set<String> taken = new HashSet<>();
        boolean footed = cityFooted(city);
        if (!footed) {
            // Without a foothold the claim grows from the selected chunk nearest the player.
            int[] seed = null;
            int nearest = Integer.MAX_VALUE;
            for (int[] cell : cells) {
                int dx = Math.abs(cell[0] - ClientState.chunkX());
                int dz = Math.abs(cell[1] - ClientState.chunkZ());
                // The seed must be within 16 chunks on both axes; among those, the nearest by
                // squared distance wins.
                if (dx <= 16 && dz <= 16
                    && dx * dx + dz * dz < nearest) {
                    nearest = dx * dx + dz * dz;
                    seed = cell;
                }
            }
            if (seed == null) return result;
            taken.add(seed[0] + ":" + seed[1]);
            result.add(dimension + ";" + seed[0] + ";" + seed[1]);
        }
        // Passes repeat until none adds a cell, so a chunk reachable only through one later in the
        // list is caught on a following pass.
        boolean progress = true;
        while (progress) {
            progress = false;
            for (int[] cell : cells) {
                String key = cell[0] + ":" + cell[1];
                if (taken.contains(key)) continue;

                // For a rooted city a cell qualifies by touching its land or a taken cell; for an
                // unrooted one, only by growing from the seed.
                boolean reachable = (footed && touchesCity(city, cell[0], cell[1]))
                    || touchesTaken(taken, cell[0], cell[1]);
                if (!reachable) continue;
                taken.add(key);
                result.add(dimension + ";" + cell[0] + ";" + cell[1]);
                progress = true;
            }
        }
        return result;
    }

    private static List<String> trim(List<String> reachable) {
        // Keeps the first 256 keys, the batch limit, in flood order.
        return List.copyOf(reachable.size() > 256
            ? reachable.subList(0, 256) : reachable);
    }

    private static SelectionPrint selectionPrint() {
        // The selection's corners, both revisions and the player's chunk.
        return new SelectionPrint(selAnchorX, selAnchorZ, selEndX, selEndZ,
                ClientState.landRevision(), ClientState.revision(), ClientState.chunkX(), ClientState.chunkZ());
    }

    /**
     * Walk the dragged rectangle and offer it to every boundable city that can
     * reach part of it. The offer with the most claimable chunks takes the claim;
     * free counts the chunks in the rectangle that are open or seizable.
     */
    private Selection measureSelection() {
        if (!hasSelection()) return new Selection(List.of(), null, Set.of(), List.of(), 0, 0, 0, 0);
        List<Offer> offers = new ArrayList<>();
        Offer taker = null;
        for (Group city : ClientState.boundable()) {
            List<String> reachable = reachableSelection(city);
            if (reachable.isEmpty()) continue;
            // The offer holds every reachable key and, separately, the keys capped at 256 that a
            // claim would send.
            Offer offer = new Offer(city, List.copyOf(reachable), trim(reachable));
            offers.add(offer);
            // Strict: a tie keeps the first city.
            if (taker == null || offer.keys().size() > taker.keys().size()) taker = offer;
        }
        List<String> keys = taker == null ? List.of() : taker.keys();
        Set<String> cells = new HashSet<>();
        for (String key : keys) {
            String[] parts = key.split(";");
            // Keys are dimension;x;z, so fields 1 and 2 become the "x:z" cell keys that
            // drawSelection tests.
            if (parts.length >= 3) cells.add(parts[1] + ":" + parts[2]);
        }
        LandService.derelictDebt(ClientState.priceIndex());
        int free = 0;
        // free counts every open or takeable, unrefused chunk in the rectangle, whether or not a
        // city can reach it.
        for (int x = Math.min(selAnchorX, selEndX); x <= Math.max(selAnchorX, selEndX); x++)
            for (int z = Math.min(selAnchorZ, selEndZ); z <= Math.max(selAnchorZ, selEndZ); z++) {
                Title here = ClientState.titleAtChunk(x, z);
                if ((here == null || Tenure.takeable(here, ClientState.now()))
                        && ClientState.titleRefusal(x, z) == null) free++;
            }
        // Tax before and after the claim, from the city's current holdings.
        int held = taker == null ? 0 : cityChunks(taker.city());
        return new Selection(List.copyOf(offers), taker, Set.copyOf(cells),
                ownedSelection(false), free,
                selectionCost(keys), taxSum(held), taxSum(held + keys.size()));
    }

    /** True when the cell shares an edge with one in taken. */
    private static boolean touchesTaken(Set<String> taken, int chunkX, int chunkZ) {
        // Edge neighbours only, in the "x:z" form used by the flood.
        return taken.contains((chunkX + 1) + ":" + chunkZ) || taken.contains((chunkX - 1) + ":" + chunkZ)
                || taken.contains(chunkX + ":" + (chunkZ + 1)) || taken.contains(chunkX + ":" + (chunkZ - 1));
    }

    private int selectionCost(List<String> keys) {
        // The claim cost per key plus any debt on titles already there: 3 keys at 10 with one
        // title owing 25 cost 55.
        int cost = keys.size() * LandService.claimCost(ClientState.priceIndex());
        for (String key : keys) {
            String[] parts = key.split(";");
            Title here = ClientState.titleAtChunk(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            if (here != null) cost += here.debt();
        }
        return cost;
    }

    // Chunks the city already holds, for the tax maths.
    private int cityChunks(Group city) {
        // Holdings as counted by the client state for that group.
        return ClientState.plotsOf(city.id());
    }

    /** Total tax for holding the given number of chunks. */
    private static int taxSum(int chunks) {
        // Tax is summed per chunk, taxFor(0) through taxFor(chunks − 1), so each added chunk is
        // charged at its own rank; 0 chunks owe nothing.
        int total = 0;
        for (int i = 0; i < chunks; i++) {
            total += LandService.taxFor(i, ClientState.priceIndex());
        }
        return total;
    }

    // True when any city the player can bind to already holds ground.
    private boolean hasCityGround() {
        // drawFreeDetail uses this to tell "not adjacent" from "too far".
        for (Group g : ClientState.boundable()) if (ClientState.plotsOf(g.id()) > 0) return true;
        return false;
    }

    /** True when the chunk is non-homestead ground held by one of the player's cities. */
    private boolean touchesMyCity(int cx, int cz) {
        Title neighbour = ClientState.titleAtChunk(cx, cz);
        return neighbour != null && !neighbour.homestead() && ownedByMyCity(neighbour);
    }

    private boolean ownedByMyCity(Title title) {
        for (Group g : ClientState.boundable()) if (g.id().equals(title.owner())) return true;
        return false;
    }

    /** Map wash for a title: its kind colour, or a faint tint when that layer is hidden. */
    static int washColourOf(Title title) {
        // A null title gets no wash; a hidden layer gets a faint grey wash instead of its colour.
        if (title == null) return 0;
        Wash wash = Wash.of(title);
        if (!shows(wash.label())) return Ui.withAlpha(-8685457, 34);
        return wash.colour();
    }

    /** Tint for chunks inside the dark zone while that layer is shown. */
    static int darkZoneColourOf(int cx, int cz) {
        // No tint unless a dark zone exists, its layer is shown and this chunk is in it.
        if (!ClientState.hasDarkZone() || !shows("polis.ui.legend_dark_zone")) return 0;
        return ClientState.darkChunk(cx, cz) ? Ui.withAlpha(-2857905, 90) : 0;
    }

    /** Fingerprint of the hidden map layers. */
    static int layerPrint() {
        // Derived from the hidden set's hashCode, so hiding or showing a layer normally changes
        // it.
        return hidden().hashCode();
    }

    /**
     * Height given to the plot page's column, far more than any page, so rows never run out while
     * it is measured.
     */
    private static final int PLOT_PAGE_MOST = 4096;
    private static final int METER_H = 5;             // debt bar
    private static final int LEGEND_BOX = 7;          // furniture swatch
    private static final int LEGEND_SWATCH_GAP = 4;
    private static final int LEGEND_TICK_GAP = 3;
    private static final int LEGEND_ROW_FURNITURE = 31;

    /** Selection the page last showed; a change resets the scroll. */
    private String plotSubject = "";

    /**
     * The body sits above the action rows. The subject joins the pick, title key and selection
     * corners; when it changes, the scroll returns to the top.
     */
    private void drawPlotPage(Gfx ctx, Rect pane) {
        Rect body = pane.aboveBottom(plotActionsH);
        plotBody = body;
        String plotSubject = pickedChunkX + ":" + pickedChunkZ + ":" + selectedTitleKey
                + ":" + selAnchorX + ":" + selAnchorZ + ":" + selEndX + ":" + selEndZ;
        if (!plotSubject.equals(this.plotSubject)) {
            this.plotSubject = plotSubject;
            plotScroll = 0;                            // new page → back to top
        }
        // Overflow is judged by the previous frame's content height.
        boolean scrolls = plotHeight > body.height();
        // A scrolling page narrows its rows by 6 pixels to make room for the scrollbar.
        Rect rows = scrolls
                ? body.withWidth(body.width() - 3 - 3) : body;
        // Clamped against the last measured height, so a shorter page does not leave the view
        // scrolled past its end.
        plotScroll = Mth.clamp(plotScroll, 0, Math.max(0, plotHeight - body.height()));
        // The column starts at the scrolled offset.
        int originY = body.y() - plotScroll;
        Ui.Column col = new Ui.Column(new Rect(rows.x(), originY,
                rows.width(), PLOT_PAGE_MOST));
        ctx.enableScissor(body.x(), body.y(),
                body.right(), body.bottom());
        // Hover only counts while the pointer is over the body.
        Gfx inner = ctx.pointerIn(body) ? ctx : new Gfx(ctx.raw());
        drawLandDetail(inner, rows, col);
        ctx.disableScissor();
        // The height measured now is what the next frame uses to decide scrolling.
        plotHeight = col.cursor() - originY;
        Skin.scrollbar(ctx,
                new Rect(body.right() - 3, body.y(), 3, body.height()),
                plotHeight, plotScroll, body.contains(screen.hoverX(), screen.hoverY()));
    }

    private void drawLandDetail(Gfx g, Rect rows, Ui.Column col) {
        // A selection outranks the picked title; free ground also lists the player's cities.
        if (hasSelection()) { drawSelectionDetail(g, rows, col); return; }

        Title t = selectedTitle();
        if (t == null) {
            drawFreeDetail(g, col);
            // City shortcuts on free land, so the panel is not a dead end.
            drawMyCities(g, col);
            return;
        }
        // Holder first, then where the plot is.
        drawHolder(g, col, t);
        drawWhere(g, col, t);
        drawPills(g, col, plotPills(t));
        Ui.divider(g, rows.x(), col.cursor(), rows.right());
        col.gap(6);

        drawCorridor(g, col, t);
        if (t.debt() > 0) drawDebt(g, col, t);
        if (t.pledged()) {
            Ui.paragraph(g, font(), col, I18n.get("polis.ui.land_staked", t.pledgedTo()),
                    -5856874, 2);
            col.gap(3);
        }
        drawTax(g, col, t);
    }

    private void drawFreeDetail(Gfx g, Ui.Column col) {
        // With nothing picked, only the prompt to select land is shown.
        if (pickedChunkX == null) { Ui.text(g, font(), col.row(12, 3), I18n.get("polis.ui.select_land"), -7370113); return; }
        // Same card grammar as a held plot, without a holder — every plot reads alike.
        HolderCard.draw(g, font(), col.row(HolderCard.HEIGHT, 6),
                new HolderCard.Spec(null, "plot", I18n.get("polis.ui.map_free_detail"),
                        I18n.get("polis.ui.land_at", pickedChunkX * 16, pickedChunkZ * 16)),
                false, 0f);
        // Dark-zone and commons chunks say why they cannot be taken.
        if (ClientState.darkChunk(pickedChunkX, pickedChunkZ)) {
            drawPills(g, col, List.of(darkPill()));
            Ui.paragraph(g, font(), col, I18n.get("polis.err.land_dark"), -5856874, 3);
            return;
        }
        Commons.Area common = ClientState.commonsAt(pickedChunkX, pickedChunkZ);
        if (common != null) {
            drawPills(g, col, List.of(new PillRow.Pill(common.name().isEmpty()
                    ? I18n.get("polis.ui.pill_commons") : I18n.get("polis.ui.pill_commons_named", common.name()),
                    -856090, Component.translatable("polis.err.land_commons"))));
            Ui.paragraph(g, font(), col, I18n.get("polis.err.land_commons"), -5856874, 3);
            return;
        }
        drawPills(g, col, List.of(new PillRow.Pill(I18n.get("polis.ui.pill_free"), -10562642, null)));
        // The wording depends on whether the player still lacks a homestead; both show the claim
        // cost.
        Ui.paragraph(g, font(), col, I18n.get(ClientState.homestead() == null
                        ? "polis.ui.free_homestead" : "polis.ui.free_city",
                LandService.claimCost(ClientState.priceIndex())), -5856874, 2);
        // A free chunk that cannot be claimed says why, so it does not read as a broken button.
        if (!claimable(pickedChunkX, pickedChunkZ) && !ClientState.boundable().isEmpty()) {
            Ui.paragraph(g, font(), col,
                    I18n.get(hasCityGround()
                            ? "polis.ui.not_adjacent_here" : "polis.ui.too_far_here"),
                    -7370113, 2);
        }
    }

    private void drawHolder(Gfx g, Ui.Column col, Title t) {
        // A known group links to its page, otherwise a known profile links to the player,
        // otherwise there is no link. Only a linked card lights on hover and records holderCard
        // for click.
        UUID owner = t.owner();
        Group group = owner == null ? null : ClientState.groupById(owner);
        String link = owner == null ? null : group != null
                ? Link.group(group.id())
                : ClientState.profileOf(owner) != null ? Link.player(owner) : null;
        String caption = group != null
                ? Plural.get("polis.ui.holder_group", group.holdings(), group.holdings())
                : I18n.get("polis.ui.holder_person");
        Rect card = col.row(HolderCard.HEIGHT, 3);
        boolean hot = link != null && g.pointerIn(card);
        HolderCard.draw(g, font(), card,
                new HolderCard.Spec(group == null ? owner : null, "banner",
                        t.ownerName(), caption),
                link != null,
                link == null ? 0f : screen.hover("holder:" + owner, hot));
        if (link == null) return;
        holderCard = card;                                // kept for the click hit test
        holderLink = link;
        if (hot) g.setTooltipForNextFrame(Component.literal(t.ownerName()),
                Component.translatable(group != null
                        ? "polis.ui.holder_open_group" : "polis.ui.holder_open_profile"),
                g.pointerX(), g.pointerY());
    }

    private void drawWhere(Gfx g, Ui.Column col, Title t) {
        // The parcel name, when set, comes before the block position.
        if (!t.parcel().isEmpty()) screen.line(g, col, 10, I18n.get("polis.ui.land_parcel", t.parcel()), -856090);
        screen.line(g, col, 10, I18n.get("polis.ui.land_at", t.blockX(), t.blockZ()), -7370113);
        // A parcel over several chunks also prints its extent.
        Parcels.Parcel shape = parcelOf(t);
        // Only parcels larger than one chunk print their extent in blocks.
        if (shape != null && shape.size() > 1) {
            Ui.paragraph(g, font(), col, I18n.get("polis.ui.parcel_span",
                    shape.size(), shape.minBlockX(), shape.minBlockZ(), shape.maxBlockX(), shape.maxBlockZ()),
                    -7370113, 2);
        }
        col.gap(6);
    }

    private void drawPills(Gfx g, Ui.Column col, List<PillRow.Pill> pills) {
        if (pills.isEmpty()) return;
        Rect row = col.row(PillRow.height(font(), col.width(), pills), 6);   // one reservation, then paint
        PillRow.draw(g, font(), row.x(), row.y(), row.width(), pills);
    }

    private static PillRow.Pill darkPill() {
        return new PillRow.Pill(I18n.get("polis.ui.pill_dark"), -2857905, Component.translatable("polis.err.land_dark"));
    }

    /** Status pills for a plot — what reads on the map and what it means. */
    private List<PillRow.Pill> plotPills(Title t) {
        // Dark ground gets only its pill in place of any access pill. Otherwise exactly one of
        // yours, barred, guest or open shows, then a corridor pill if it applies. Derelict,
        // pledged, way, sale and homestead pills follow in that order.
        List<PillRow.Pill> pills = new ArrayList<>();
        boolean dark = ClientState.darkChunk(t.chunkX(), t.chunkZ());
        if (dark) {
            // The dark zone outranks every access state.
            pills.add(darkPill());
        } else {
            boolean shut = ClientState.closedGround(t);
            if (ClientState.belongsOn(t)) {
                pills.add(new PillRow.Pill(shut ? I18n.get("polis.ui.pill_yours_closed")
                        : I18n.get("polis.ui.legend_yours"), Wash.YOURS.base(),
                        shut ? Component.translatable("polis.ui.ground_shut") : null));
            } else if (ClientState.barredFrom(t)) {
                pills.add(new PillRow.Pill(I18n.get("polis.ui.legend_shut"), Wash.SHUT.base(),
                        Component.translatable("polis.ui.ground_shut_to_you")));
            } else if (ClientState.guestOn(t)) {
                pills.add(new PillRow.Pill(I18n.get("polis.ui.pill_guest"), -8599569,
                        Component.translatable("polis.ui.pill_guest_tip")));
            } else {
                pills.add(new PillRow.Pill(I18n.get("polis.ui.pill_open"), Wash.OTHER.base(), null));
            }
            if (ClientState.onCorridor(t)) {
                pills.add(new PillRow.Pill(I18n.get("polis.ui.legend_corridor"), Wash.CORRIDOR.base(), null));
            }
        }
        if (t.derelict()) {
            pills.add(new PillRow.Pill(I18n.get("polis.ui.legend_derelict"), Wash.DERELICT.base(),
                    Component.literal(seizableText(t))));
        }
        if (t.pledged()) {
            pills.add(new PillRow.Pill(I18n.get("polis.ui.pill_pledged"), -5856874,
                    Component.translatable("polis.ui.land_staked", t.pledgedTo())));
        }
        if (t.way()) {
            pills.add(t.toll() > 0
                    ? new PillRow.Pill(I18n.get("polis.ui.pill_road", t.toll()), Wash.WAY_TOLL.base(), null)
                    : new PillRow.Pill(I18n.get("polis.ui.legend_way"), Wash.WAY.base(), null));
        }
        if (t.forSale()) pills.add(new PillRow.Pill(I18n.get("polis.ui.pill_sale", t.salePrice()), Wash.FOR_SALE.base(), null));
        if (t.homestead()) pills.add(new PillRow.Pill(I18n.get("polis.ui.pill_homestead"), -5856874, null));
        return pills;
    }

    private void drawCorridor(Gfx g, Ui.Column col, Title t) {
        // A corridor that is not the player's names its holder and uses the "theirs" wording.
        if (!ClientState.onCorridor(t)) return;
        boolean yours = ClientState.onOwnCorridor(t);
        String who = yours ? "" : ClientState.corridorHolder(t.chunkX(), t.chunkZ());
        screen.line(g, col, 11, 3, yours
                ? I18n.get("polis.ui.corridor_yours")
                : I18n.get("polis.ui.corridor_theirs", who), -3376729);
        Ui.paragraph(g, font(), col, I18n.get(yours
                        ? "polis.ui.corridor_yours_why" : "polis.ui.corridor_theirs_why",
                1), -5856874, 4);
        col.gap(6);
    }

    /** How long until this claim can be seized, or right now. */
    private static String seizableText(Title t) {
        long left = t.seizableAt() - ClientState.now();
        // The cost to seize is the debt plus a fresh claim: a debt of 40 with a claim cost of 10
        // gives 50.
        int cost = t.debt() + LandService.claimCost(ClientState.priceIndex());
        if (left <= 0) return I18n.get("polis.ui.land_seizable", cost);
        // 1 ms left reads as 1 hour, and 3 600 001 ms as 2 hours.
        long hours = Math.max(1, (left + 3599_999) / 3600_000);   // ceil — never says "0h"
        return I18n.get("polis.ui.land_seizable_in", hours, cost);
    }

    /**
     * Shows the debt against the derelict threshold as a figure, a meter and a line that says
     * when, or whether, the plot turns seizable.
     */
    private void drawDebt(Gfx g, Ui.Column col, Title t) {
        // Debt at which the title turns derelict, at the live price index.
        int threshold = LandService.derelictDebt(ClientState.priceIndex());
        // Label left, figure right; the label is dropped when there is no room for it.
        Rect band = col.row(10, 3);
        String head = I18n.get("polis.ui.debt_figure", t.debt(), threshold);
        // The label is drawn only when some width remains beside the figure.
        if (band.width() - font().width(head) - 6 > 0) {
            Ui.body(g, font(), band.withWidth(band.width() - font().width(head) - 6),
                    I18n.get("polis.ui.debt_label"));
        }
        // The figure is right-aligned. The meter below fills debt / threshold: 30 of 120 fills a
        // quarter, and a threshold of zero or less draws it full.
        Ui.numberRight(g, font(), band, head, -609188);
        // The bar pairs with the number for anyone who cannot read hue.
        Skin.meter(g, col.row(METER_H, 3),
                threshold <= 0 ? 1f : (float) t.debt() / threshold, -609188);
        // The threshold is the line that flips the title seizable.
        boolean derelict = t.derelict();
        Ui.paragraph(g, font(), col,
                derelict ? seizableText(t)
                        : I18n.get("polis.ui.debt_when", threshold),
                derelict ? -609188 : -7370113, 3);
        // The accrual rate, stated where the debt is shown.
        Ui.paragraph(g, font(), col, I18n.get("polis.ui.debt_grows", 30L),
                -7370113, 3);
        col.gap(6);
    }

    private void drawTax(Gfx g, Ui.Column col, Title t) {
        // Homesteads get only their note; a group holder adds its upkeep line, then the allowance
        // line quotes taxFor(16), the rate for the seventeenth chunk.
        long minutes = 30L;
        if (t.homestead()) {
            Ui.paragraph(g, font(), col, I18n.get("polis.ui.tax_homestead"), -5856874, 2);
            return;
        }

        Group owner = t.owner() == null ? null : ClientState.groupById(t.owner());
        if (owner != null) {
            Ui.paragraph(g, font(), col, owner.upkeep() > 0
                            ? Plural.get("polis.ui.tax_group", owner.holdings(),
                                    owner.upkeep(), minutes, owner.holdings())
                            : I18n.get("polis.ui.tax_none"),
                    -5856874, 2);
        }

        // The tax-free allowance and the rate past it.
        Ui.paragraph(g, font(), col,
                I18n.get("polis.ui.tax_allowance", 16,
                        LandService.taxFor(16, ClientState.priceIndex()),
                        minutes), -7370113, 4);
    }

    /** Readout for a dragged selection: its size, the city that would take it, cost and tax. */
    private void drawSelectionDetail(Gfx g, Rect rows, Ui.Column col) {
        // The size counts every chunk of the whole drag.
        Selection sel = selection();
        // Corners are inclusive: a drag from 2 to 5 is 4 chunks wide.
        int w = Math.abs(selEndX - selAnchorX) + 1;
        int h = Math.abs(selEndZ - selAnchorZ) + 1;

        screen.line(g, col, 13, 3, Plural.get("polis.ui.selection_size", w * h, w, h, w * h), -856090);
        int mine = sel.owned().size();
        if (mine > 0) {
            screen.line(g, col, 11, I18n.get("polis.ui.selection_yours", mine), -10562642);
            // The cap note appears once owned plots reach 256, the batch limit.
            if (mine >= 256) {
                Ui.paragraph(g, font(), col,
                        I18n.get("polis.ui.selection_capped", 256), -609188, 2);
            }
        }

        Group city = sel.city();
        // With no taker the note says whether the player has no city or none can reach the
        // rectangle.
        if (city == null) {
            Ui.paragraph(g, font(), col, I18n.get(ClientState.boundable().isEmpty()
                            ? "polis.ui.selection_no_city" : "polis.ui.selection_none"),
                    -2857905, 2);
            col.gap(6);
            Ui.paragraph(g, font(), col, I18n.get("polis.ui.land_growth"), -7370113, 3);
            return;
        }

        List<String> claim = sel.keys();
        screen.line(g, col, 11, 3, I18n.get("polis.ui.selection_for", city.name()), -5856874);
        Ui.divider(g, rows.x(), col.cursor(), rows.right());
        col.gap(6);

        int free = sel.free();
        screen.line(g, col, 11, I18n.get("polis.ui.selection_take", claim.size(), free), -10562642);
        // Say when the cap or the border trims the claim, so the cost is not read as covering it all.
        int reachable = sel.reachable().size();
        // More reachable keys than claim keys means the 256 cap cut the batch. Fewer claim keys
        // than free chunks means reach or borders left some out.
        if (reachable > claim.size()) {
            Ui.paragraph(g, font(), col, I18n.get("polis.ui.selection_capped", 256), -609188, 2);
        } else if (claim.size() < free) {
            Ui.paragraph(g, font(), col, Plural.get("polis.ui.selection_cut", free - claim.size()), -2857905, 2);
        }

        int cost = sel.cost();
        // The cost turns to the warning colour when the city's treasury is below it.
        screen.line(g, col, 11, I18n.get("polis.ui.selection_cost", Currency.format(cost)), city.treasury() >= cost ? -856090 : -2857905);
        screen.line(g, col, 11, I18n.get("polis.ui.treasury_of", city.treasury()), -5856874);
        // Tax before and after the claim.
        int minutes = 30;
        screen.line(g, col, 11, I18n.get("polis.ui.selection_tax",
                sel.taxNow(), sel.taxThen(), minutes), -609188);
    }


    /** The player's homestead and the cities they may bind land to, with their holdings. */
    private void drawMyCities(Gfx graphics, Ui.Column column) {
        // Cities holding nothing are left out; if none holds land, a note replaces the list.
        Title home = ClientState.homestead();
        List<Group> cities = ClientState.boundable();
        if (home == null && cities.isEmpty()) return;
        if (home != null) {
            column.gap(6);
            screen.line(graphics, column, 10, I18n.get("polis.ui.home_line", home.blockX(), home.blockZ()), -10562642);
            // A shut charter adds a "closed" note under the line.
            if (PolisScreen.charterClosed(home.owner().toString())) drawShut(graphics, column);
        }
        if (cities.isEmpty()) return;
        column.gap(6);
        if (column.fits(11)) Ui.heading(graphics, font(), column.row(11), I18n.get("polis.ui.my_cities"));
        int minutes = 30;
        boolean any = false;
        for (Group city : cities) {
            int held = city.holdings();
            if (held == 0) continue;
            any = true;
            screen.line(graphics, column, 10,
                    Plural.get("polis.ui.city_line", held, city.name(), held, city.upkeep(), minutes),
                    -856090);
            if (PolisScreen.charterClosed(city.id().toString())) drawShut(graphics, column);
        }
        if (!any) {
            Ui.paragraph(graphics, font(), column, I18n.get("polis.ui.city_none"), -7370113, 2);
            return;
        }
        Ui.paragraph(graphics, font(), column, I18n.get("polis.ui.land_growth"), -7370113, 3);
    }

    /** Foots a row with the "closed" notice, where the charter is shut. */
    private void drawShut(Gfx graphics, Ui.Column column) {
        // Drawn only if a 10-pixel row still fits in the column.
        if (!column.fits(10)) return;
        Ui.text(graphics, font(), column.row(10).rightOf(10), I18n.get("polis.ui.ground_shut"), -10562642);
    }

    /** A note centred at the foot of the stage, right of the legend; skipped when it does not fit. */
    private void footNote(Gfx graphics, String note, int colour) {
        // Starts 6 pixels right of the legend, or at the stage's edge, and is centred in the room
        // left. It is skipped unless the text plus 12 fits within that room less 8.
        int width = font().width(note);
        Rect stage = stage();
        int left = legendPlate == null ? stage.x() : legendPlate.right() + 6;
        int room = stage.right() - left;
        if (width + 12 > room - 8) return;
        Rect strip = new Rect(left + (room - width - 8) / 2, stage.bottom() - 9 - 8, width + 8, 13);
        noteStrip = strip;
        graphics.gradient(strip.x(), strip.y(), strip.right(), strip.bottom(),
                Ui.withAlpha(-16250873, 204), Ui.withAlpha(-16316665, 204));
        graphics.text(font(), note, strip.x() + 4, strip.y() + 3, colour, false);
    }

    /** Draws the map's key in the stage's lower left corner, when it is open and there is room for it. */
    private void drawLandLegend(Gfx graphics) {
        // Width is the widest label plus 31 for swatch, gaps and check box, or the heading plus
        // 12, capped at the stage less 8. Rows are as many 10-pixel lines as fit, heading
        // included. Fewer than 3 rows or less than 60 pixels draws nothing.
        legendPlate = null;
        legendHits.clear();
        if (!legendOpen || landMap == null) return;
        List<Key> keys = legendKeys();
        int widest = 0;
        for (Key key : keys) widest = Math.max(widest, font().width(I18n.get(key.label())));
        String head = hidden().isEmpty() ? I18n.get("polis.ui.legend_pick")
                : I18n.get("polis.ui.legend_all", hidden().size());
        Rect room = stage();
        int width = Math.min(room.width() - 8, Math.max(widest + 31, font().width(head) + 12));
        // A 100-pixel stage fits (100 − 13) / 10 = 8 rows: the heading and 7 keys; keys past that
        // are not shown.
        int rows = Math.min(keys.size() + 1, Math.max(0, (room.height() - 8 - 5) / 10));
        if (rows < 3 || width < 60) return;
        int height = rows * 10 + 5;
        legendPlate = new Rect(room.x() + 4, room.bottom() - height - 4, width, height);
        graphics.gradient(legendPlate.x(), legendPlate.y(), legendPlate.right(), legendPlate.bottom(),
                Ui.withAlpha(-14737635, 232), Ui.withAlpha(-15987701, 232));
        Skin.frame(graphics, legendPlate, -10593196);
        Ui.Column legend = new Ui.Column(legendPlate.inset(5, 3));
        // The heading is a hit with an empty label: it shows every layer again.
        Rect heading = legend.row(10);
        legendHits.add(new Hit(heading, ""));
        Ui.fitted(graphics, font(), head, heading.x(), heading.y(), heading.width(),
                hidden().isEmpty() ? -7370113 : -609188, false);
        // Entries fill the rows left after the heading, in legendKeys order.
        for (int index = 0; index < rows - 1; index++) {
            Key key = keys.get(index);
            Rect row = legend.row(10);
            legendHits.add(new Hit(row, key.label()));
            legendRow(graphics, row, key, row.contains(screen.hoverX(), screen.hoverY()));
        }
    }

    /** One legend entry: its translation key, swatch colour and how the swatch is drawn. */
    private record Key(String label, int colour, Wash.Form form) {}

    /** One row the legend drew this frame; an empty label is the heading. */
    private record Hit(Rect bounds, String label) {}

    /**
     * Rows drawn this frame, rebuilt by drawLandLegend and read by clickLegend.
     */
    private final List<Hit> legendHits = new ArrayList<>();

    /** The legend's entries: the present keys before the washes, every wash, then the present keys after. */
    private List<Key> legendKeys() {
        // Washes are always listed; the optional keys appear only while present() finds something
        // for them.
        List<Key> keys = new ArrayList<>();
        for (Key key : LEGEND_BEFORE_WASHES) if (present(key.label())) keys.add(key);
        for (Wash wash : Wash.values()) {
            // A fill wash shows its fill colour; any other form shows its base colour.
            keys.add(new Key(wash.label(), wash.form() == Wash.Form.FILL ? wash.colour() : wash.base(), wash.form()));
        }
        for (Key key : LEGEND_AFTER_WASHES) if (present(key.label())) keys.add(key);
        return keys;
    }

    /**
     * Optional keys listed before the washes.
     */
    private static final List<Key> LEGEND_BEFORE_WASHES = List.of(
            new Key("polis.ui.legend_focus", -856090, Wash.Form.FILL)
    );

    /**
     * Optional keys listed after the washes; the label strings double as the layer ids that
     * shows() checks.
     */
    private static final List<Key> LEGEND_AFTER_WASHES = List.of(
            new Key("polis.ui.legend_frontier", -10562642, Wash.Form.HATCH),
            new Key("polis.ui.legend_dark_zone", -2857905, Wash.Form.FILL),
            new Key("polis.ui.legend_commons", -856090, Wash.Form.FRAME),
            new Key("polis.ui.legend_wonders", -609188, Wash.Form.FILL),
            new Key("polis.ui.legend_damage", -2857905, Wash.Form.FILL),
            new Key("polis.ui.legend_hunt", -2857905, Wash.Form.FILL),
            new Key("polis.ui.legend_outposts", -8599569, Wash.Form.FILL),
            new Key("polis.ui.legend_seeps", -5856874, Wash.Form.FILL),
            new Key("polis.ui.legend_archive", -5856874, Wash.Form.FRAME),
            new Key("polis.ui.legend_marks", -856090, Wash.Form.FILL)
    );

    /** Whether the map currently has anything for this legend entry; unknown entries count as present. */
    private boolean present(String label) {
        // Keys not named here always count as present.
        return switch (label) {
            case "polis.ui.legend_focus" -> focusX != null;
            case "polis.ui.legend_dark_zone" -> ClientState.hasDarkZone();
            case "polis.ui.legend_commons" -> !ClientState.commonsHere().isEmpty();
            case "polis.ui.legend_wonders" -> !ClientState.wondersHere().isEmpty();
            case "polis.ui.legend_damage" -> !damageByChunk().isEmpty();
            case "polis.ui.legend_hunt" -> ClientState.huntCell() != null || !ClientState.quarry().isEmpty();
            case "polis.ui.legend_outposts" -> {
                String here = ClientState.dimension();
                yield ClientState.outposts().stream().anyMatch(outpost -> outpost.dimension().equals(here));
            }
            case "polis.ui.legend_seeps" -> {
                String here = ClientState.dimension();
                yield ClientState.seeps().stream().anyMatch(seep -> seep.dimension().equals(here));
            }
            case "polis.ui.legend_archive" -> {
                String here = ClientState.dimension();
                yield ClientState.archive().stream().anyMatch(old -> old.dimension().equals(here));
            }
            case "polis.ui.legend_marks" -> !Pins.here().isEmpty();
            default -> true;
        };
    }

    /** Whether the stored hidden layers have been pruned to the known ones yet. */
    private static boolean layersPruned;

    /** The hidden layers, pruned once to the layers that exist. */
    private static Set<String> hidden() {
        // The static flag means stored settings are pruned to known layers only once, on the first
        // call.
        if (!layersPruned) {
            layersPruned = true;
            Settings.keepOnlyLayers(layers());
        }
        return Settings.hiddenLayers();
    }

    /** Every layer label there is: the washes and both legend lists. */
    private static Set<String> layers() {
        // Every label the legend can toggle; pruning keeps only these in the hidden set.
        Set<String> known = new HashSet<>();
        for (Wash wash : Wash.values()) known.add(wash.label());
        for (Key key : LEGEND_BEFORE_WASHES) known.add(key.label());
        for (Key key : LEGEND_AFTER_WASHES) known.add(key.label());
        return known;
    }

    private static boolean shows(String label) {
        // A layer shows unless its label is in the hidden set.
        return !hidden().contains(label);
    }

    private void legendRow(Gfx graphics, Rect row, Key key, boolean over) {
        boolean showing = shows(key.label());
        // A hovered row gets a faint band 3 pixels wider than the row.
        if (over) graphics.fill(row.x() - 3, row.y() - 1, row.right() + 3, row.bottom(), Ui.withAlpha(-856090, 34));
        // The swatch is drawn in the wash's own form.
        Rect swatch = new Rect(row.x(), row.y(), 7, 7);
        if (key.form() == Wash.Form.FRAME) {
            Skin.frame(graphics, new Rect(swatch.x() + 1, swatch.y() + 1, swatch.width() - 2, swatch.height() - 2), key.colour());
        } else if (key.form() == Wash.Form.HATCH) {
            // A faint body with diagonal hatch lines over it.
            graphics.fill(swatch.x(), swatch.y(), swatch.right(), swatch.bottom(), Ui.withAlpha(key.colour(), 48));
            // Diagonal lines start every 3 pixels from −6, each clipped to the 7-pixel swatch.
            for (int step = -6; step < 7; step += 3)
                for (int along = 0; along < 7; along++) {
                    int x = swatch.x() + step + along;
                    if (x >= swatch.x() && x < swatch.right()) graphics.fill(x, swatch.y() + along, x + 1, swatch.y() + along + 1, key.colour());
                }
        } else {
            graphics.fill(swatch.x(), swatch.y(), swatch.right(), swatch.bottom(), key.colour());
        }
        Skin.frame(graphics, swatch, -16448251);
        // The check box: filled while the layer is shown.
        Rect box = new Rect(row.right() - 7, row.y(), 7, 7);
        // A shown layer gets a framed, filled box; a hidden one an empty box and dimmer text.
        Skin.frame(graphics, box, showing ? -609188 : -16448251);
        if (showing) graphics.fill(box.x() + 2, box.y() + 2, box.right() - 2, box.bottom() - 2, -609188);
        int wordX = swatch.right() + 4;
        Ui.fitted(graphics, font(), I18n.get(key.label()), wordX, row.y(), box.x() - 3 - wordX, showing ? -5856874 : -11119281, false);
    }

    /** A tap on the legend: a layer's row turns that layer off or back on, the
     *  heading puts every layer back.  {@code true} when the legend took the click. */
    private boolean clickLegend(int mouseX, int mouseY) {
        // Any click inside the plate is taken, even one between rows.
        if (legendPlate == null || !legendPlate.contains(mouseX, mouseY)) return false;
        for (Hit hit : legendHits) {
            if (!hit.bounds().contains(mouseX, mouseY)) continue;
            if (hit.label().isEmpty()) {
                Settings.showEveryLayer();
            } else {
                // Passes whether the layer shows now, so a shown layer is hidden and a hidden one
                // shown.
                Settings.hideLayer(hit.label(), shows(hit.label()));
            }
            screen.rebuild();
            return true;
        }
        return true;
    }

    /**
     * Scroll state and row layout for the mark cards, bound to the area and rows on each draw.
     */
    private final ScrollList<Pins.Pin> markRows = new ScrollList<>(31, 28);
    /**
     * Index-aligned with markCrosses, holding null for death marks, which have no edit button.
     */
    private final List<Rect> markEdits = new ArrayList<>();

    /** The marks tab: one card a mark, newest first, its colour the card's stripe, a cross to remove it. */
    private void drawMarks(Gfx graphics, Rect area) {
        List<Pins.Pin> rows = Pins.here();
        rows = new ArrayList<>(rows);
        // Newest first by the pin's time.
        rows.sort((one, other) -> Long.compare(other.at(), one.at()));
        marksList = area;
        markRows.bind(area, rows);
        markCrosses.clear();
        markEdits.clear();
        markShown.clear();
        if (rows.isEmpty()) {
            EmptyState.draw(graphics, font(), area,
                    EmptyState.Spec.of("map", "polis.ui.no_marks_title", "polis.ui.no_marks_hint"));
            return;
        }
        graphics.enableScissor(area.x(), area.y(), area.right(), area.bottom());
        for (int index = 0; index < rows.size(); index++) {
            Pins.Pin pin = rows.get(index);
            Rect card = markRows.rowAt(index);
            // Cards scrolled out of view are skipped and added to no hit list, so the three lists
            // align with each other, not with rows.
            if (!markRows.showing(card)) continue;
            int stripe = markColour(pin);
            boolean over = card.contains(screen.hoverX(), screen.hoverY());
            Skin.card(graphics, card, screen.hover("mark:" + pin.at(), over), false, stripe);
            graphics.fill(card.x(), card.y(), card.x() + 2, card.bottom(), stripe);
            Rect cross = new Rect(card.right() - 14, card.y() + 4, 10, 10);
            markCrosses.add(cross);
            markShown.add(pin);
            boolean onCross = cross.contains(screen.hoverX(), screen.hoverY());
            Skin.cross(graphics, cross.x() + cross.width() / 2, cross.y() + cross.height() / 2, 3,
                    onCross ? -2857905 : -7370113);
            if (onCross) {
                graphics.setTooltipForNextFrame(Component.translatable("polis.ui.mark_remove"), cross.right(), cross.bottom());
            }
            // The edit button sits just left of the cross; death marks have none.
            Rect edit = pin.death() ? null : new Rect(cross.x() - 3 - 11, card.y() + 3, 11, 11);
            markEdits.add(edit);
            if (edit != null) {
                boolean onEdit = edit.contains(screen.hoverX(), screen.hoverY());
                Glyphs.draw(graphics, Glyphs.Mark.EDIT, edit.x() + edit.width() / 2, edit.y() + edit.height() / 2,
                        onEdit ? -609188 : -7370113);
                if (onEdit) {
                    graphics.setTooltipForNextFrame(Component.translatable("polis.ui.mark_edit"), edit.right(), edit.bottom());
                }
            }
            // The name stops 3 pixels before the edit button, or before the cross on a death mark.
            int end = edit == null ? cross.x() : edit.x();
            Ui.Column inner = new Ui.Column(card.inset(8, 4));
            Rect head = inner.row(10);
            Ui.fitted(graphics, font(), nameOf(pin), head.x(), head.y(), end - 3 - head.x(), -856090);
            Rect where = inner.row(10);
            Ui.text(graphics, font(), where, I18n.get("polis.ui.mark_at", pin.blockX(), pin.blockZ()), ColourPicker.readable(stripe));
        }
        graphics.disableScissor();
        markRows.drawBar(graphics, screen.hoverX(), screen.hoverY());
    }

    /** One siege: an enclosure the server reported, anchored at a chunk. */
    private record Siege(String uuid, String name, int anchorX, int anchorZ, boolean corridor) {}

    /** Parses the reported enclosures; malformed lines are skipped. */
    private static List<Siege> sieges() {
        List<Siege> rows = new ArrayList<>();
        for (String line : ClientState.enclosures()) {
            // Field 3 holds the anchor chunk as x:z; any fifth field marks the siege as corridor.
            String[] parts = line.split(";");
            if (parts.length < 4) continue;
            String[] anchor = parts[3].split(":");
            if (anchor.length < 2) continue;
            try {
                rows.add(new Siege(parts[0], parts[1], Integer.parseInt(anchor[0]), Integer.parseInt(anchor[1]), parts.length >= 5));
            } catch (NumberFormatException ignored) {
                // drop it
            }
        }
        return rows;
    }

    /**
     * Scroll state and row layout for the siege cards.
     */
    private final ScrollList<Siege> siegeRows = new ScrollList<>(31, 28);
    /**
     * True from a shift-press or a click pick until its release; while it is set, drag extends the
     * selection instead of panning.
     */
    private boolean dragSelecting;

    /** The sieges tab: one card a siege, its colour the card's stripe. */
    private void drawSieges(Gfx graphics, Rect area) {
        // The list is parsed afresh from the client state every frame.
        List<Siege> rows = sieges();
        siegeList = area;
        siegeRows.bind(area, rows);
        if (rows.isEmpty()) {
            EmptyState.draw(graphics, font(), area,
                    EmptyState.Spec.of("shield", "polis.ui.no_sieges", "polis.ui.no_sieges_hint"));
            return;
        }
        graphics.enableScissor(area.x(), area.y(), area.right(), area.bottom());
        for (int index = 0; index < rows.size(); index++) {
            Siege siege = rows.get(index);
            Rect card = siegeRows.rowAt(index);
            if (!siegeRows.showing(card)) continue;
            // Corridor and sealed sieges get different stripe and status colours.
            int stripe = siege.corridor() ? -3376729 : -2857905;
            boolean over = card.contains(screen.hoverX(), screen.hoverY());
            // The hover key joins id and anchor, so two entries with one id keep separate hover
            // states.
            Skin.card(graphics, card, screen.hover("siege:" + siege.uuid() + ":" + siege.anchorX() + ":" + siege.anchorZ(), over), false, stripe);
            graphics.fill(card.x(), card.y(), card.x() + 2, card.bottom(), stripe);
            Ui.Column inner = new Ui.Column(card.inset(8, 4));
            Rect head = inner.row(10);
            Ui.fitted(graphics, font(), siege.name(), head.x(), head.y(), head.width(), -856090);
            Rect status = inner.row(10);
            Ui.text(graphics, font(), status, I18n.get(siege.corridor() ? "polis.ui.siege_open" : "polis.ui.siege_sealed", siege.anchorX(), siege.anchorZ()), stripe);
        }
        graphics.disableScissor();
        siegeRows.drawBar(graphics, screen.hoverX(), screen.hoverY());
    }

    /**
     * The reported offences split into fields, keeping lines of at least ten fields that are, as
     * asked, against the player (their own, {@code "o"}) or on ground they answer for ({@code "h"}).
     */
    static List<String[]> journalRows(boolean againstMe) {
        List<String[]> rows = new ArrayList<>();
        for (String raw : ClientState.offences()) {
            String[] parts = raw.split(";");
            // A row is kept only when its field 9 being "h" differs from againstMe: true keeps
            // rows without "h", false keeps only "h" rows.
            if (parts.length < 10 || parts[9].equals("h") == againstMe) continue;
            rows.add(parts);
        }
        return rows;
    }

    /** The title picked by key, falling back to the title under the picked chunk. */
    private Title selectedTitle() {
        // The key pick wins; a missing key falls back to the title now under the picked chunk.
        Title byKey = selectedTitleKey == null ? null : ClientState.titleByKey(selectedTitleKey);
        return byKey != null ? byKey : pickedTitle();
    }

    /**
     * Clicks go first to the log, then the overlay pill, the holder card, the mark and siege
     * lists, the search rows and the legend, and last to the map itself.
     */
    @Override
    boolean click(int mouseX, int mouseY, int button) {
        if (logFace) return log.click(mouseX, mouseY, button);
        if (clickOverlayPill(mouseX, mouseY)) return true;
        // The card must also be inside the plot body, since a scrolled card can extend beyond it.
        if (detailTab == DetailTab.PLOT && holderCard != null && plotBody != null
                && plotBody.contains(mouseX, mouseY) && holderCard.contains(mouseX, mouseY)) {
            screen.follow(holderLink);
            return true;
        }
        if (detailTab == DetailTab.MARKS && marksList != null && marksList.contains(mouseX, mouseY)) {
            for (int index = 0; index < markCrosses.size(); index++) {
                if (markCrosses.get(index).contains(mouseX, mouseY)) {
                    Pins.remove(markShown.get(index));
                    screen.rebuild();
                    return true;
                }
                // The bounds check allows markEdits to be shorter than markCrosses.
                Rect edit = index < markEdits.size() ? markEdits.get(index) : null;
                if (edit != null && edit.contains(mouseX, mouseY)) {
                    editMark(markShown.get(index));
                    return true;
                }
            }
            // A click elsewhere on a card focuses the map on that mark.
            Pins.Pin picked = markRows.pick(mouseX, mouseY);
            if (picked == null) return false;
            showFocus(picked.blockX(), picked.blockZ(), false);
            return true;
        }
        if (detailTab == DetailTab.SIEGES && siegeList != null && siegeList.contains(mouseX, mouseY)) {
            Siege picked = siegeRows.pick(mouseX, mouseY);
            if (picked == null) return false;
            detailTab = DetailTab.PLOT;
            // The anchor is a chunk; focus on its block coordinates.
            showFocus(picked.anchorX() << 4, picked.anchorZ() << 4, true);
            return true;
        }
        // Search rows come from the last frame's drawSearch.
        for (int index = 0; index < foundRows.size(); index++) {
            if (foundRows.get(index).contains(mouseX, mouseY)) {
                goTo(foundShown.get(index));
                screen.rebuild();
                return true;
            }
        }
        if (clickLegend(mouseX, mouseY)) return true;
        if (landMap != null && landMap.contains(mouseX, mouseY)) {
            // A click on any overlay over the map is swallowed here; the overlay's own handling
            // ran above or runs through its widget.
            if (overlaid(mouseX, mouseY)) return true;
            if (placing && button == 0) {
                // floor keeps negative fractions in the right block.
                markAt((int) Math.floor(camera.blockAtX(mouseX)), (int) Math.floor(camera.blockAtZ(mouseY)));
                return true;
            }
            // A shift-press within reach of the player starts a selection; any other press is
            // held here and only acts on release, or pans if it turns into a drag.
            int pressedX = camera.chunkAtX(mouseX);
            int pressedZ = camera.chunkAtZ(mouseY);
            // Selection starts only with shift and the left button, on a chunk within 16 of the
            // player on both axes.
            if (button == 0 && Screen.hasShiftDown()
                    && inReachX(pressedX) == pressedX && inReachZ(pressedZ) == pressedZ) {
                beginSelection(pressedX, pressedZ);
                return true;
            }
            // The press is held here; release decides between a pick, a menu or a zoom unless drag
            // turns it into a pan.
            pressButton = button;
            pressX = mouseX;
            pressY = mouseY;
            panning = false;
            return true;
        }
        return false;
    }

    /** The press held on the map: which button, where it began, and whether it became a pan. */
    private int pressButton = -1;
    /**
     * The screen point where the held press began.
     */
    private double pressX, pressY;
    /**
     * True once the held press has moved at least 3 pixels and is panning.
     */
    private boolean panning;
    private static final double CLICK_SLOP = 3.0D;
    private static final int MENU_FACTS = 3;

    /** Starts a drag selection at a chunk and picks it. */
    private void beginSelection(int chunkX, int chunkZ) {
        // The corners start equal, so hasSelection stays false until the drag moves to another
        // chunk.
        byHand();
        pickedChunkX = chunkX;
        pickedChunkZ = chunkZ;
        selAnchorX = chunkX;
        selAnchorZ = chunkZ;
        selEndX = chunkX;
        selEndZ = chunkZ;
        dragSelecting = true;
        pick(chunkX, chunkZ);
    }

    /** A chunk held within sixteen chunks of the player's. */
    private static int inReachX(int chunkX) {
        // Clamps to within 16 chunks of the player; callers compare the result to the input to
        // test reach.
        return Mth.clamp(chunkX, ClientState.chunkX() - 16, ClientState.chunkX() + 16);
    }

    /**
     * The Z twin of inReachX.
     */
    private static int inReachZ(int chunkZ) {
        return Mth.clamp(chunkZ, ClientState.chunkZ() - 16, ClientState.chunkZ() + 16);
    }

    private void pick(int chunkX, int chunkZ) {
        // Records the pick and its title. A pick inside the current focus only stops its pulse;
        // elsewhere the focus follows the picked parcel or is dropped.
        pickedChunkX = chunkX;
        pickedChunkZ = chunkZ;
        // Select the title under the clicked chunk, if any.
        Title title = ClientState.titleAtChunk(chunkX, chunkZ);
        selectedTitleKey = title == null ? null : title.key();
        // A pick inside the focused place clears the focus time; elsewhere the picked place is followed.
        if (focusCells().contains(packed(chunkX, chunkZ))) {
            focusAt = -1L;
        } else {
            followPlace(title);
        }
    }

    /**
     * While a selection drags, the end corner follows; otherwise a held press becomes a pan after
     * 3 pixels of travel.
     */
    @Override
    boolean drag(final double mx, final double my, final int button, final double dx, final double dy) {
        if (LandPane.logFace) {
            return log.drag(mx, my, button, dx, dy);
        }
        if (this.landMap == null) {
            return false;
        }

        if (this.dragSelecting && button == 0) {
            if (LandPane.selAnchorX != null && LandPane.selAnchorZ != null) {
                // The pointer is clamped to the map and the chunk to the player's reach, so
                // dragging past either edge stops at its limit.
                final int mapX = Mth.clamp((int) mx, this.landMap.x(), this.landMap.right() - 1);
                final int mapZ = Mth.clamp((int) my, this.landMap.y(), this.landMap.bottom() - 1);
                final int chunkX = LandPane.inReachX(LandPane.camera.chunkAtX(mapX));
                final int chunkZ = LandPane.inReachZ(LandPane.camera.chunkAtZ(mapZ));
                // Only a new end chunk updates the selection, and only an open plate rebuilds.
                if (LandPane.selEndX == null || chunkX != LandPane.selEndX || chunkZ != LandPane.selEndZ) {
                    LandPane.selEndX = chunkX;
                    LandPane.selEndZ = chunkZ;
                    // The plot panel counts the ringed plots: redraw it with the rectangle.
                    if (LandPane.detailOpen) {
                        this.screen.rebuild();
                    }
                }
            }
            return true;
        }

        // A pan needs the same button as the held press and the pointer on the frame.
        if (this.pressButton != button || !onFrame(mx, my)) {
            return false;
        }
        if (!this.panning) {
            // Moves under 3 pixels are still a click.
            if (Math.hypot(mx - this.pressX, my - this.pressY) < 3) {
                return true;
            }
            this.panning = true;
            byHand();
            // The first pan catches up with everything moved since the press.
            LandPane.camera.dragBy(mx - this.pressX, my - this.pressY);
            return true;
        }
        // After the first catch-up, each drag delta moves the camera directly.
        LandPane.camera.dragBy(dx, dy);
        return true;
    }

    /**
     * Ends a selection or a pan, or turns a held press into a zoom, a pick or a menu at the press
     * point.
     */
    @Override
    void release(final int button) {
        if (LandPane.logFace) {
            this.log.release(button);
            return;
        }
        // Ending a selection drag opens the plate so the batch readout shows.
        if (this.dragSelecting) {
            this.dragSelecting = false;
            LandPane.detailOpen = true;
            this.screen.rebuild();
            return;
        }
        // A release from a different button than the held press is ignored.
        if (button != this.pressButton) {
            return;
        }
        this.pressButton = -1;
        if (this.panning) {
            this.panning = false;
            return;
        }

        // Uses the press point, not the release point, to find the chunk.
        final int cx = LandPane.camera.chunkAtX(this.pressX);
        final int cz = LandPane.camera.chunkAtZ(this.pressY);
        if (button == 0 && LandPane.camera.cell() < 4.0f) {
            // Too far out to read a plot: a left click zooms in instead of doing nothing.
            byHand();
            // Two zoom steps around the press point.
            LandPane.camera.zoomBy(2.0f, this.pressX, this.pressY);
        } else if (button == 0) {
            // A plain left click clears any selection and picks the chunk through beginSelection,
            // then ends the drag at once and opens the plate.
            LandPane.clearSelection();
            this.beginSelection(cx, cz);
            this.dragSelecting = false;
            LandPane.detailOpen = true;
            this.screen.rebuild();
        } else if (button == 1 && LandPane.camera.cell() < 4.0f) {
            // Same reason, same answer: too far out to know which plot was meant.
            this.openFarMenu(this.pressX, this.pressY);
        } else if (button == 1) {
            this.openMenu(cx, cz, this.pressX, this.pressY);
        }
    }

    /** The right-click menu when zoomed out too far to pick a single plot. */
    private void openFarMenu(final double mx, final double my) {
        // floor keeps negative fractions in the right block.
        final double wx = LandPane.camera.blockAtX(mx);
        final double wz = LandPane.camera.blockAtZ(my);
        final int blockX = (int) Math.floor(wx);
        final int blockZ = (int) Math.floor(wz);
        final List<Popover.Item> items = new ArrayList<>();
        // Zoom, mark, centre and copy: no plot can be picked this far out.
        items.add(new Popover.Item(Component.translatable("polis.ui.menu_zoom"), () -> {
            LandPane.byHand();
            // Four zoom steps around the click point.
            LandPane.camera.zoomBy(4.0f, mx, my);
        }));
        items.add(new Popover.Item(Component.translatable("polis.ui.mark_here"), () -> this.markAt(blockX, blockZ)));
        items.add(new Popover.Item(Component.translatable("polis.ui.menu_centre"), () -> {
            LandPane.byHand();
            // Centres on the clicked point's chunk.
            LandPane.camera.lookAt(Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16));
        }));
        items.add(new Popover.Item(
                Component.translatable("polis.ui.menu_copy"),
                () -> Minecraft.getInstance().keyboardHandler.setClipboard(blockX + " " + blockZ)
        ));

        this.screen.openPopover(new Popover(
                I18n.get("polis.ui.menu_at", blockX, blockZ),
                List.of(I18n.get("polis.ui.menu_far_zoom")),
                items,
                (int) mx,
                (int) my
        ));
    }

    /**
     * The right-click menu: names what is under the cursor and offers the actions that can be
     * taken there.
     */
    private void openMenu(final int cx, final int cz, final double mx, final double my) {
        // Inside the selection the menu acts on the whole rectangle; elsewhere the selection is
        // dropped and the chunk picked before the header and actions are chosen.
        final boolean inRect = hasSelection() && inSelection(cx, cz);
        // Right-clicking outside the ringed rectangle is a different question: collapse it back to
        // this one plot.
        if (!inRect) {
            LandPane.clearSelection();
            this.pick(cx, cz);
        }

        final int blockX = (int) Math.floor(LandPane.camera.blockAtX(mx));
        final int blockZ = (int) Math.floor(LandPane.camera.blockAtZ(my));
        final Title title = ClientState.titleAtChunk(cx, cz);

        // The header names what is under the cursor: a selection, a plot, a commons, or the wild.
        final List<String> facts = new ArrayList<>();
        final String header;
        if (inRect) {
            // Corners are inclusive.
            final int width = Math.abs(LandPane.selEndX - LandPane.selAnchorX) + 1;
            final int height = Math.abs(LandPane.selEndZ - LandPane.selAnchorZ) + 1;
            header = Plural.get("polis.ui.menu_selection", width * height);
        } else if (ClientState.darkChunk(cx, cz)) {
            // Withheld land is not shown as free.
            header = I18n.get("polis.ui.mark_dark");
            facts.add(I18n.get("polis.ui.menu_dark_why"));
        } else if (title == null && ClientState.commonsAt(cx, cz) != null) {
            final String name = ClientState.commonsAt(cx, cz).name();
            header = name.isEmpty() ? I18n.get("polis.ui.legend_commons") : name;
            facts.add(I18n.get("polis.ui.menu_commons_why"));
        } else if (title == null) {
            header = I18n.get("polis.ui.menu_free");
            // Free ground beyond 16 chunks of the player says it is out of reach.
            if (LandPane.inReachX(cx) != cx || LandPane.inReachZ(cz) != cz) {
                facts.add(I18n.get("polis.ui.menu_far"));
            }
        } else {
            header = title.ownerName();
            // The same status line the info panel shows, kept to a few lines.
            final String status = this.standing(title);
            if (!status.isEmpty()) {
                // Splits on the separator standing() joins with and keeps at most three facts.
                final List<String> lines = List.of(status.split(" · "));
                facts.addAll(lines.subList(0, Math.min(3, lines.size())));
            }
        }

        // A pin here is the thing to act on, not the chunk under it.
        Pins.Pin under = null;
        for (final Map.Entry<Pins.Pin, int[]> drawn : this.pinsDrawn.entrySet()) {
            final int[] at = drawn.getValue();
            // Finds the first pin whose point is within 7 pixels sideways and whose point lies
            // from 2 pixels above the pointer to 12 below it, which covers the head above the
            // point.
            if (Math.abs(at[0] - mx) <= 7 && at[1] - my >= -2 && at[1] - my <= 12) {
                under = drawn.getKey();
                facts.add(0, I18n.get("polis.ui.menu_mark", LandPane.nameOf(under)));
                break;
            }
        }

        // An outpost here on top: what it belongs to, and that it stands.
        for (final Map.Entry<Outpost, int[]> entry : this.outpostsDrawn.entrySet()) {
            final int[] at = entry.getValue();
            // The outpost's hit box covers the pole and flag around its foot.
            if (mx >= at[0] - 1 && mx <= at[0] + 5 + 2 && my >= at[1] - 8 && my <= at[1] + 2) {
                facts.add(
                        0,
                        I18n.get(
                                "polis.ui.menu_outpost",
                                ClientState.outpostLabel(entry.getKey()),
                                LandPane.outpostWords(entry.getKey())
                        )
                );
                break;
            }
        }

        // Where it is, so a copied name or a shared screenshot points somewhere real.
        facts.add(I18n.get("polis.ui.menu_at", blockX, blockZ));

        final List<Popover.Item> items = new ArrayList<>();
        // Pin actions first — they are about the thing actually under the cursor. Death marks
        // can be removed, never retitled.
        if (under != null) {
            final Pins.Pin mark = under;
            if (!mark.death()) {
                items.add(new Popover.Item(Component.translatable("polis.ui.mark_edit"), () -> this.editMark(mark)));
            }
            items.add(new Popover.Item(Component.translatable("polis.ui.mark_remove"), () -> {
                Pins.remove(mark);
                this.screen.rebuild();
            }));
        }
        // Then what you can do here.
        for (final Act action : this.plotActs()) {
            if (action.active()) {
                items.add(new Popover.Item(action.label(), action.run()));
            }
        }
        items.add(new Popover.Item(Component.translatable("polis.ui.menu_details"), () -> {
            LandPane.detailTab = DetailTab.PLOT;
            LandPane.detailOpen = true;
            this.screen.rebuild();
        }));
        // The log history of this single plot, for those who may read its log.
        if (!inRect && title != null && LandPane.readsLogOf(title)) {
            final String dimension = ClientState.dimension();
            items.add(new Popover.Item(Component.translatable("polis.ui.log_history_here"), () -> {
                // Sets the log to this chunk, then switches to the log face, running the map's
                // cleanup.
                LogView.showChunk(dimension, cx, cz);
                this.turnTo(true);
                this.screen.rebuild();
            }));
        }
        items.add(new Popover.Item(Component.translatable("polis.ui.mark_here"), () -> this.markAt(blockX, blockZ)));
        // Recentre and copy the coordinates: available anywhere.
        items.add(new Popover.Item(Component.translatable("polis.ui.menu_centre"), () -> {
            LandPane.byHand();
            LandPane.camera.lookAt(cx, cz);
        }));
        items.add(new Popover.Item(
                Component.translatable("polis.ui.menu_copy"),
                () -> Minecraft.getInstance().keyboardHandler.setClipboard(blockX + " " + blockZ)
        ));

        this.screen.openPopover(new Popover(header, facts, items, (int) mx, (int) my));

        // An open plot panel redraws for what was just picked.
        if (LandPane.detailOpen) {
            this.screen.rebuild();
        }
    }

    /**
     * Whether the player may read this title's log: log investigators, its owner, and members of
     * the owning group.
     */
    private static boolean readsLogOf(final Title title) {
        // Investigators read every log; otherwise a player id is needed and must be the owner or a
        // member of the owning group.
        if (ClientState.investigatesLog()) {
            return true;
        }

        final UUID me = ClientState.selfId();
        if (me == null) {
            return false;
        }
        if (me.equals(title.owner())) {
            return true;
        }

        final Group body = ClientState.groupById(title.owner());
        return body != null && body.isMember(me);
    }

    /**
     * The plot page, sieges and marks lists take the wheel over their area first; only the bare
     * map zooms.
     */
    @Override
    boolean scroll(final double mx, final double my, final double time) {
        if (LandPane.logFace) {
            return this.log.scroll(mx, my, time);
        }
        if (LandPane.detailTab == DetailTab.PLOT && this.plotBody != null && this.plotBody.contains(mx, my)) {
            // Each notch moves 22 pixels, and a positive amount scrolls up.
            final int most = Math.max(0, this.plotHeight - this.plotBody.height());
            this.plotScroll = Mth.clamp(this.plotScroll - (int) Math.round(time * 11.0 * 2.0), 0, most);
            return true;
        }
        if (LandPane.detailTab == DetailTab.SIEGES && this.siegeList != null && this.siegeList.contains(mx, my)) {
            return this.siegeRows.scrollBy(time);
        }
        if (LandPane.detailTab == DetailTab.MARKS && this.marksList != null && this.marksList.contains(mx, my)) {
            return this.markRows.scrollBy(time);
        }
        if (!this.onMap(mx, my)) {
            // Outside the map there is nothing to zoom.
            return false;
        }
        byHand();
        // One wheel event zooms at most one step, around the pointer.
        LandPane.camera.zoomBy((float) Mth.clamp(time, -1, 1), mx, my);
        this.screen.rebuild();
        return true;
    }

    /**
     * Handled keys fall through to a shared rebuild; keys not handled return false to the caller.
     */
    @Override
    boolean key(final int code) {
        if (LandPane.logFace) {
            return this.log.key(code);
        }

        switch (code) {
            case GLFW.GLFW_KEY_ESCAPE:
                // Deepest first: back, then placing, then the search, then the selection, then a
                // picked chunk, then the focus, then the panel.
                if (back()) {
                    return true;
                }
                if (LandPane.placing) {
                    LandPane.placing = false;
                    break;
                }
                if (!LandPane.query.isEmpty()) {
                    LandPane.query.clear();
                    break;
                }
                if (LandPane.hasSelection()) {
                    LandPane.clearSelection();
                    break;
                }
                if (LandPane.pickedChunkX != null) {
                    LandPane.pickedChunkX = null;
                    LandPane.pickedChunkZ = null;
                    selectedTitleKey = null;
                    break;
                }
                if (LandPane.focusX != null) {
                    LandPane.forgetFocus();
                    break;
                }
                // With nothing left to close, Escape is not handled.
                if (!LandPane.detailOpen) {
                    return false;
                }
                LandPane.detailOpen = false;
                break;
            case GLFW.GLFW_KEY_ENTER:
            case GLFW.GLFW_KEY_KP_ENTER:
                // Enter jumps to the first search answer.
                if (LandPane.query.value().trim().isEmpty()) {
                    return false;
                }
                final List<MapSearch.Found> answers = MapSearch.look(LandPane.query.value());
                if (answers.isEmpty()) {
                    // A query with no answers takes Enter without a rebuild.
                    return true;
                }
                this.goTo(answers.get(0));
                break;
            case GLFW.GLFW_KEY_UP:
                // Each arrow pans one chunk.
                this.nudgeMap(0, -1);
                break;
            case GLFW.GLFW_KEY_DOWN:
                this.nudgeMap(0, 1);
                break;
            case GLFW.GLFW_KEY_LEFT:
                this.nudgeMap(-1, 0);
                break;
            case GLFW.GLFW_KEY_RIGHT:
                this.nudgeMap(1, 0);
                break;
            default:
                return false;
        }
        this.screen.rebuild();
        return true;
    }

    @Override
    boolean back() {
        // Only a covering plate closes here; a side plate stays open.
        if (LandPane.logFace) {
            return this.log.back();
        }
        // A detail panel covering the map closes first.
        if (this.covering && LandPane.detailOpen) {
            LandPane.detailOpen = false;
            this.screen.rebuild();
            return true;
        }
        return false;
    }

    @Override
    boolean ownsVerticalArrows() {
        // Up and down always belong to this pane, even on the log face.
        return true;
    }

    /** Pans the map by whole chunks. */
    private void nudgeMap(final int chunksEast, final int chunksSouth) {
        byHand();
        // lookBy takes blocks, so one chunk is 16.
        LandPane.camera.lookBy(chunksEast * 16.0, chunksSouth * 16.0);
    }

    /** Leaving the pane: the log page, or the map's transient state. */
    @Override
    void leave() {
        // On the log face only the log is left; the map keeps its state.
        if (LandPane.logFace && this.log != null) {
            this.log.leave();
            return;
        }
        this.leaveMap();
    }

    @Override
    void tick() {
        // Only the log needs ticking; the map redraws from state each frame.
        if (LandPane.logFace && this.log != null) {
            this.log.tick();
        }
    }

    @Override
    long dataRevision() {
        // The map face adds the log revision times 7 to the state revision, so a change in either
        // changes the value.
        return LandPane.logFace && this.log != null
                ? this.log.dataRevision()
                : ClientState.revision() + ClientState.logRevision() * 7L;
    }

    private void leaveMap() {
        // An in-flight drag has no release to receive it: drop it now.
        this.dragSelecting = false;
        // Lists start at the top next time they are shown.
        this.siegeRows.reset();
        this.markRows.reset();
        LandPane.query.clear();
        LandPane.placing = false;
    }

    /** The window closed, not merely the tab: release what the map holds. */
    @Override
    void closed() {
        // Closing also releases the log, the ground canvas and the map tiles, and puts the camera
        // back to following.
        if (this.log != null) {
            this.log.closed();
        }
        this.ground.close();
        // The camera goes back to following.
        if (!LandPane.camera.following()) {
            LandPane.camera.follow();
        }
        MapTiles.flush();
    }

    @Override
    GuideTopic guideTopic() {
        // The log face shows its own guide topic.
        return LandPane.logFace && this.log != null ? this.log.guideTopic() : GuideTopic.LAND;
    }
}
