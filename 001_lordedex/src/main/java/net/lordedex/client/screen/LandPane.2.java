package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.Borders;
import net.lordedex.client.ClientState;
import net.lordedex.client.Pins;
import net.lordedex.client.PolisClient;
import net.lordedex.client.Settings;
import net.lordedex.group.Group;
import net.lordedex.land.Tenure;
import net.lordedex.land.Title;
import net.lordedex.money.Currency;
import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;
import net.lordedex.server.LandService;

final class LandPane extends Pane {
    private final MapCanvas ground = new MapCanvas("land");
    private static final MapCamera camera = new MapCamera();
    private int hoveredChunkX;
    private int hoveredChunkZ;
    private static DetailTab detailTab = DetailTab.PLOT;
    /** The plot picked to act on, {@code null} until the player picks one on the map. */
    private static Integer pickedChunkX;
    private static Integer pickedChunkZ;
    private Rect landMap;
    /** The grid sub-region that holds the cells themselves. */
    private Rect mapGrid;

    /** Pixel size of one cell at the current zoom. */
    private int landCell;
    private Rect standingRow;
    private LogView log;
    private static boolean logFace;

    /** Pixel width the face toggles reserve at the right end of the standing row. */
    private int facesWidth;
    private Rect landDetail;
    private Rect detailPlate;
    private Rect mapControls;

    /** Whether the player is placing a mark on the map. */
    private static boolean placing;

    private final List<Rect> foundRows = new ArrayList<>();
    private final List<MapSearch.Found> foundShown = new ArrayList<>();

    private Rect noteStrip;

    private record Act(Component label, PolisButton.Style style, boolean active, Runnable run, Component why) {
        Act(Component label, PolisButton.Style style, boolean active, Runnable run) { this(label, style, active, run, null); }
        /** An act on offer, or one to show refused: {@code null} runs it, anything else greys it out with that line. */
        static Act unless(Component label, PolisButton.Style style, Component why, Runnable run) {
            return new Act(label, style, why == null, run, why);
        }
    }

    private record ClaimablePrint(long land, long snapshot, int chunkX, int chunkZ, int reach) { }

    private final List<Rect> labelsTaken = new ArrayList<>();

    private Selection selection;

    private Rect plotBody;
    private Rect holderCard;
    /** What {@link #holderCard} links to, {@code null} when there is nothing to follow. */
    private String holderLink;
    /** A city that can take marked plots, with the plots it would take. */
    private record Offer(Group city, List<String> reachable, List<String> keys) { }
    private Rect marksList;
    private final List<Rect> markCrosses = new ArrayList<>();
    private final List<Pins.Pin> markShown = new ArrayList<>();
    private Rect siegeList;

    /**
     * Why the debt on {@code owing} cannot be paid now, naming the first holder short of money;
     * {@code null} when some holder can pay or nothing is owed.
     */
    private static Component whyNotPayDebt(List<String> owing) {
        if (owing.size() > 256) {
            return Component.translatable("polis.err.land_batch_limit", Integer.valueOf(256));
        }
        // Each plot's debt is its holder's to pay, so plots are grouped by holder first.
        Map<UUID, List<Title>> byHolder = new LinkedHashMap<>();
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
                shortPurse = holding.getValue().get(0);
                for (Title title : holding.getValue()) shortOwed += Math.max(0, title.debt());
            }
        }
        if (shortPurse == null) return null;
        return shortPurse.owner().equals(ClientState.selfId())
                ? Component.translatable("polis.err.not_enough_money", Currency.format(shortOwed))
                : Component.translatable("polis.err.treasury_short_for", shortPurse.ownerName(), Currency.format(shortOwed));
    }

    /** The parcel every plot in {@code keys} shares, or {@code null} when they do not share one. */
    private static String sharedParcel(List<String> keys) {
        String shared = null;
        for (String key : keys) {
            Title title = ClientState.titleByKey(key);
            if (title == null || title.parcel().isEmpty()) return null;
            if (shared == null) shared = title.parcel();
            else if (!shared.equals(title.parcel())) return null;
        }
        return shared;
    }

    /** Lays the plot's actions out at the bottom of the pane. */
    private void buildPlotActions(Rect pane) {
        layOutActs(pane, plotActs());
    }

    private List<Act> plotActs() {
        List<Act> acts = new ArrayList<>();
        if (hasSelection()) {
            // Marked plots are acted on as one body.
            int batch = batchSize();
            Title held = firstOwned();
            if (batch > 0 || held == null) {
                acts.add(Act.unless(Component.translatable("polis.ui.claim_batch", Integer.valueOf(batch)),
                        PolisButton.Style.PRIMARY, batch > 0 ? null : Component.translatable("polis.ui.why_nothing_free"),
                        this::chooseBatchClaimant));
            }
            if (held != null) addTermActs(acts, held);
            return acts;
        }
        Title title = selectedTitle();
        if (title == null) { // Nobody's land.
            boolean picked = pickedChunkX != null;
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
            acts.add(Act.unless(Component.translatable("polis.ui.claim_for_city"),
                    ClientState.homestead() == null ? PolisButton.Style.SECONDARY : PolisButton.Style.PRIMARY,
                    !picked ? Component.translatable("polis.ui.why_pick_chunk")
                            : claimable(pickedChunkX, pickedChunkZ) ? null : Component.translatable("polis.ui.why_not_claimable"),
                    () -> chooseClaimant(id -> screen.sendLand("claim", pickedKey(), id, 0))));
            return acts;
        }
        boolean mine = bindable(title);
        if (mine) {
            String holderId = title.owner().toString();
            addTermActs(acts, title);
            acts.add(new Act(Component.translatable("polis.ui.charter"), PolisButton.Style.SECONDARY, true,
                    () -> screen.openCharter(holderId, title.ownerName())));
            // A pledge or a debt on the plot refuses its release.
            Component held = title.pledged() ? Component.translatable("polis.err.land_pledged", title.pledgedTo())
                    : title.debt() > 0 ? Component.translatable("polis.err.land_owing", Currency.format(title.debt())) : null;
            acts.add(Act.unless(Component.translatable("polis.ui.release_land"), PolisButton.Style.DANGER, held,
                    () -> screen.push(new ConfirmModal("polis.ui.release_land",
                            Component.translatable("polis.ui.confirm_release", Integer.valueOf(title.blockX()), Integer.valueOf(title.blockZ())),
                            "polis.ui.release_land", true, () -> screen.sendLand("release", title.key(), "", 0)))));
            return acts;
        }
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
        plotActionsH = 24;
        if (acts.isEmpty()) return;
        // The first primary act leads, danger acts go last; only the leading primary keeps the primary style.
        List<Act> order = new ArrayList<>();
        for (Act act : acts) if (act.style() == PolisButton.Style.PRIMARY && order.isEmpty()) order.add(act);
        for (Act act : acts) if (!order.contains(act) && act.style() != PolisButton.Style.DANGER) order.add(act);
        for (Act act : acts) if (!order.contains(act)) order.add(act);

        String[] labels = new String[order.size()];
        for (int i = 0; i < order.size(); i++) labels[i] = order.get(i).label().getString();
        Ui.Buttons folded = Ui.even(font(), pane.width(), 18, labels);
        plotActionsH = folded.height() + 6;
        Rect[] cells = folded.fill(pane.bottom(folded.height()));
        for (int i = 0; i < order.size(); i++) {
            Act act = order.get(i);
            PolisButton.Style style = act.style() == PolisButton.Style.DANGER ? PolisButton.Style.DANGER
                    : i == 0 && act.style() == PolisButton.Style.PRIMARY ? PolisButton.Style.PRIMARY
                    : PolisButton.Style.SECONDARY;
            PolisButton button = new PolisButton(cells[i], act.label(), style, act.run());
            button.refused(act.active() ? null : act.why());
            screen.addWidget(button);
        }
    }

    /**
     * Picks the city to claim the picked plot for: the only able one directly, otherwise by asking.
     * A city that cannot take the plot is not offered.
     */
    private void chooseClaimant(Consumer<String> action) {
        if (pickedChunkX == null) return;
        List<Group> able = new ArrayList<>();
        int derelict = LandService.derelictDebt(ClientState.priceIndex());
        for (Group group : ClientState.boundable()) {
            if (canCityClaim(group, pickedChunkX, pickedChunkZ, derelict)) able.add(group);
        }
        if (able.isEmpty()) return;
        if (able.size() == 1) {
            action.accept(able.get(0).id().toString());
            return;
        }
        List<ChoiceModal.Option> options = new ArrayList<>();
        for (Group group : able) {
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
        if (able.isEmpty()) return;
        if (able.size() == 1) { sendBatch(able.get(0)); return; }
        List<ChoiceModal.Option> options = new ArrayList<>();
        for (Offer offer : able) {
            options.add(new ChoiceModal.Option(offer.city().name(), offer.city().id().toString(),
                    Plural.get("polis.ui.batch_take", Integer.valueOf(offer.keys().size()))));
        }
        screen.push(new ChoiceModal("polis.ui.claim_for_city", options, id -> {
            for (Offer offer : able) {
                if (offer.city().id().toString().equals(id)) sendBatch(offer);
            }
        }));
    }

    private void sendBatch(Offer offer) {
        Net.toServer(new PolisPayloads.LandAction("claim_batch", "", offer.city().id().toString(), 0, offer.keys()));
        clearSelection();
        screen.rebuild();
    }

    /** Whether {@code city} could claim the given chunk. */
    private boolean canCityClaim(Group city, int chunkX, int chunkZ, int derelict) {
        if (ClientState.titleRefusal(chunkX, chunkZ) != null) return false;
        Title here = ClientState.titleAtChunk(chunkX, chunkZ);
        if (here != null && !Tenure.takeable(here, ClientState.now())) return false;
        // A city with no rooted land may claim near the player; otherwise the chunk must touch its land.
        if (!cityFooted(city)) {
            return Math.abs(chunkX - ClientState.chunkX()) <= 16
                    && Math.abs(chunkZ - ClientState.chunkZ()) <= 16;
        }
        return touchesCity(city, chunkX, chunkZ);
    }

    /** Whether {@code city} holds land that roots it. */
    private boolean cityFooted(Group city) {
        return footedCities().contains(city.id());
    }

    /** The holders with rooting land, rebuilt once per land revision. */
    private Set<UUID> footedCities() {
        long revision = ClientState.landRevision();
        if (revision == footedAt) return footed;
        footedAt = revision;
        Set<UUID> rooted = new HashSet<>();
        for (Title title : ClientState.titles()) {
            if (title.owner() != null && LandService.roots(title)) rooted.add(title.owner());
        }
        footed = Set.copyOf(rooted);
        return footed;
    }

    private Set<UUID> footed = Set.of();
    private long footedAt = Long.MIN_VALUE;

    /** Gap between the standing text and the hint in the standing row. */
    private static final int HINT_GAP = 12;

    private ClaimablePrint claimableAt;
    private boolean[] claimableCells;

    private static Integer focusX;
    private static Integer focusZ;

    private static boolean focusWhole;

    private boolean touchesCity(Group city, int chunkX, int chunkZ) {

        int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

        for (int[] step : steps) {

            Title neighbour = ClientState.titleAtChunk(chunkX + step[0], chunkZ + step[1]);
            if (neighbour != null && !neighbour.homestead() && city.id().equals(neighbour.owner())) return true;
        }

        return false;

    }

    @Override
    void draw(Gfx graphics, int mouseX, int mouseY) {
        Title under = ClientState.under();
        String status = under == null
                ? I18n.get("polis.ui.standing_free", Integer.valueOf(LandService.claimCost(ClientState.priceIndex())))
                : I18n.get("polis.ui.standing_held", under.ownerName());

        // The hint at the right end, shown only when it fits.
        String hint = !Borders.lit() && PolisClient.hasWall()
                ? I18n.get("polis.ui.borders_hint", PolisClient.borderKeyName())
                : I18n.get("polis.ui.map_drag");

        // Reserve room at the right end for the face toggles.
        int hintW = font().width(hint);
        int right = Math.max(0, standingRow.width() - facesWidth - 6);
        boolean hintFits = !logFace && font().width(status) + HINT_GAP + hintW <= right;
        int shown = hintFits ? right - HINT_GAP - hintW : right;

        int statusY = standingRow.y() + (standingRow.height() - 9) / 2;
        Ui.fitted(graphics, font(), status, standingRow.x(), statusY, shown, under == null ? -10562642 : -5856874);
        if (hintFits && !logFace) graphics.text(font(), hint, standingRow.x() + right - hintW, statusY, -7370113);

        if (logFace) {
            foundRows.clear();
            foundShown.clear();
            log.draw(graphics, mouseX, mouseY);
            return;
        }

        foundRows.clear();
        foundShown.clear();
        drawLandMap(graphics, mouseX, mouseY);

        siegeList = marksList = null;
        plotBody = holderCard = null;
        holderLink = null;

        if (landDetail != null && detailPlate != null) {
            graphics.nextStratum();
            Skin.plate(graphics, detailPlate, Ui.withAlpha(-14737635, 244), Ui.withAlpha(-15987701, 244), -10593196);

            Rect pane = belowTabs(landDetail);
            switch (detailTab) {
                case SIEGES -> drawSieges(graphics, pane);
                case MARKS -> drawMarks(graphics, pane);
                default -> drawPlotPage(graphics, pane);
            }
        } else {
            markCrosses.clear();
            markShown.clear();
        }
    }

    /** Draws the land map with its layers, overlays, legend and tooltips. */
    private void drawLandMap(Gfx graphics, int mouseX, int mouseY) {
        if (landMap == null || mapGrid == null) return;
        Skin.well(graphics, landMap, -16316665, -16119287);
        graphics.enableScissor(landMap.x() + 1, landMap.y() + 1, landMap.right() - 1, landMap.bottom() - 1);

        camera.frame(mapGrid, stage());
        landCell = camera.cellPx();
        int reach = 16;
        // The marked cells, resolved once per frame.
        Set<String> batchKeys = selection().cells();
        Rect grid = mapGrid;
        drawUnsurveyed(graphics, grid);

        ground.draw(graphics, camera);
        drawReach(graphics, grid, reach);
        drawClaimable(graphics, reach);
        drawSelection(graphics, batchKeys);
        drawDamage(graphics);
        drawHunt(graphics);
        drawSeepCells(graphics);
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
                if (landCell >= 7) graphics.outline(cell.x() - 1, cell.y() - 1, cell.width() + 2, cell.height() + 2,
                        Ui.withAlpha(-609188, 0x88));
            }
        }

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
            int ink = Settings.markColour() == 0 ? -856090 : Settings.markColour();
            // A contrasting edge under the diamond keeps it visible on any ground.
            diamond(graphics, mouseX, mouseY, 4, ColourPicker.dark(ink) ? Ui.withAlpha(-856090, 0xD0) : 0xC0000000);
            diamond(graphics, mouseX, mouseY, 3, ink);
            diamond(graphics, mouseX, mouseY, 1, ColourPicker.readable(ink));
        }

        graphics.nextStratum();
        drawLandLegend(graphics);
        noteStrip = null;
        if (placing) footNote(graphics, I18n.get("polis.ui.mark_click"), -856090);
        else if (MapTiles.sliced()) footNote(graphics, I18n.get("polis.ui.map_slice", MapTiles.sliceY()), -5856874);
        drawSearch(graphics);
        drawStayPill(graphics);
        if (mapControls != null) Skin.plate(graphics, mapControls, Ui.withAlpha(-14737635, 216), Ui.withAlpha(-15987701, 216), -10593196);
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
        if (title == null) return "";

        List<String> facts = new ArrayList<>();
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
        if (ClientState.barredFrom(title)) facts.add(I18n.get("polis.ui.ground_shut_to_you"));
        else if (ClientState.closedGround(title)) facts.add(I18n.get("polis.ui.ground_shut"));
        if (title.forSale()) facts.add(I18n.get("polis.ui.land_price", Integer.valueOf(title.salePrice())));
        if (title.derelict())
            facts.add(seizableText(title));
        else if (title.debt() > 0)
            facts.add(I18n.get("polis.ui.land_debt", Integer.valueOf(title.debt()), Integer.valueOf(LandService.derelictDebt(ClientState.priceIndex()))));
        if (title.pledged()) facts.add(I18n.get("polis.ui.land_staked", title.pledgedTo()));
        return String.join(" \u00b7 ", facts);
    }
}
