package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.lordedex.client.ClientState;
import net.lordedex.client.Pins;
import net.lordedex.group.Group;
import net.lordedex.land.Title;
import net.lordedex.money.Currency;

/**
 * The land pane: a map face with its control rail, search box and foldable detail plate,
 * and a log face, switched by a two-tab strip.
 */
final class LandPane extends Pane {

    /** 0 = map, 1 = the log. */
    private SegmentedTabs faces(int width) {
        return screen.denseTabsFor(width, "polis.ui.face_map", "polis.ui.journal_deeds");
    }

    /** Width the face switch needs: both labels side by side, at most half the row. */
    private int facesWidthFor(int rowWidth) {
        int wanted = Ui.buttonWidth(font(), I18n.get("polis.ui.face_map"))
                + Ui.buttonWidth(font(), I18n.get("polis.ui.journal_deeds")) + 6 + 4;
        return Math.min(wanted, rowWidth / 2);
    }

    private static final int CONTROL = 14;

    /** While the animation clock is before this, each build settles the camera on the focus. */
    private static long fitUntil = -1;

    private Rect stayPill;

    private List<net.lordedex.land.Title> ways = List.of();

    private static boolean legendOpen;

    private Rect legendPlate;

    private final MapCanvas ground = new MapCanvas("land");
    private static final MapCamera camera = new MapCamera();
    private int hoveredChunkX;
    private int hoveredChunkZ;
    private static String selectedTitleKey;

    // The chunk last picked on the map; the detail plate reads it.
    private static Integer pickedChunkX;
    private static Integer pickedChunkZ;

    private enum DetailTab {
        PLOT("polis.ui.plot"), SIEGES("polis.ui.sieges"), MARKS("polis.ui.marks");
        private final String label;
        DetailTab(String label) { this.label = label; }
    }

    private static DetailTab detailTab = DetailTab.PLOT;

    private Rect landMap;
    /** The map's drawing field, inset by one pixel from its frame. */
    private Rect mapGrid;
    private int landCell;
    /** The top row holding the face switch. */
    private Rect standingRow;
    /** The message log shown on the log face. */
    private LogView log;
    /** Whether the log face is showing instead of the map. */
    private static boolean logFace;
    private int facesWidth;
    /** The inner area of the detail plate; null when folded. */
    private Rect landDetail;
    /** True when the detail plate takes the whole map area. */
    private boolean covering;

    private boolean foldsDeep(int plateWidth) {
        int inner = plateWidth - 12;
        return tabStrip(inner).rows() > 2;
    }

    private static boolean detailOpen;
    /** The detail plate laid over the map's right side; null when folded. */
    private Rect detailPlate;

    private Rect mapControls;
    /** True while the next map click places a mark. */
    private static boolean placing;

    void showMap() { turnTo(false); }

    static void openOn(boolean onLog) { logFace = onLog; }
    void showLog() { turnTo(true); }

    /** Switches faces, letting the face being left clean up first. */
    private void turnTo(boolean picked) {
        if (picked != logFace) {
            if (logFace && log != null) log.leave(); else if (!logFace) leaveMap();
            logFace = picked;
        }
    }

    @Override
    void build(Rect area) {
        content = area;
        if (log == null) log = new LogView(screen, this::showOverlay);
        Ui.Column cut = new Ui.Column(content);
        facesWidth = facesWidthFor(area.width());
        SegmentedTabs ctrl = faces(facesWidth);
        standingRow = cut.row(Math.max(13, ctrl.height()), 3);
        screen.addTabs(ctrl, new Rect(standingRow.right() - facesWidth, standingRow.y(), facesWidth, ctrl.height()),
                logFace ? 1 : 0,
                index -> { turnTo(index == 1); screen.rebuild(); });

        if (logFace) {
            landMap = null; mapGrid = null; detailPlate = null; landDetail = null;
            log.build(cut.rest());
            return;
        }

        Rect room = cut.rest();
        Rect cartogramArea = room;
        landMap = cartogramArea;
        mapGrid = landMap.inset(1);
        covering = detailOpen && coversMap(cartogramArea);
        detailPlate = detailOpen ? plateOver(cartogramArea) : null;
        landDetail = detailPlate == null ? null : detailPlate.inset(6, 4);
        camera.frame(mapGrid, stage());
        landCell = camera.cellPx();
        if (Anim.now() < fitUntil) settleOnFocus();

        buildMapControls();
        buildSearch();
        if (landDetail != null) buildLandActions(landDetail);
    }

    private Rect plateOver(Rect map) {
        if (covering) return map;
        int most = map.width() * 3 / 5;
        int width = Mth.clamp(map.width() * 42 / 100, 118, 230);
        // Widen in steps while the tabs would wrap deeper than two rows, up to three fifths of the map.
        while (width + 6 <= most && foldsDeep(width)) width += 6;
        return new Rect(map.right() - width, map.y(), width, map.height());
    }

    private boolean coversMap(Rect map) {
        return Layout.of(screen.width) == Layout.COMPACT || map.width() < 300;
    }

    private Rect coverFold() {
        return new Rect(detailPlate.right() - 3 - CONTROL, landMap.y() + 4, CONTROL, CONTROL);
    }

    /** When covering, the tabs stop short of the fold button in the corner. */
    private int tabsWidth(Rect detail) {
        if (covering && detailPlate != null) {
            return Math.max(0, coverFold().x() - 3 - detail.x());
        }
        return detail.width();
    }

    /** The control rail's left edge: beside the detail plate when it is there, else in from the map's right. */
    private int controlsLeft() {
        return (detailPlate == null ? landMap.right() : detailPlate.x()) - 18;
    }

    /** The area the camera fits into: the map minus a side plate. */
    private Rect stage() {
        return (detailPlate == null || covering)
                ? mapGrid : mapGrid.withWidth(Math.max(60, detailPlate.x() - mapGrid.x()));
    }

    private boolean overlaid(double pointX, double pointY) {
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
        return onFrame(pointX, pointY) && !overlaid(pointX, pointY);
    }

    /** Inside the map's frame and off the detail plate. */
    private boolean onFrame(double pointX, double pointY) {
        return landMap != null && landMap.contains(pointX, pointY)
            && !over(detailPlate, pointX, pointY);
    }

    private void buildMapControls() {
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
        int size = CONTROL, gap = 2;
        int x = controlsLeft(), y = landMap.y() + 4;
        final int top = y;
        PolisButton fold = new PolisButton(new Rect(x, y, size, size), Component.empty(),
                PolisButton.Style.MAP, () -> { detailOpen = !detailOpen; screen.rebuild(); });
        fold.mark(detailOpen ? Glyphs.Mark.CHEVRON_RIGHT : Glyphs.Mark.CHEVRON_LEFT)
            .tip(detailOpen ? "polis.ui.map_fold" : "polis.ui.map_unfold").selected(detailOpen);
        screen.addWidget(fold);
        y += size + gap + 4;
        PolisButton zoomIn = new PolisButton(new Rect(x, y, size, size), Component.empty(),
            PolisButton.Style.MAP, () -> nudgeZoom(1f));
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
        PolisButton centreBtn = new PolisButton(new Rect(x, y, size, size), Component.empty(),
                PolisButton.Style.MAP, () -> { camera.follow(); byHand(); screen.rebuild(); });
        centreBtn.mark(Glyphs.Mark.HERE).tip("polis.ui.recentre").enabledWhen(
            () -> camera.following() ? Component.translatable("polis.ui.why_following") : null);
        screen.addWidget(centreBtn);
        y += size + gap;
        PolisButton mine = new PolisButton(new Rect(x, y, size, size), Component.empty(),
                PolisButton.Style.MAP, this::openMyLand);
        mine.mark(Glyphs.Mark.HOLDINGS).tip("polis.ui.my_land").refused(
            myHoldings().isEmpty() ? Component.translatable("polis.ui.why_no_land_here") : null);
        screen.addWidget(mine);
        y += size + gap;
        PolisButton markBtn = new PolisButton(new Rect(x, y, size, size), Component.empty(),
                PolisButton.Style.MAP, this::markHere);
        markBtn.mark(Glyphs.Mark.MARK).tip(placing ? "polis.ui.mark_cancel" : "polis.ui.mark_here")
            .selected(placing);
        markBtn.enabledWhen(() -> Pins.full() && !placing
            ? Component.translatable("polis.ui.why_marks_full") : null);
        screen.addWidget(markBtn);
        y += size + gap;
        int off = hidden().size();
        screen.addWidget(new PolisButton(new Rect(x, y, size, size), Component.empty(),
                PolisButton.Style.MAP, () -> {
                    legendOpen = !legendOpen; screen.rebuild();
                }).mark(Glyphs.Mark.KEY).tip(off == 0 ? Component.translatable("polis.ui.legend")
                        : Component.translatable(Plural.key("polis.ui.legend_showing", off), off))
                .selected(legendOpen || off > 0));
        // Optional buttons below, each shown only while its fact holds and the rail has room.
        List<List<int[]>> ways = ClientState.ownCorridorPaths();
        if (!ways.isEmpty() && roomFor(y + size + gap + 4, size)) {
            y += size + gap + 4;
            int[] mouth = ways.get(0).get(ways.get(0).size() - 1);
            PolisButton jump = new PolisButton(new Rect(x, y, size, size), Component.empty(),
                    PolisButton.Style.MAP, () -> showFocus(mouth[0] << 4, mouth[1] << 4, false));
            jump.mark(Glyphs.Mark.WAY).tip(Component.translatable("polis.ui.jump_way_out",
                    mouth[0] << 4, mouth[1] << 4));
            screen.addWidget(jump);
        }
        List<ClientState.Intrusion> live = ClientState.liveIntrusions();
        if (!live.isEmpty() && roomFor(y + size + gap + 4, size)) {
            y += size + gap + 4;
            PolisButton jump = new PolisButton(new Rect(x, y, size, size), Component.empty(),
                    PolisButton.Style.MAP, () -> jumpTo(live.get(0)));
            jump.mark(Glyphs.Mark.ALARM).tip(Component.translatable("polis.ui.jump_intrusion",
                    live.size(), live.get(0).who()));
            screen.addWidget(jump);
        }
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
        return landMap != null && y + size <= landMap.bottom() - 4;
    }

    /** Toggles mark placing. */
    private void markHere() { placing = !placing; screen.rebuild(); }

    private void markAt(int blockX, int blockZ) {
        placing = false;
        screen.push(MarkModal.place((name, colour) -> {
            if (!Pins.add(name, blockX, blockZ, colour))
                ClientState.notice("polis.err.marks_full", List.of(String.valueOf(64)), true);
        }));
    }

    /** Opens the editor on a pin; death pins are not editable. */
    private void editMark(Pins.Pin pin) {
        if (pin.death()) return;
        screen.push(MarkModal.edit(pin, (name, colour) -> Pins.edit(pin, name, colour)));
    }

    private Rect searchBox;
    private final List<Rect> foundRows = new ArrayList<>();
    private final List<MapSearch.Found> foundShown = new ArrayList<>();
    private Rect foundPlate;
    private Rect noteStrip;

    private void buildSearch() {
        searchBox = null;
        if (covering) return;
        // Fit the box left of the control rail; below a useful width there is no box.
        int room = controlsLeft() - landMap.x() - 8;
        int width = Math.min(Mth.clamp(landMap.width() * 30 / 100, 96, 170), room);
        if (width < 80) return;
        searchBox = new Rect(landMap.x() + 4, landMap.y() + 4, width, 16);
        PolisField.Box field = PolisField.bare(font(), searchBox,
            Component.translatable("polis.ui.hint_find"));
        field.setMaxLength(40);
        query.bind(field);
        screen.addWidget(field);
    }

    private static final Draft query = new Draft();

    private static final int UNDER_TABS = 2;

    /** Draws the search results as a list below the box. */
    private void drawSearch(Gfx graphics) {
        foundPlate = null;
        if (searchBox == null) return;
        List<MapSearch.Found> answers = MapSearch.look(query.value());
        if (answers.isEmpty()) {
            if (!query.value().trim().isEmpty()) sayNothingFound(graphics);
            return;
        }
        int stride = 22;
        int top = searchBox.bottom() + 2;
        int showing = Math.min(answers.size(), (mapGrid.bottom() - top - 8) / stride);
        if (showing < 1) return;
        answers = answers.subList(0, showing);

        int totalH = showing * stride + UNDER_TABS * 2;
        Rect plate = new Rect(searchBox.x(), top, searchBox.width(), totalH);
        foundPlate = plate;
        Skin.plate(graphics, plate, Ui.withAlpha(0xFF1F1F1D, 244), Ui.withAlpha(0xFF0C0C0B, 244), 0xFF5E5C54);

        Ui.Column rows = new Ui.Column(plate.inset(3, UNDER_TABS));
        for (MapSearch.Found answer : answers) {
            Rect row = rows.row(stride);
            foundRows.add(row);
            foundShown.add(answer);
            if (row.contains(screen.hoverX(), screen.hoverY())) Ui.surface(graphics, row, 0x28FFFFFF);
            graphics.fill(row.x(), row.y(), row.x() + 2, row.bottom(), answer.colour());
            int answerRoom = row.width() - 8;
            Ui.fitted(graphics, font(), answer.label(), row.x() + 6, row.y() + 1, answerRoom, 0xFFF2EFE6);
            Ui.fitted(graphics, font(), answer.note(), row.x() + 6, row.y() + 9 + 2, answerRoom, 0xFF8F8A7F);
        }
    }

    /** Shows a "nothing found" plate under the box. */
    private void sayNothingFound(Gfx graphics) {
        int h = 15;
        int top = searchBox.bottom() + 2;
        if (mapGrid.bottom() - top - 8 < h) return;
        Rect plate = new Rect(searchBox.x(), top, searchBox.width(), h);
        foundPlate = plate;
        Skin.plate(graphics, plate, Ui.withAlpha(0xFF1F1F1D, 244), Ui.withAlpha(0xFF0C0C0B, 244), 0xFF5E5C54);
        String none = I18n.get("polis.ui.search_none");
        Rect row = new Rect(plate.x() + 6, plate.y() + 3, plate.width() - 12, 9);
        Ui.fitted(graphics, font(), none, row.x(), row.y(), row.width(), 0xFF8F8A7F);
    }

    /** Clears the search and focuses the map on the chosen result. */
    private void goTo(MapSearch.Found answer) {
        query.clear();
        detailTab = DetailTab.PLOT;
        showFocus(answer.blockX(), answer.blockZ(), answer.whole());
    }

    private void jumpTo(ClientState.Intrusion intrusion) {
        showFocus(intrusion.blockX(), intrusion.blockZ(), false);
    }

    /** One zoom step around the stage's own centre. */
    private void nudgeZoom(float notches) {
        byHand();
        camera.zoomBy(notches, camera.stageX(), camera.stageY());
        screen.rebuild();
    }

    /** Titles held by the player or a group they can bind, grouped by holder ("h" or "c" plus the owner id). */
    private static Map<String, List<net.lordedex.land.Title>> myHoldings() {
        Map<String, List<net.lordedex.land.Title>> byHolder = new LinkedHashMap<>();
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
        Map<String, List<net.lordedex.land.Title>> byHolder = myHoldings();
        if (byHolder.isEmpty()) return;
        List<ChoiceModal.Option> options = new ArrayList<>();
        Map<String, net.lordedex.land.Title> centres = new LinkedHashMap<>();
        for (Map.Entry<String, List<net.lordedex.land.Title>> e : byHolder.entrySet()) {
            List<net.lordedex.land.Title> held = e.getValue();
            net.lordedex.land.Title centre = middleOf(held);
            centres.put(centre.key(), centre);
            net.lordedex.land.Title sample = held.get(0);
            int forSale = 0;
            for (net.lordedex.land.Title t : held) if (t.forSale()) forSale++;
            options.add(new ChoiceModal.Option(sample.ownerName(), centre.key(),
                held.size() == 1
                    ? I18n.get("polis.ui.land_at", centre.blockX(), centre.blockZ())
                    : Plural.get("polis.ui.holding_of", held.size(),
                        held.size(), centre.blockX(), centre.blockZ())
                      + (forSale > 0 ? " \u00b7 " + I18n.get("polis.ui.holding_sale", forSale) : "")));
        }
        screen.push(new ChoiceModal("polis.ui.my_land", options,
            key -> {
                net.lordedex.land.Title t = ClientState.titleByKey(key);
                if (t != null) showFocus(t.blockX(), t.blockZ(), true);
            }));
    }

    /** The held title nearest the holding's mean chunk position; ties keep the first in list order. */
    private static net.lordedex.land.Title middleOf(List<net.lordedex.land.Title> held) {
        long sumX = 0, sumZ = 0;
        for (net.lordedex.land.Title t : held) { sumX += t.chunkX(); sumZ += t.chunkZ(); }
        int meanX = (int) (sumX / held.size()), meanZ = (int) (sumZ / held.size());
        net.lordedex.land.Title best = held.get(0);
        long bestDist = Long.MAX_VALUE;
        for (net.lordedex.land.Title t : held) {
            long dx = t.chunkX() - meanX, dz = t.chunkZ() - meanZ;
            long d = dx * dx + dz * dz;
            if (d < bestDist) { bestDist = d; best = t; }
        }
        return best;
    }

    /** The picked chunk's title key, or "dimension;x;z" when no title is there; empty with no pick. */
    private String pickedKey() {
        if (pickedChunkX == null || pickedChunkZ == null) return "";
        net.lordedex.land.Title live = ClientState.titleAtChunk(pickedChunkX, pickedChunkZ);
        return live != null ? live.key() : ClientState.dimension() + ";" + pickedChunkX + ";" + pickedChunkZ;
    }

    /** The title at the picked chunk, or null. */
    private net.lordedex.land.Title pickedTitle() {
        return (pickedChunkX == null || pickedChunkZ == null) ? null
            : ClientState.titleAtChunk(pickedChunkX, pickedChunkZ);
    }

    /** The detail plate's tab row. */
    private SegmentedTabs tabStrip(int width) {
        DetailTab[] tabs = DetailTab.values();
        String[] labels = new String[tabs.length];
        for (int i = 0; i < tabs.length; i++) labels[i] = tabs[i].label;
        return screen.denseTabsFor(width, labels);
    }

    /** The detail area beneath however many rows the tabs need. */
    private Rect belowTabs(Rect detail) {
        return detail.belowTop(tabStrip(tabsWidth(detail)).height() + 2);
    }

    /** The detail plate's tabs, and the plot actions when the plot tab is open. */
    private void buildLandActions(Rect detail) {
        screen.addTabs(tabStrip(tabsWidth(detail)), detail.withWidth(tabsWidth(detail)), detailTab.ordinal(),
                index -> { detailTab = DetailTab.values()[index]; screen.rebuild(); });
        if (detailTab == DetailTab.PLOT) buildPlotActions(detail);
    }

    /** One land action button; a non-null why disables it and says why. */
    private record Act(Component label, PolisButton.Style style, boolean active, Runnable run,
                       Component why) {

        Act(Component label, PolisButton.Style style, boolean active, Runnable run) { this(label, style, active, run, null); }

        /** Active exactly when there is no reason against it. */
        static Act unless(Component label, PolisButton.Style style, Component why, Runnable run) {
            return new Act(label, style, why == null, run, why);
        }

    }

    /** A title's terms acts: list for sale, declare a way, pay land debt, name the parcel. */
    private void addTermActs(List<Act> acts, net.lordedex.land.Title title) {
        List<String> keys = actionKeys(title, false);
        int count = keys.size();
        List<String> sellable = actionKeys(title, true);
        int sellCount = sellable.size();
        boolean allListed = allAre(sellable, net.lordedex.land.Title::forSale);
        boolean allWays = allAre(keys, net.lordedex.land.Title::way);
        // Unlisting sends a zero price; listing asks for one.
        acts.add(Act.unless(
            Component.translatable(allListed ? "polis.ui.unlist" : "polis.ui.list_short"),
            PolisButton.Style.SECONDARY,
            sellCount > 0 ? null : Component.translatable("polis.ui.why_nothing_sellable"),
            () -> {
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
                if (allWays) screen.sendLandKeys("way", keys, -1);
                else screen.push(new PromptModal("polis.ui.declare_way_full", "polis.ui.hint_toll",
                    "polis.ui.explain_way", "polis.ui.declare_way_full",
                    toll -> screen.sendLandKeysAmount("way", keys, toll)).numeric().orZero());
            }));
        // Pay the debt on every selected title that owes any.
        List<String> owing = new ArrayList<>();
        int owed = 0;
        for (String key : keys) {
            net.lordedex.land.Title held = ClientState.titleByKey(key);
            if (held != null && held.debt() > 0) { owing.add(key); owed += held.debt(); }
        }
        if (!owing.isEmpty()) {
            List<String> paying = owing;
            acts.add(Act.unless(
                Component.translatable("polis.ui.pay_land_debt", Currency.format(owed)),
                PolisButton.Style.PRIMARY, whyNotPayDebt(owing),
                () -> screen.sendLandKeys("pay_debt", paying, 0)));
        }
        // When the selection already shares a parcel name the act clears it; otherwise it asks for one.
        String named = sharedParcel(keys);
        acts.add(Act.unless(
            Component.translatable(named == null ? "polis.ui.parcel" : "polis.ui.parcel_clear"),
            PolisButton.Style.SECONDARY,
            count > 0 ? null : Component.translatable("polis.ui.why_nothing_yours"),
            () -> {
                if (named != null) screen.sendLandKeysNamed("parcel", keys, "");
                else screen.push(new PromptModal("polis.ui.name_parcel", "polis.ui.hint_parcel",
                    "polis.ui.explain_parcel", "polis.ui.name_parcel",
                    name -> screen.sendLandKeysNamed("parcel", keys, name)));
            }));
    }

}
