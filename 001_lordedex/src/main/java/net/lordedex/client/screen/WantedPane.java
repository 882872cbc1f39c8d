/*
 * Builds and runs the Wanted tab: each build turns the client's marked players and quarry rows
 * into sorted posters, places a banner of the player's own standings, and splits what is left into
 * either posters beside the Reaper roll or one of them behind a segmented tab. The layout results
 * (banner, posterArea, divider, rollShown, grid, cardWidth) are kept in fields that draw, click
 * and scroll read later, so build has to run first; draw does nothing while banner is still null.
 * Per-poster hover animation lives in a map keyed by player id and is trimmed on every build. The
 * banner and poster buttons open chains of choice, prompt and confirm modals that end in a
 * sendSimple message.
 */
package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.law.Hex;
import net.lordedex.money.Currency;
import net.lordedex.post.Link;

/**
 * The Wanted tab: the posters of everyone marked, the player's own standing in the
 * banner above them, and the roll of Reapers beside or behind them.
 */
final class WantedPane extends Pane implements RollView.Extras {

    /** Below this width the page falls back to one column with a single face segment. */
    private static final int TWO_COLUMNS_FROM = 440;
    /**
     * Bounds on the roll's width in the two-column layout, where it takes two fifths of the body:
     * a 600-wide body gives 240, and an 800-wide body gives 320, which is clamped to 260.
     */
    private static final int ROLL_MIN = 170;
    private static final int ROLL_MAX = 260;
    /** Open flags shown under the roll before they fold into a count. */
    private static final int FLAG_ROWS = 3;
    /**
     * The poster scroll list is built with this value plus 6 (72) and with the value itself (66).
     */
    private static final int POSTER_STEP = 72 - 6;
    /**
     * MINUTE puts the clock into buckets for dataRevision, so time alone changes the revision at
     * most once a minute. SECOND turns the hunt countdown from seconds into milliseconds for
     * HudIcon.time.
     */
    private static final long MINUTE = 60_000L;
    private static final long SECOND = 1_000L;

    /**
     * The roll gets this pane as its Extras, so it calls head below to add the open flags to its
     * lines.
     */
    private final RollView roll = new RollView(RollView.Roll.REAPERS, this);
    /**
     * Each element of this list is one row of posters, not one poster, so scrolling and
     * hit-testing work per row.
     */
    private final ScrollList<List<WantedPoster.Poster>> posters = new ScrollList<>(POSTER_STEP + 6, POSTER_STEP);
    /**
     * Hover animation values keyed by poster id. drawPosters adds them on demand and build drops
     * those of ids no longer marked.
     */
    private final Map<UUID, Anim.Value> lit = new HashMap<>();

    /** Which face the one-column layout shows. Ignored when two columns fit. */
    private boolean reapersFace;

    /**
     * Null until the first build; draw returns at once while it is null.
     */
    private WantedBanner.Placed banner;
    /**
     * Null whenever the last build did not lay out posters, for example on the Reapers face of the
     * one-column layout; draw, posterAt and scroll all test for this.
     */
    private Rect posterArea;
    /**
     * Set only in the two-column layout.
     */
    private Rect divider;
    /**
     * True when the last build gave the roll a rectangle; click, scroll and draw only pass events
     * to the roll when it is true.
     */
    private boolean rollShown;

    /**
     * The sorted posters from the last build. The rows in grid are subList views of this list, so
     * it is replaced, never changed in place.
     */
    private List<WantedPoster.Poster> everyone = List.of();

    /**
     * Goes back to the posters face and resets both scroll positions. It only sets state, and the
     * next build uses it.
     */
    void showHunt() {
        reapersFace = false;
        posters.reset();
        roll.reset();
    }

    /**
     * Combines the client revision times 31, the current minute times 17, the hash of the quarry
     * row keys, 1 when the hunt reaches anyone and 2 when hunt cells are hidden. A Set's hash is
     * the sum of its members' hashes, so the order of quarry rows does not matter and duplicate
     * keys count once. Toggling the hidden-cells setting alone moves the result by exactly 2.
     */
    @Override
    long dataRevision() {
        // Each row is keyed without field 7, so a change in that field alone does not count.
        java.util.Set<String> quarry = new java.util.HashSet<>();
        for (String row : net.lordedex.client.ClientState.quarry()) {
            // String.split drops trailing empty fields, so rows can come out shorter than they
            // were sent.
            String[] f = row.split(";");
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < f.length; i++) if (i != 7) key.append(f[i]).append(';');
            quarry.add(key.toString());
        }
        return net.lordedex.client.ClientState.revision() * 31L
                + net.lordedex.client.ClientState.now() / MINUTE * 17L
                + quarry.hashCode()
                + (net.lordedex.client.ClientState.huntAcross() > 0 ? 1L : 0L)
                + (net.lordedex.client.Settings.hideHuntCells() ? 2L : 0L);
    }

    /**
     * Clears the layout fields first, so a divider or poster area from an earlier, wider layout
     * does not survive into the new one.
     */
    @Override
    void build(Rect area) {
        this.content = area;
        posterArea = null;
        divider = null;
        rollShown = false;

        // The posters are rebuilt from client state on every build, not kept across them.
        everyone = posters();

        // Keep the hover animation only for posters still on the wall.
        Set<UUID> live = new HashSet<>();
        for (WantedPoster.Poster p : everyone) live.add(p.id());
        // retainAll on the key set removes the matching map entries, so only animations of posters
        // still marked stay.
        lit.keySet().retainAll(live);

        // The hunt toggle is added to the standings before placing. The last argument is true only
        // when the area is at least 280 tall.
        banner = WantedBanner.place(font(), area, withHuntTile(stances()), area.height() >= 280);
        WantedBanner.build(screen, banner);

        // Then split what the banner left; the roll takes two fifths of it, within its bounds.
        Rect body = area.belowTop(Math.min(area.height(), banner.height() + 6));

        if (body.width() >= TWO_COLUMNS_FROM) {
            // Example: a 600-wide body gives a roll 240 wide and a left side of 600 − 240 − 10 =
            // 350. The 2-wide divider starts 4 past the left side's right edge, in the middle of
            // the 10-pixel gap.
            int rollWidth = Math.max(ROLL_MIN, Math.min(ROLL_MAX, body.width() * 2 / 5));
            Rect left = body.withWidth(body.width() - rollWidth - 10);
            divider = new Rect(left.right() + 5 - 1, body.y(), 2, body.height());
            buildPosters(left);
            // The roll is placed flush with the body's right edge.
            roll.build(screen, new Rect(body.right() - rollWidth, body.y(), rollWidth, body.height()));
            rollShown = true;
            // Returns here so the one-column tabs are not added as well.
            return;
        }

        // One column, so one face of it. The other is a tab away.
        SegmentedTabs tabs = screen.tabsFor(body.width(), "polis.tab.wanted", "polis.ui.reaper_seats");
        // Switching faces resets both scroll positions and rebuilds the screen, so build lays out
        // the other face from scratch.
        screen.addTabs(tabs, body.withHeight(tabs.height()), reapersFace ? 1 : 0, on -> {
            reapersFace = on == 1;
            posters.reset();
            roll.reset();
            screen.rebuild();
        });
        // The face gets the body below the tabs and a 6-pixel gap, again capped at the body's
        // height.
        Rect content = body.belowTop(Math.min(body.height(), tabs.height() + 6));
        if (reapersFace) { roll.build(screen, content); rollShown = true; }
        else buildPosters(content);
    }

    /** Puts the hunt-area visibility toggle on the banner's first tile when the hunt view is available. */
    private java.util.List<WantedBanner.Stance> withHuntTile(java.util.List<WantedBanner.Stance> stances) {
        // Returns the list it was given when there is no hunt view or no stance. Otherwise it
        // works on a copy, so the caller's list is not changed.
        if (!net.lordedex.client.PolisClient.hasHuntView() || stances.isEmpty()) return stances;
        java.util.List<WantedBanner.Stance> out = new java.util.ArrayList<>(stances);
        WantedBanner.Stance first = out.get(0);
        // The tile reads the hide setting when the tile is built. The toggle therefore rebuilds
        // the screen, so the eye mark and tooltip show the new state.
        out.set(0, first.withTile(at -> {
            boolean hidden = net.lordedex.client.Settings.hideHuntCells();
            return new PolisButton(at, Component.empty(), PolisButton.Style.GHOST, () -> {
                net.lordedex.client.PolisClient.toggleHuntCells();
                screen.rebuild();
            }).mark(hidden ? Glyphs.Mark.EYE_OFF : Glyphs.Mark.EYE)
                    .tip(Component.translatable(hidden ? "polis.ui.show_hunt_areas" : "polis.ui.hide_hunt_areas"),
                            Component.translatable("polis.ui.hunt_visibility_tip",
                                    net.lordedex.client.PolisClient.huntKeyHint()));
        }));
        return out;
    }

    /**
     * Lays out the action row along the bottom 18 pixels, then the poster grid above, and binds
     * the grid to the scroll list.
     */
    private void buildPosters(Rect content) {
        Rect actions = content.bottom(18);
        Ui.Row row = new Ui.Row(actions, 6);
        // The fund button is sized to its label and stays disabled, with the reason as its tip,
        // whenever fundRefusal returns a component.
        Rect fund = row.cell(Ui.buttonWidth(font(), I18n.get("polis.ui.fund_bounty")));
        screen.addWidget(new PolisButton(fund, Component.translatable("polis.ui.fund_bounty"),
                PolisButton.Style.SECONDARY, this::fundBounty).enabledWhen(WantedPane::fundRefusal));

        // The withdraw button only shows when there is a stake to take back.
        if (!net.lordedex.client.ClientState.withdrawable().isEmpty()) {
            // The button gets what is left of the row, and none at all if nothing is left.
            int left = Math.max(0, actions.right() - fund.right() - 6);
            // Example: in a 300-wide row starting at 0 with a 90-wide fund button, 300 − 90 − 6 =
            // 204 is left, and the button takes its label width up to that. When the fund button
            // fills the row, the width is 0 and no button is added.
            Rect back = row.cell(Math.min(left, Ui.buttonWidth(font(), I18n.get("polis.ui.bounty_withdraw"))));
            if (back.width() > 0) screen.addWidget(new PolisButton(back,
                    Component.translatable("polis.ui.bounty_withdraw"), PolisButton.Style.SECONDARY,
                    this::withdrawBounty)
                    .tip(Component.translatable("polis.ui.bounty_withdraw_tip")));
        }

        // The posters get the content above its bottom 24 pixels.
        posterArea = content.aboveBottom(Math.min(content.height(), 24));
        // Three pixels are kept clear on each side of the grid.
        int usable = Math.max(0, posterArea.width() - 3 - 3);
        // Example: a 430-wide poster area leaves 424 usable, (424 + 6) / 206 gives 2 columns, and
        // each card is (424 − 6) / 2 = 209 wide. Anything under 200 usable still gets one column.
        int columns = Math.max(1, (usable + 6) / 206);
        // Cards stretch to share the usable width evenly.
        cardWidth = Math.max(0, (usable - (columns - 1) * 6) / columns);

        // Split the posters into rows of as many as fit side by side.
        List<List<WantedPoster.Poster>> rows = new ArrayList<>();
        // The last row takes whatever is left, so seven posters in three columns give rows of 3, 3
        // and 1.
        for (int start = 0; start < everyone.size(); start += columns) {
            rows.add(everyone.subList(start, Math.min(everyone.size(), start + columns)));
        }
        grid = rows;
        // The scroll list measures each row with rowHeight, so rows can differ in height.
        posters.bind(posterArea, grid, WantedPane::rowHeight);
    }

    /** A row is as tall as its tallest poster. */
    private static int rowHeight(List<WantedPoster.Poster> row) {
        // Starts at 1, so a row's height is never below 1 even if every poster reports less.
        int h = 1;
        for (WantedPoster.Poster p : row) h = Math.max(h, WantedPoster.height(p));
        return h;
    }

    /**
     * Written by buildPosters and read by drawPosters, cardAt and posterAt. They keep their last
     * values while posterArea is null, but nothing reads them then.
     */
    private int cardWidth;
    private List<List<WantedPoster.Poster>> grid = List.of();

    @Override
    void draw(Gfx g, int mx, int my) {
        // Nothing has been laid out before the first build.
        if (banner == null) return;
        WantedBanner.draw(g, font(), banner, mx, my);

        // The divider exists only in the two-column layout.
        if (divider != null) Skin.verticalRule(g, divider.x(), divider.y(), divider.bottom());

        // The posters draw only if they were given room in the last build.
        if (posterArea != null) drawPosters(g, mx, my);

        // The roll is drawn only when the last build gave it room.
        if (rollShown) roll.draw(g, mx, my);
    }

    private void drawPosters(Gfx g, int mx, int my) {
        // Binds again before drawing, with the same area, rows and height function as the last
        // build.
        posters.bind(posterArea, grid, WantedPane::rowHeight);
        if (everyone.isEmpty()) {
            screen.drawEmpty(g, posterArea,
                    EmptyState.Spec.of("wanted", "polis.ui.wanted_empty", "polis.ui.wanted_empty_hint"));
            return;
        }

        // Uses the same hit test as click, so the poster that is lit is the one a click would
        // open.
        WantedPoster.Poster lifted = posterAt(mx, my);
        // The scissor keeps cards of partly scrolled rows inside the poster area. It is turned off
        // again before the scroll bar and the hover card are drawn, so those are not clipped.
        g.enableScissor(posterArea.x(), posterArea.y(), posterArea.right(), posterArea.bottom());
        for (int r = 0; r < grid.size(); r++) {
            Rect rowRect = posters.rowAt(r);
            // Rows scrolled fully out of view are skipped.
            if (!posters.showing(rowRect)) continue;
            List<WantedPoster.Poster> row = grid.get(r);
            for (int c = 0; c < row.size(); c++) {
                WantedPoster.Poster poster = row.get(c);
                Anim.Value a = lit.computeIfAbsent(poster.id(), k -> new Anim.Value());
                // Each poster's value is eased toward 1 while it is under the cursor and toward 0
                // otherwise, and the result goes to the poster's draw as its hot amount.
                float hot = a.toward(poster == lifted ? 1f : 0f, 55f);
                WantedPoster.draw(g, font(), cardAt(rowRect, c, poster), poster, hot);
            }
        }
        g.disableScissor();
        posters.drawBar(g, mx, my);

        // The hovered poster's card is offered after clipping ends, so it can extend past the
        // poster area.
        if (lifted != null) WantedPoster.card(lifted).offer(g, mx, my);
    }

    private Rect cardAt(Rect row, int c, WantedPoster.Poster poster) {
        // Example: with cards 209 wide, the third card in a row starts 2 × 215 = 430 right of the
        // row. Each card takes its own poster's height, so a short poster does not stretch to the
        // row's height.
        return new Rect(row.x() + c * (cardWidth + 6), row.y(), cardWidth, WantedPoster.height(poster));
    }

    /** Finds the poster under the cursor, using the same row layout as drawing. */
    private WantedPoster.Poster posterAt(double mx, double my) {
        // Returns null outside the poster area, and when posters were not laid out.
        if (posterArea == null || !posterArea.contains(mx, my)) return null;
        int r = posters.indexAt(mx, my);
        // The scroll list's index can fall outside the grid, for example below the last row, and
        // that counts as no poster.
        if (r < 0 || r >= grid.size()) return null;
        Rect row = posters.rowAt(r);
        List<WantedPoster.Poster> line = grid.get(r);
        for (int c = 0; c < line.size(); c++) {
            if (cardAt(row, c, line.get(c)).contains(mx, my)) return line.get(c);
        }
        return null;
    }

    @Override
    boolean click(int mx, int my, int button) {
        // A poster click opens that player's page and returns whatever follow returns. Other
        // clicks go to the roll only when it is shown.
        WantedPoster.Poster poster = posterAt(mx, my);
        if (poster != null) return screen.follow(Link.player(poster.id()));
        return rollShown && roll.click(mx, my);
    }

    @Override
    boolean scroll(double mx, double my, double amount) {
        // Wheel events over the posters scroll them. Elsewhere they go to the roll when it is
        // shown.
        if (posterArea != null && posterArea.contains(mx, my)) return posters.scrollBy(amount);
        return rollShown && roll.scroll(mx, my, amount);
    }

    @Override
    void leave() { posters.reset(); roll.reset(); }

    @Override
    GuideTopic guideTopic() { return GuideTopic.RENEGADES; }

    // Building the page

    private static List<WantedPoster.Poster> posters() {
        // One poster per marked player. Its reading is the quarry entry for the same id, or null
        // when there is none, and it is flagged as the player's own when the id matches selfId.
        Map<UUID, WantedPoster.Reading> reads = readings();
        UUID self = net.lordedex.client.ClientState.selfId();
        List<WantedPoster.Poster> out = new ArrayList<>();
        for (Map.Entry<UUID, net.lordedex.client.ClientState.MarkRow> entry
                : net.lordedex.client.ClientState.marked().entrySet()) {
            out.add(new WantedPoster.Poster(entry.getKey(), entry.getValue(),
                    reads.get(entry.getKey()), entry.getKey().equals(self)));
        }
        // By rank, then by largest pool, then by largest debt.
        out.sort(java.util.Comparator
                .comparingInt(WantedPoster.Poster::rank)
                .thenComparingInt((WantedPoster.Poster p) -> -p.mark().pool())
                .thenComparingInt(p -> -p.mark().owed()));
        return out;
    }

    /**
     * Maps each offender id to a reading of field 3 and the cell read from field 4. When two rows
     * share an id, the later one wins.
     */
    private static Map<UUID, WantedPoster.Reading> readings() {
        Map<UUID, WantedPoster.Reading> out = new HashMap<>();
        for (String row : net.lordedex.client.ClientState.quarry()) {
            String[] f = row.split(";");
            // Short rows are skipped before any field is read. Field 8 is only looked at when the
            // row is long enough to have it.
            if (f.length < 8) continue;
            // Rows flagged open in field 8 are left out of the posters.
            if (f.length > 8 && "1".equals(f[8])) continue;
            Hex where = Hex.read(f, 4);
            if (where == null) continue;
            try {
                UUID offender = UUID.fromString(f[0]);
                out.put(offender, new WantedPoster.Reading(offender, f[3], where));
            } catch (IllegalArgumentException ignored) {
                // Rows with a malformed id are skipped.
            }
        }
        return out;
    }

    /** The standings to show in the banner, falling back to the bystander's when none apply. */
    private List<WantedBanner.Stance> stances() {
        // The order is fixed: the own standing, then either the answered note or the offer to
        // answer, then debts owed to the player, then the Reaper flag. The bystander stance is
        // added only when none of these apply, for example for a player who is unmarked, not a
        // Reaper and owed nothing.
        List<WantedBanner.Stance> out = new ArrayList<>();
        net.lordedex.client.ClientState.MarkRow self = ownMark();

        // A marked player gets exactly one of the hunted and renegade stances, chosen by hunted().
        if (self != null) out.add(self.hunted() ? hunted() : renegade());

        // An answered debt shows the answered note instead of the offer to answer it.
        if (self != null && self.answered()) {
            out.add(WantedBanner.Stance.of("hud/debt", 0xFFF6B45C,
                    () -> I18n.get("polis.ui.wanted_answered"),
                    () -> I18n.get("polis.ui.wanted_answered_detail")));
        } else if (self != null && self.owed() > 0 && "BLOOD".equals(self.kind())) {
            // Only a blood debt can be answered from here.
            out.add(answer());
        }
        if (!net.lordedex.client.ClientState.owedToMe().isEmpty()) out.add(owed());
        if (net.lordedex.client.ClientState.reaper()) out.add(reaper());
        if (out.isEmpty()) {
            out.add(WantedBanner.Stance.of("wanted", 0xFF8F8A7F,
                    () -> I18n.get("polis.ui.wanted_bystander"),
                    () -> I18n.get("polis.ui.wanted_bystander_detail")));
        }
        return out;
    }

    /**
     * Null both when there is no self id and when the player is not marked.
     */
    private static net.lordedex.client.ClientState.MarkRow ownMark() {
        UUID self = net.lordedex.client.ClientState.selfId();
        return self == null ? null : net.lordedex.client.ClientState.marked().get(self);
    }

    private WantedBanner.Stance hunted() {
        return WantedBanner.Stance
                .of("hud/renegade_badge", 0xFFD4644F,
                        () -> {
                            // Reads the mark again inside the supplier instead of capturing it, so
                            // the text follows the current client state each time it is asked for.
                            net.lordedex.client.ClientState.MarkRow self = ownMark();
                            // A hunt reaching no one is said plainly.
                            if (net.lordedex.client.ClientState.huntAcross() <= 0)
                                return I18n.get("polis.ui.wanted_you_unseen");
                            // The hunt that reaches no one is tested first. A player at the top
                            // rung whose hunt reaches nobody therefore sees the unseen text, not
                            // the manhunt one.
                            if (self != null && self.rung() >= net.lordedex.law.RenegadeKind.top())
                                return I18n.get("polis.ui.wanted_you_manhunt");
                            int n = net.lordedex.client.ClientState.reapersOnline();
                            // The count of Reapers online chooses the plural form and is also the
                            // text's argument.
                            return Plural.get("polis.ui.wanted_you_hunted", n, n);
                        },
                        WantedPane::huntedDetail)
                // The countdown to the next reading, shown only while the hunt reaches someone.
                .withFigure(() -> net.lordedex.client.ClientState.huntAcross() > 0
                                ? net.lordedex.client.HudIcon.time(net.lordedex.client.ClientState.huntSeconds() * SECOND)
                                : null,
                        "polis.ui.wanted_next_reading");
    }

    /**
     * Returns an empty string for an unmarked player. Otherwise it joins up to three parts with "
     * · ": when the mark clears (or that it lasts until paid, when clears is negative), the debt
     * if any, and the bounty if any. Example: owed 0 and pool 25 give two parts.
     */
    private static String huntedDetail() {
        net.lordedex.client.ClientState.MarkRow self = ownMark();
        if (self == null) return "";
        List<String> parts = new ArrayList<>();
        long clears = net.lordedex.client.ClientState.renegadeClearsIn(net.lordedex.client.ClientState.selfId());
        parts.add(clears >= 0
                ? I18n.get("polis.ui.wanted_you_clears", Ui.duration(clears))
                : I18n.get("polis.ui.wanted_you_until_paid"));
        if (self.owed() > 0) parts.add(I18n.get("polis.ui.wanted_you_owe", Currency.format(self.owed())));
        if (self.pool() > 0) parts.add(I18n.get("polis.ui.wanted_you_bounty", Currency.format(self.pool())));
        return String.join(" · ", parts);
    }

    private WantedBanner.Stance renegade() {
        return WantedBanner.Stance
                .of("hud/renegade_badge", 0xFFD4644F,
                        () -> {
                            net.lordedex.client.ClientState.MarkRow self = ownMark();
                            // A debt outranks the kind: any owed amount shows the cold text,
                            // whatever the kind. Only a debt-free FLIGHT mark shows the fled text.
                            if (self != null && self.owed() > 0)
                                return I18n.get("polis.ui.wanted_you_cold", Currency.format(self.owed()));
                            return I18n.get("FLIGHT".equals(self == null ? "" : self.kind())
                                    ? "polis.ui.wanted_you_fled" : "polis.ui.wanted_you_quiet");
                        },
                        () -> {
                            net.lordedex.client.ClientState.MarkRow self = ownMark();
                            if (self == null) return "";
                            // When a lapse time is set, the time left is shown, clamped at zero
                            // once that time has passed.
                            if (self.lapseAt() > 0)
                                return I18n.get("polis.ui.wanted_you_lapses",
                                        Ui.duration(Math.max(0, self.lapseAt() - net.lordedex.client.ClientState.now())));
                            return I18n.get("polis.ui.wanted_you_until_paid");
                        });
    }

    private WantedBanner.Stance owed() {
        return WantedBanner.Stance
                .of("hud/debt", 0xFFF6B45C, () -> {
                            Map<UUID, net.lordedex.client.ClientState.MarkRow> owed = net.lordedex.client.ClientState.owedToMe();
                            // One debtor is named with the amount. Several are counted and their
                            // debts summed; for example, three debts of 10, 20 and 5 give a count
                            // of 3 and a total of 35.
                            if (owed.size() == 1) {
                                net.lordedex.client.ClientState.MarkRow row = owed.values().iterator().next();
                                return I18n.get("polis.ui.wanted_owed_one", row.name(),
                                        Currency.format(row.owed()));
                            }
                            int total = 0;
                            for (net.lordedex.client.ClientState.MarkRow row : owed.values()) total += row.owed();
                            return Plural.get("polis.ui.wanted_owed_many", owed.size(), owed.size(), Currency.format(total));
                        },
                        () -> I18n.get("polis.ui.wanted_owed_detail"))
                .withAction(I18n.get("polis.ui.wanted_forgive"), at ->
                        new PolisButton(at, Component.translatable("polis.ui.wanted_forgive"),
                                PolisButton.Style.SECONDARY, this::forgive));
    }

    /** Offers to answer the player's own blood debt, after a confirmation. */
    private WantedBanner.Stance answer() {
        // Nothing is sent until the confirmation is accepted. The confirmation text carries 7 × 24
        // × 60 × 60 × 1000 ms, that is seven days, formatted by Ui.duration. Accepting sends
        // blood_answer with an empty payload.
        return WantedBanner.Stance
                .of("hud/debt", 0xFFE0842A, () -> I18n.get("polis.ui.wanted_answer"),
                        () -> I18n.get("polis.ui.wanted_answer_detail"))
                .withAction(I18n.get("polis.ui.blood_answer"), at ->
                        new PolisButton(at, Component.translatable("polis.ui.blood_answer"),
                                PolisButton.Style.SECONDARY, () -> screen.push(new ConfirmModal(
                                "polis.ui.blood_answer",
                                Component.translatable("polis.ui.confirm_answer", Ui.duration(7L * 24 * 60 * 60 * 1000)),
                                "polis.ui.blood_answer", false,
                                () -> screen.sendSimple("blood_answer", "")))));
    }

    private WantedBanner.Stance reaper() {
        // The flag state is read once, when the stance is made. Its icon, colour, texts, selection
        // and tip keep that state until the next build.
        boolean flying = net.lordedex.client.ClientState.flagged();
        String key = flying ? "polis.ui.reaper_flag_down" : "polis.ui.reaper_flag_up";
        return WantedBanner
                .Stance.of(flying ? "flag_white" : "hud/reaper",
                        flying ? 0xFFFFFFFF : 0xFFE0842A, () -> flying
                                ? I18n.get("polis.ui.wanted_reaper_open", 2) : I18n.get("polis.ui.wanted_reaper_hidden"),
                        () -> I18n.get(flying ? "polis.ui.wanted_reaper_detail_open" : "polis.ui.wanted_reaper_detail_hidden"))
                .withAction(I18n.get(key), at ->
                        new PolisButton(at, Component.translatable(key), PolisButton.Style.SECONDARY,
                                () -> screen.sendSimple("reaper_flag", "")).selected(flying)
                                // The tip explains what the toggle will do in either state.
                                .tip(Component.translatable(flying ? "polis.ui.reaper_flag_tip_down"
                                                : "polis.ui.reaper_flag_tip_up", 2)));
    }

    // The open flags, under the roll of the Reapers who could answer them

    @Override
    public void head(List<RollView.HeadLine> out, int w) {
        // Lists the open flags on other players that have a readable cell, under a heading with
        // their count. Only the first FLAG_ROWS are written out, then one line with the rest as a
        // count: five flags give a heading of 5, three rows and a line counting 2 more. Nothing is
        // added when there are none.
        java.util.UUID self = net.lordedex.client.ClientState.selfId();
        List<String[]> flags = new ArrayList<>();
        for (String row : net.lordedex.client.ClientState.quarry()) {
            String[] f = row.split(";");
            // Only rows flagged open, with a readable cell, and not the player's own.
            if (f.length <= 8 || !"1".equals(f[8])) continue;
            if (Hex.read(f, 4) == null) continue;
            if (self != null && self.toString().equals(f[0])) continue;
            flags.add(f);
        }
        if (flags.isEmpty()) return;
        out.add(RollView.HeadLine.heading(Plural.get("polis.ui.wanted_open_heading", flags.size(), flags.size())));
        for (int i = 0; i < flags.size(); i++) {
            if (i >= FLAG_ROWS) {
                RollView.paragraph(font(), out, I18n.get("polis.ui.hunt_more", flags.size() - i), 0xFF8F8A7F, w);
                return;
            }
            String[] f = flags.get(i);
            Hex cell = Hex.read(f, 4);
            // A flag in the player's current dimension is described by Standing.toward from the
            // cell. Any other dimension gets the other-world text. The cell read here cannot be
            // null, because the filter above already checked it.
            String place = f[3].equals(net.lordedex.client.ClientState.dimension())
                    ? net.lordedex.client.Standing.toward(cell)
                    : I18n.get("polis.ui.wanted_other_world");
            RollView.paragraph(font(), out, I18n.get("polis.ui.wanted_open_row", f[1], place), 0xFFFFFFFF, w);
        }
    }

    // Fund and forgiveness actions

    /** The reason the fund button is disabled, shown in its tooltip. Null when the action will go through. */
    private static Component fundRefusal() {
        // The nobody-catchable reason comes first. The purse check only runs when there is someone
        // to fund against.
        if (net.lordedex.client.ClientState.catchable().isEmpty()) {
            return Component.translatable("polis.ui.wanted_fund_nobody");
        }
        return anyPurse() ? null : Component.translatable("polis.err.no_coin");
    }

    /** Funds a bounty on one given head, skipping the choice of whom. */
    void fundBountyFor(java.util.UUID head) {
        // Only for a head the client already knows to be catchable.
        if (!net.lordedex.client.ClientState.catchable().containsKey(head)) return;
        // Asks for a numeric sum, then the purse, then sends the head, payer and sum joined by
        // ';'.
        screen.push(new PromptModal("polis.ui.fund_bounty_sum", "polis.ui.hint_amount",
                "polis.ui.explain_bounty", "polis.ui.fund_bounty", sum -> {
            askPurse(payer -> screen.sendSimple("blood_fund", head + ";" + payer + ";" + sum));
        }).numeric());
    }

    /** Asks whom to put a bounty on, from the catchable heads, then the sum and the purse. */
    private void fundBounty() {
        // Each option's value is the head's id as a string, which the prompt chain sends back
        // unchanged. With no catchable heads it returns quietly, and the button is also disabled
        // by fundRefusal in that case.
        java.util.List<ChoiceModal.Option> options = new java.util.ArrayList<>();
        for (Map.Entry<UUID, net.lordedex.client.ClientState.MarkRow> e
                : net.lordedex.client.ClientState.catchable().entrySet()) {
            net.lordedex.client.ClientState.MarkRow m = e.getValue();
            options.add(new ChoiceModal.Option(m.name(), e.getKey().toString(),
                    I18n.get("polis.ui.bounty_note",
                            Currency.format(m.owed()), Currency.format(m.pool()))));
        }
        if (options.isEmpty()) return;
        screen.push(new ChoiceModal("polis.ui.fund_bounty_who", options, head -> {
            screen.push(new PromptModal("polis.ui.fund_bounty_sum", "polis.ui.hint_amount",
                    "polis.ui.explain_bounty", "polis.ui.fund_bounty", sum -> {
                askPurse(payer -> screen.sendSimple("blood_fund", head + ";" + payer + ";" + sum));
            }).numeric());
        }));
    }

    /** Takes back a stake put up on a bounty; asks which one only when there is more than one. */
    private void withdrawBounty() {
        // The map is read once and captured by the choice callback, so the pick is looked up in
        // the same map the options came from.
        java.util.Map<UUID, net.lordedex.client.ClientState.MarkRow> backable
                = net.lordedex.client.ClientState.withdrawable();
        if (backable.isEmpty()) return;
        if (backable.size() == 1) {
            java.util.Map.Entry<UUID, net.lordedex.client.ClientState.MarkRow> only
                    = backable.entrySet().iterator().next();
            confirmWithdraw(only.getKey(), only.getValue());
            return;
        }
        java.util.List<ChoiceModal.Option> options = new java.util.ArrayList<>();
        for (java.util.Map.Entry<UUID, net.lordedex.client.ClientState.MarkRow> e : backable.entrySet()) {
            options.add(new ChoiceModal.Option(e.getValue().name(), e.getKey().toString(),
                    Currency.format(e.getValue().stake())));
        }
        screen.push(new ChoiceModal("polis.ui.bounty_withdraw_who", options, picked -> {
            // The picked value is the id string the option was built from, so it parses back to a
            // key of backable. The null check still guards the lookup.
            java.util.UUID offender = java.util.UUID.fromString(picked);
            net.lordedex.client.ClientState.MarkRow row = backable.get(offender);
            if (row != null) confirmWithdraw(offender, row);
        }));
    }

    private void confirmWithdraw(UUID offender, net.lordedex.client.ClientState.MarkRow row) {
        // Accepting sends only the offender's id. The stake and name appear in the confirmation
        // text alone.
        screen.push(new ConfirmModal("polis.ui.bounty_withdraw",
                Component.translatable("polis.ui.confirm_bounty_withdraw",
                        Currency.format(row.stake()), row.name()),
                "polis.ui.bounty_withdraw", false,
                () -> screen.sendSimple("bounty_withdraw", offender.toString())));
    }

    /** Whether the player's own spendable money or any group treasury they can bind has money to post with. */
    private static boolean anyPurse() {
        // Either the player's own spendable money or any treasury of a group they can bind is
        // enough. The first positive one ends the search.
        if (net.lordedex.client.ClientState.spendable() > 0) return true;
        java.util.UUID me = net.lordedex.client.ClientState.selfId();
        for (net.lordedex.group.Group g : net.lordedex.client.ClientState.groups()) {
            if (g.canBind(me) && g.treasury() > 0) return true;
        }
        return false;
    }

    /** Forgives a blood debt owed to the player; asks which one only when there is more than one. */
    private void forgive() {
        // Works like withdrawBounty, but over debts owed to the player. Each option carries the
        // amount owed as its note.
        java.util.Map<UUID, net.lordedex.client.ClientState.MarkRow> owed = net.lordedex.client.ClientState.owedToMe();
        if (owed.isEmpty()) return;
        if (owed.size() == 1) {
            java.util.Map.Entry<UUID, net.lordedex.client.ClientState.MarkRow> only
                    = owed.entrySet().iterator().next();
            confirmForgive(only.getKey(), only.getValue());
            return;
        }
        java.util.List<ChoiceModal.Option> options = new java.util.ArrayList<>();
        for (java.util.Map.Entry<UUID, net.lordedex.client.ClientState.MarkRow> e : owed.entrySet()) {
            options.add(new ChoiceModal.Option(e.getValue().name(), e.getKey().toString(),
                    I18n.get("polis.ui.forgive_note", Currency.format(e.getValue().owed()))));
        }
        screen.push(new ChoiceModal("polis.ui.forgive_who", options, picked -> {
            java.util.UUID debtor = java.util.UUID.fromString(picked);
            net.lordedex.client.ClientState.MarkRow row = owed.get(debtor);
            if (row != null) confirmForgive(debtor, row);
        }));
    }

    private void confirmForgive(UUID offender, net.lordedex.client.ClientState.MarkRow row) {
        // This confirmation passes true where the other confirmations in this pane pass false.
        // Accepting sends the debtor's id.
        screen.push(new ConfirmModal("polis.ui.forgive_blood",
                Component.translatable("polis.ui.confirm_forgive", row.name(), Currency.format(row.owed())),
                "polis.ui.forgive_blood", true,
                () -> screen.sendSimple("forgive_blood", offender.toString())));
    }

    private void askPurse(java.util.function.Consumer<String> then) {
        // The player's own purse is always the first option, valued by their id and showing their
        // balance. Groups they can bind follow, valued by the group's id. When no group qualifies,
        // the choice is skipped and the player's own id goes straight to the callback.
        UUID self = net.lordedex.client.ClientState.selfId();
        java.util.List<ChoiceModal.Option> options = new java.util.ArrayList<>();
        options.add(new ChoiceModal.Option(I18n.get("polis.ui.purse_own"), self.toString(),
                Currency.format(net.lordedex.client.ClientState.balance())));
        for (net.lordedex.group.Group g : net.lordedex.client.ClientState.groups()) {
            if (g.canBind(self)) {
                options.add(new ChoiceModal.Option(g.name(), g.id().toString(),
                        Currency.format(g.treasury())));
            }
        }
        if (options.size() == 1) {
            then.accept(self.toString());
            return;
        }
        screen.push(new ChoiceModal("polis.ui.fund_bounty_payer", options,
                then::accept));
    }
}
