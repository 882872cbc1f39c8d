package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.lordedex.client.ClientState;
import net.lordedex.group.Group;
import net.lordedex.land.Commons;
import net.lordedex.land.Parcels;
import net.lordedex.land.Tenure;
import net.lordedex.land.Title;
import net.lordedex.money.Currency;
import net.lordedex.post.Link;
import net.lordedex.server.LandService;

final class LandPane extends Pane {

    /** Last chosen plot and its title key, kept across panes and screen reopens. */
    private static String selectedTitleKey;
    private static Integer pickedChunkX, pickedChunkZ;

    private int plotActionsH = 24;
    private Rect plotBody;                            // page area from the last draw
    private int plotScroll;
    /** One city's view of the selection: what it can reach and what it would claim. */
    private record Offer(Group city, List<String> reachable, List<String> keys) {}
    /** What the map can claim: one offer per city that reaches the selection, and the strongest taker. */
    private record Selection(List<Offer> offers, Offer taker, Set<String> cells, List<String> owned, int free, int cost, int taxNow, int taxThen) {
        /** The city that would take this selection, or null. */
        Group city() { return taker == null ? null : taker.city(); }
        /** Chunk keys of the strongest taker. */
        List<String> keys() { return taker == null ? List.of() : taker.keys(); }
        /** Every chunk the strongest taker can reach. */
        List<String> reachable() { return taker == null ? List.of() : taker.reachable(); }
    }

    /** Drag anchor and current corner; static, so they outlive the screen. */
    private static Integer selAnchorX, selAnchorZ, selEndX, selEndZ;
    /** Everything the selection measure depends on, read in one piece. */
    private record SelectionPrint(Integer anchorX, Integer anchorZ, Integer endX, Integer endZ, long land, long snapshot, int chunkX, int chunkZ) {}
    private Selection selection;
    private static SelectionPrint selectionPrint() {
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
            Offer offer = new Offer(city, List.copyOf(reachable), trim(reachable));
            offers.add(offer);
            // Strict: a tie keeps the first city.
            if (taker == null || offer.keys().size() > taker.keys().size()) taker = offer;
        }
        List<String> keys = taker == null ? List.of() : taker.keys();
        Set<String> cells = new HashSet<>();
        for (String key : keys) {
            String[] parts = key.split(";");
            if (parts.length >= 3) cells.add(parts[1] + ":" + parts[2]);
        }
        LandService.derelictDebt(ClientState.priceIndex());
        int free = 0;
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
        return taken.contains((chunkX + 1) + ":" + chunkZ) || taken.contains((chunkX - 1) + ":" + chunkZ)
                || taken.contains(chunkX + ":" + (chunkZ + 1)) || taken.contains(chunkX + ":" + (chunkZ - 1));
    }
    private int selectionCost(List<String> keys) {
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
        return ClientState.plotsOf(city.id());
    }
    /** Total tax for holding the given number of chunks. */
    private static int taxSum(int chunks) {
        int total = 0;
        for (int i = 0; i < chunks; i++) {
            total += LandService.taxFor(i, ClientState.priceIndex());
        }
        return total;
    }

    // True when any city the player can bind to already holds ground.
    private boolean hasCityGround() {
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
        if (title == null) return 0;
        Wash wash = Wash.of(title);
        if (!shows(wash.label())) return Ui.withAlpha(-8685457, 34);
        return wash.colour();
    }
    /** Tint for chunks inside the dark zone while that layer is shown. */
    static int darkZoneColourOf(int cx, int cz) {
        if (!ClientState.hasDarkZone() || !shows("polis.ui.legend_dark_zone")) return 0;
        return ClientState.darkChunk(cx, cz) ? Ui.withAlpha(-2857905, 90) : 0;
    }

    /** Fingerprint of the hidden map layers. */
    static int layerPrint() {
        return hidden().hashCode();
    }

    private static final int PLOT_PAGE_MOST = 4096;
    private static final int METER_H = 5;             // debt bar
    private static final int LEGEND_BOX = 7;          // furniture swatch
    private static final int LEGEND_SWATCH_GAP = 4;
    private static final int LEGEND_TICK_GAP = 3;
    private static final int LEGEND_ROW_FURNITURE = 31;

    /** Selection the page last showed; a change resets the scroll. */
    private String plotSubject = "";
    /** Content height of the last page draw. */
    private int plotHeight;

    /** Holder card rect and its link from the last page draw. */
    private Rect holderCard;
    private String holderLink;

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
        Rect rows = scrolls
                ? body.withWidth(body.width() - 3 - 3) : body;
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
        plotHeight = col.cursor() - originY;
        Skin.scrollbar(ctx,
                new Rect(body.right() - 3, body.y(), 3, body.height()),
                plotHeight, plotScroll, body.contains(screen.hoverX(), screen.hoverY()));
    }

    private void drawLandDetail(Gfx g, Rect rows, Ui.Column col) {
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
        if (!t.parcel().isEmpty()) screen.line(g, col, 10, I18n.get("polis.ui.land_parcel", t.parcel()), -856090);
        screen.line(g, col, 10, I18n.get("polis.ui.land_at", t.blockX(), t.blockZ()), -7370113);
        // A parcel over several chunks also prints its extent.
        Parcels.Parcel shape = parcelOf(t);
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
        int cost = t.debt() + LandService.claimCost(ClientState.priceIndex());
        if (left <= 0) return I18n.get("polis.ui.land_seizable", cost);
        long hours = Math.max(1, (left + 3599_999) / 3600_000);   // ceil — never says "0h"
        return I18n.get("polis.ui.land_seizable_in", hours, cost);
    }

    private void drawDebt(Gfx g, Ui.Column col, Title t) {
        // Debt at which the title turns derelict, at the live price index.
        int threshold = LandService.derelictDebt(ClientState.priceIndex());
        // Label left, figure right; the label is dropped when there is no room for it.
        Rect band = col.row(10, 3);
        String head = I18n.get("polis.ui.debt_figure", t.debt(), threshold);
        if (band.width() - font().width(head) - 6 > 0) {
            Ui.body(g, font(), band.withWidth(band.width() - font().width(head) - 6),
                    I18n.get("polis.ui.debt_label"));
        }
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
        int w = Math.abs(selEndX - selAnchorX) + 1;
        int h = Math.abs(selEndZ - selAnchorZ) + 1;

        screen.line(g, col, 13, 3, Plural.get("polis.ui.selection_size", w * h, w, h, w * h), -856090);
        int mine = sel.owned().size();
        if (mine > 0) {
            screen.line(g, col, 11, I18n.get("polis.ui.selection_yours", mine), -10562642);
            if (mine >= 256) {
                Ui.paragraph(g, font(), col,
                        I18n.get("polis.ui.selection_capped", 256), -609188, 2);
            }
        }

        Group city = sel.city();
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
        if (reachable > claim.size()) {
            Ui.paragraph(g, font(), col, I18n.get("polis.ui.selection_capped", 256), -609188, 2);
        } else if (claim.size() < free) {
            Ui.paragraph(g, font(), col, Plural.get("polis.ui.selection_cut", free - claim.size()), -2857905, 2);
        }

        int cost = sel.cost();
        screen.line(g, col, 11, I18n.get("polis.ui.selection_cost", Currency.format(cost)), city.treasury() >= cost ? -856090 : -2857905);
        screen.line(g, col, 11, I18n.get("polis.ui.treasury_of", city.treasury()), -5856874);
        // Tax before and after the claim.
        int minutes = 30;
        screen.line(g, col, 11, I18n.get("polis.ui.selection_tax",
                sel.taxNow(), sel.taxThen(), minutes), -609188);
    }

}
