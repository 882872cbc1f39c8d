/*
 * Builds the Log screen section, which lists recorded visits (stays) grouped under day headings,
 * with a filter pill bar, an optional activity histogram and a detail pane for one opened visit.
 * Filter state is held in static fields, so it survives rebuilds and new LogView instances until
 * it is cleared. question() turns that state into a LogRows.Question. read() pages answers through
 * ClientState's cache and asks the server for pages it lacks, and build/draw/click render and
 * react to the result. A restore flow sends a preview request, waits for the answer in tick(), and
 * confirms through a modal before asking the server to apply it.
 */
package net.lordedex.client.screen;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;
import net.lordedex.client.Settings;
import net.lordedex.land.Title;
import net.lordedex.law.OffenceKind;
import net.lordedex.net.PolisPayloads;
import net.lordedex.watch.LogRows;
import net.lordedex.watch.RestoreRequest;
import net.lordedex.watch.Sessions;

/** The Log section. */
final class LogView extends Pane {
    /**
     * Time-range choices. back is how many days before today the range starts, so THREE with back
     * 2 covers today and the two days before it. DAY has no label, so openWhen never offers it; it
     * is only set from a histogram click or showPerson, together with the static day field.
     */
    private enum When {
        TODAY("polis.ui.log_today", 0), THREE("polis.ui.log_when_three", 2),
        SEVEN("polis.ui.log_when_seven", 6), THIRTY("polis.ui.log_when_thirty", 29),
        DAY(null, 0);

        private final String label;
        private final int back;

        When(String label, int back) {
            this.label = label;
            this.back = back;
        }
    }

    /**
     * Kind-of-event choices. group is passed as the group filter, and an empty group with ALL,
     * PENALTY or VISITS means no group restriction. The two booleans go into the question's
     * penalty-only and charged-only slots.
     */
    private enum What {
        ALL("polis.ui.log_what_all", "", false, false),
        BUILDING("polis.ui.log_what_building", "BUILDING", false, false),
        CONTAINERS("polis.ui.log_what_containers", "CONTAINERS", false, false),
        LIFE("polis.ui.log_what_life", "LIFE", false, false),
        USE("polis.ui.log_what_use", "USE", false, false),
        PRESENCE("polis.ui.log_what_presence", "PRESENCE", false, false),
        PENALTY("polis.ui.log_penalty_only", "", true, false),
        VISITS("polis.ui.log_visits_only", "", false, true);

        private final String label;
        private final String group;
        private final boolean penalty;
        private final boolean charged;

        What(String label, String group, boolean penalty, boolean charged) {
            this.label = label;
            this.group = group;
            this.penalty = penalty;
            this.charged = charged;
        }
    }

    /**
     * scope is the owner id whose territory an investigator is viewing, with an empty value for
     * their own territories. question() sends it only while ClientState.investigatesLog() holds.
     */
    private static String scope = "";
    private static String scopeName = "";
    /**
     * The player id seen on the previous tick. When it changes, all filters are reset so one
     * player's filters do not carry over to another.
     */
    private static UUID reader;
    private static When when = When.SEVEN;
    private static LocalDate day;
    private static String whoKey = "";
    private static String whoName = "";
    private static What what = What.ALL;
    private static String area = "";
    private static String areaDimension = "";
    private static String areaLabel = "";
    /**
     * Id of the stay shown in the detail pane, or null when the pane is closed. build() drops it
     * if the SessionView is showing a different session.
     */
    private static String openStay;
    /**
     * Index into items of the keyboard-selected entry. -1 means nothing is selected, so the first
     * Down press lands on the first card.
     */
    private static int selected = -1;
    /**
     * How many result pages read() walks through. drawList raises it as the user scrolls near the
     * bottom, and restart() puts it back to 1.
     */
    private static int pages = 1;
    /**
     * Actor key to display name, gathered from rows read while no person filter is active, and
     * offered by openWho. Insertion order is kept; a repeated key updates the name without moving
     * the entry.
     */
    private static final Map<String, String> people = new LinkedHashMap<>();

    /**
     * The Strangers toggle lives in Settings and is reset here along with the static fields. Scope
     * is left alone; callers pair this with clearScope() when they also want the territory reset.
     */
    private static void clearFilters() {
        Settings.logStrangers(false);
        when = When.SEVEN;
        day = null;
        whoKey = "";
        whoName = "";
        what = What.ALL;
        area = "";
        areaDimension = "";
        areaLabel = "";
        openStay = null;
        selected = -1;
        pages = 1;
    }

    private static void clearScope() {
        scope = "";
        scopeName = "";
    }

    /**
     * True when any filter differs from its default (Strangers off, SEVEN, everyone, ALL, no
     * area). Scope is not counted, so an empty territory gets its own empty-state text in drawList
     * instead of the "no match" state.
     */
    private static boolean filtered() {
        return Settings.logStrangers() || when != When.SEVEN || !whoKey.isEmpty()
                || what != What.ALL || !area.isEmpty();
    }

    /**
     * Builds the server query from the current filters. to of 0 leaves the range open toward the
     * present.
     */
    private static LogRows.Question question() {
        LocalDate today = LogText.today();
        long from;
        long to = 0L;
        // A DAY choice without a day falls through to the rolling range using DAY's back of 0,
        // which is the same as TODAY.
        if (when == When.DAY && day != null) {
            from = LogText.startOf(day);
            // For today the end stays open so visits still in progress are included. For a past
            // day it ends at the start of the next day.
            if (!day.equals(today)) to = LogText.startOf(day.plusDays(1));
        } else {
            // For example, SEVEN has back 6, so the range starts at the start of the day six days
            // ago and covers seven days including today.
            from = LogText.startOf(today.minusDays(when.back));
        }
        // The area dimension is sent only alongside an area. The final 0 is the first page; read()
        // asks for later pages through asked.page(next).
        return new LogRows.Question(ClientState.investigatesLog() ? scope : "",
                area.isEmpty() ? "" : areaDimension, from, to, whoKey,
                Settings.logStrangers() ? "stranger" : "", what.group, what.penalty, what.charged,
                area, 0);
    }

    /**
     * Opens the log on one person's visits for one day, replacing every other filter and the
     * territory scope.
     */
    static void showPerson(UUID person, String name, LocalDate onDay) {
        clearFilters();
        clearScope();
        whoKey = person.toString();
        whoName = name;
        when = When.DAY;
        day = onDay;
    }

    /**
     * Filters to a single chunk over the last thirty days. For investigators, chooseGround may
     * also scope the view to the chunk owner's territory.
     */
    static void showChunk(String dimension, int chunkX, int chunkZ) {
        clearFilters();
        clearScope();
        // A one-chunk box uses the same chunk for both corners.
        area = LogRows.box(chunkX, chunkZ, chunkX, chunkZ);
        areaDimension = dimension;
        areaLabel = I18n.get("polis.ui.log_where_chunk", chunkX, chunkZ);
        chooseGround(dimension, chunkX, chunkZ);
        when = When.THIRTY;
    }

    /**
     * Filters to one block position over the last thirty days and scopes the territory by the
     * chunk that holds the block.
     */
    static void showBlock(String dimension, int x, int y, int z) {
        clearFilters();
        clearScope();
        area = LogRows.block(x, y, z);
        areaDimension = dimension;
        areaLabel = I18n.get("polis.ui.log_where_block", x, y, z);
        // floorDiv keeps negative coordinates in the right chunk. For example, x = -1 gives chunk
        // -1, where plain division would give 0.
        chooseGround(dimension, Math.floorDiv(x, 16), Math.floorDiv(z, 16));
        when = When.THIRTY;
    }

    /**
     * Sets the scope to the owner of the chunk's title. This happens only for investigators and
     * only in the dimension the client is in, because heldAtChunk has nothing to look up
     * elsewhere.
     */
    private static void chooseGround(String dimension, int x, int z) {
        // Without investigator access the scope is never sent, so setting it would only change the
        // pill label.
        if (!ClientState.investigatesLog() || !dimension.equals(ClientState.dimension())) return;
        Title title = ClientState.heldAtChunk(x, z);
        if (title == null) return;
        scope = title.owner().toString();
        // Falls back to showing the raw owner id when logHolders has no "id;name" row for it.
        scopeName = scope;
        for (String row : ClientState.logHolders()) {
            String[] f = row.split(";", -1);
            if (f.length == 2 && f[0].equals(scope)) {
                scopeName = f[1];
                break;
            }
        }
    }

    /**
     * The detail pane for the opened stay. It reports map overlays, travel and restore requests
     * back through the Host built in the constructor.
     */
    private final SessionView page;
    private static final int HEADING_H = 13;
    private static final int PILL_H = 14;
    private static final int BARS_H = 14;
    private static final int STACK_BELOW = 640;
    private static final int LIST_SHARE = 40;
    private static final int LIST_MAX = 360;

    /**
     * One list row. A heading row carries heading and count, a card row carries stay, and the
     * trailing loading row has neither and loading set.
     */
    private record Item(LocalDate heading, int count, LogRows.Stay stay, boolean loading) {}

    /**
     * The 43 and 40 are handed to ScrollList as they stand; 40 also matches the card height used
     * in drawList's bind call.
     */
    private final ScrollList<Item> list = new ScrollList<>(43, 40);
    private Split split;
    private Rect listColumn;
    private Rect bars;
    private Rect listArea;
    private Rect emptyArea;
    private List<Item> items = List.of();
    private final List<Rect> barRects = new ArrayList<>();
    private final List<Long> barStarts = new ArrayList<>();
    private final List<Rect> cardRects = new ArrayList<>();
    private final List<LogRows.Stay> cardStays = new ArrayList<>();
    private final List<EntityChip> chips = new ArrayList<>();

    /**
     * press receives the pill's own rectangle so popovers can open just below it. PillBar cells
     * are relative to the list column's top-left corner.
     */
    private record Pill(String label, boolean lit, Glyphs.Mark mark, Consumer<Rect> press) {}
    private record PillBar(List<Pill> pills, List<Rect> cells, int height) {}

    /**
     * Builds the pills in display order. The territory pill appears only for investigators, the
     * restore-progress pill only while a restore status is unfinished, and the area pill only
     * while an area filter is set. Each lit flag marks a non-default filter.
     */
    private List<Pill> pills() {
        List<Pill> made = new ArrayList<>();
        if (ClientState.investigatesLog()) made.add(new Pill(scope.isEmpty()
                ? I18n.get("polis.ui.log_my_territories")
                : I18n.get("polis.ui.log_territory", scopeName), !scope.isEmpty(),
                Glyphs.Mark.CHEVRON_DOWN, this::openTerritory));
        PolisPayloads.RestoreStatus status = ClientState.restoreStatus();
        // A finished or absent status hides this pill. Its popover offers a stop button.
        if (status != null && !status.finished()) made.add(new Pill(progressLabel(status),
                true, Glyphs.Mark.CHEVRON_DOWN, this::openRestoreProgress));
        made.add(new Pill(I18n.get("polis.ui.log_strangers"), Settings.logStrangers(),
                Settings.logStrangers() ? Glyphs.Mark.CHECK : null,
                at -> {
                    Settings.logStrangers(!Settings.logStrangers());
                    restart();
                }));
        made.add(new Pill(whenLabel(), when != When.SEVEN, Glyphs.Mark.CHEVRON_DOWN, this::openWhen));
        made.add(new Pill(whoKey.isEmpty() ? I18n.get("polis.ui.log_everyone") : whoName,
                !whoKey.isEmpty(), Glyphs.Mark.CHEVRON_DOWN, this::openWho));
        made.add(new Pill(I18n.get(what.label), what != What.ALL, Glyphs.Mark.CHEVRON_DOWN,
                this::openWhat));
        // Clearing the area also puts the time range back to SEVEN, undoing the THIRTY that
        // showChunk and showBlock set.
        if (!area.isEmpty()) made.add(new Pill(areaLabel, true, Glyphs.Mark.CLEAR, at -> {
            area = "";
            areaDimension = "";
            areaLabel = "";
            when = When.SEVEN;
            restart();
        }));
        return made;
    }

    /**
     * Lays pills out left to right with 3 px gaps and wraps when a pill would pass the width. For
     * example, with width 100 and pills 40, 40 and 30 wide, the pills land at x 0, 43 and 86; 86 +
     * 30 > 100, so the third pill moves to x 0, y 17, and the bar height is 31.
     */
    private PillBar pillBar(int width) {
        List<Pill> made = pills();
        List<Rect> cells = new ArrayList<>();
        int x = 0;
        int y = 0;
        for (Pill pill : made) {
            // Each pill is capped at the full width so one long label still fits on its own line.
            int wanted = Math.min(width, Ui.buttonWidth(font(), pill.label())
                    + (pill.mark() == null ? 0 : PolisButton.markRoom()));
            // The x > 0 test means the first pill on a line never wraps, which avoids an empty
            // line.
            if (x > 0 && x + wanted > width) {
                x = 0;
                y += PILL_H + 3;
            }
            cells.add(new Rect(x, y, wanted, PILL_H));
            x += wanted + 3;
        }
        return new PillBar(made, cells, y + PILL_H);
    }

    private static String whenLabel() {
        if (when == When.DAY && day != null) return LogText.heading(day);
        return I18n.get(when.label);
    }

    /**
     * Drops the preview, paging, selection, open stay and scroll position before rebuilding. Any
     * filter change calls this, because the old pages and indexes no longer match the new
     * question.
     */
    private void restart() {
        cancelPreview();
        pages = 1;
        selected = -1;
        openStay = null;
        list.reset();
        screen.rebuild();
    }

    /**
     * Last send time per encoded query, used to throttle repeat requests. It is cleared whenever
     * the ClientState log epoch changes.
     */
    private final java.util.Map<String, Long> askedAt = new java.util.HashMap<>();
    private long askedEpoch = -1L;
    private String restoreAsked;

    /**
     * Returns the cached answer for the question, or null after making sure a request is on its
     * way. Because draw calls this every frame, a query is resent at most once every 10 seconds
     * while its answer is missing.
     */
    private PolisPayloads.LogSessions page(LogRows.Question asked) {
        String query = asked.encode();
        PolisPayloads.LogSessions answer = ClientState.logAnswer(query);
        if (answer != null) return answer;
        // A new epoch means earlier answers were dropped, so old send times must not hold back a
        // fresh request.
        if (askedEpoch != ClientState.logEpoch()) {
            askedEpoch = ClientState.logEpoch();
            askedAt.clear();
        }
        long now = System.currentTimeMillis();
        Long then = askedAt.get(query);
        if (then == null || now - then > 10_000) {
            askedAt.put(query, now);
            screen.sendSimple("log_sessions", query);
        }
        return null;
    }

    /**
     * first is the first page, or null if it has not arrived. more says further pages exist beyond
     * those read. waiting says the next needed page is not cached yet.
     */
    private record Read(PolisPayloads.LogSessions first, List<LogRows.Stay> stays, boolean more,
            boolean waiting) {}

    /**
     * Walks cached pages from page 0, following each page's next value, and stops after the pages
     * counter or at the last page. If a later page is not cached, page() sends for it and returns
     * null, which ends the loop and falls through to more and waiting both true.
     */
    private Read read() {
        LogRows.Question asked = question();
        PolisPayloads.LogSessions first = page(asked);
        List<LogRows.Stay> stays = new ArrayList<>();
        if (first == null) return new Read(null, stays, false, true);
        int read = 0;
        for (PolisPayloads.LogSessions at = first; at != null; at = page(asked.page(at.next()))) {
            for (String row : at.sessions()) {
                LogRows.Stay stay = LogRows.stay(row);
                if (stay == null) continue;
                stays.add(stay);
                // People are gathered only while no person filter is active; otherwise the who
                // list would shrink to the one person already chosen.
                if (stay.person() != null && whoKey.isEmpty())
                    people.put(stay.actorKey(), stay.actorName());
            }
            read++;
            // A negative next marks the final page.
            if (at.next() < 0) return new Read(first, stays, false, false);
            // For example, with pages 2 the loop returns after the second page, with more true,
            // even if more pages are cached.
            if (read >= pages) return new Read(first, stays, true, false);
        }
        return new Read(first, stays, true, true);
    }

    /**
     * The Host adapter sends the detail pane's map, travel and restore requests to the screen and
     * to askRestore.
     */
    LogView(PolisScreen screen, Consumer<SessionView.Overlay> onMap) {
        attach(screen);
        SessionView.Host host = new SessionView.Host() {
            @Override public void showOnMap(SessionView.Overlay overlay) {
                onMap.accept(overlay);
            }

            @Override public void goTo(int x, int z, String dimension) {
                screen.goToPlace(x, z, dimension);
            }

            @Override public void restore(String sessionId, String name) {
                askRestore(sessionId, name);
            }
        };
        page = new SessionView(screen, host);
    }

    /**
     * Folds three revision counters into one number, weighting the log and evidence counters by 7
     * and 13, so a change to any of them changes the value the screen compares.
     */
    @Override
    long dataRevision() {
        return ClientState.revision() + ClientState.logRevision() * 7
                + ClientState.evidenceRevision() * 13;
    }

    /**
     * Lays out widgets for this frame. It resets the layout rectangles, then builds the pill
     * buttons, the optional histogram strip and the list area in the list column, and the detail
     * pane when a stay is open and the split shows it.
     */
    @Override
    void build(Rect area) {
        content = area;
        listColumn = null;
        listArea = null;
        bars = null;
        emptyArea = null;
        page.forget();
        // Clears openStay when the pane already holds another session, so the split layout does
        // not reserve a detail pane for a stay it will not show.
        if (openStay != null && !openStay.equals(page.sessionId())) openStay = null;
        split = Split.of(area, LIST_SHARE, LIST_MAX, openStay != null, STACK_BELOW);
        if (split.showsList()) {
            listColumn = split.list();
            PillBar bar = pillBar(listColumn.width());
            for (int index = 0; index < bar.pills().size(); index++) {
                Pill pill = bar.pills().get(index);
                Rect cell = bar.cells().get(index);
                Rect at = new Rect(listColumn.x() + cell.x(), listColumn.y() + cell.y(),
                        cell.width(), cell.height());
                PolisButton button = new PolisButton(at, Component.literal(pill.label()),
                        PolisButton.Style.SECONDARY, () -> pill.press().accept(at))
                        .selected(pill.lit());
                if (pill.mark() != null) button.mark(pill.mark());
                screen.addWidget(button);
            }
            // The list starts 3 px below the wrapped pill bar.
            Rect below = listColumn.belowTop(bar.height() + 3);
            // The histogram strip is only shown when enough room is left for the list.
            if (below.height() - BARS_H - 3 >= 93) {
                bars = below.withHeight(BARS_H);
                below = below.belowTop(BARS_H + 3);
            }
            listArea = below;
            buildEmpty(below);
        }
        if (split.showsDetail() && openStay != null) {
            page.build(split.detail());
            screen.addBack(split, this::closePage);
        }
    }

    /**
     * Adds the "clear filters" button only in the case where drawList shows the no-match empty
     * state: an answer has arrived, reading is allowed, no stays came back, and a filter is
     * active. Widgets must be added during build, not draw.
     */
    private void buildEmpty(Rect below) {
        Read now = read();
        if (now.first() == null || !now.first().mayRead() || !now.stays().isEmpty()
                || !filtered()) return;
        emptyArea = below;
        Rect action = EmptyState.measure(font(), below, noMatch()).action();
        if (action != null) {
            screen.addWidget(new PolisButton(action,
                    Component.translatable("polis.ui.log_clear_filters"),
                    PolisButton.Style.SECONDARY, () -> {
                clearFilters();
                restart();
            }));
        }
    }

    private static EmptyState.Spec noMatch() {
        return EmptyState.Spec.of("evidence", "polis.ui.log_no_match", null)
                .action("polis.ui.log_clear_filters");
    }

    /**
     * Closing the pane keeps the keyboard selection, so the card stays highlighted in the list.
     */
    private void closePage() {
        openStay = null;
        screen.rebuild();
    }

    /**
     * The hit-test lists are cleared and then refilled by drawList, so click() always acts on the
     * rectangles from the latest frame.
     */
    @Override
    void draw(Gfx graphics, int mouseX, int mouseY) {
        barRects.clear();
        barStarts.clear();
        cardRects.clear();
        cardStays.clear();
        chips.clear();
        if (listArea != null) drawList(graphics, mouseX, mouseY);
        if (split != null && split.showsDetail()) {
            if (openStay != null) page.draw(graphics, font(), mouseX, mouseY);
            else EmptyState.draw(graphics, font(), split.detail(),
                    EmptyState.Spec.of(null, "polis.ui.log_pick", null));
        }
    }

    /**
     * Chooses among waiting, denied, empty and list states in that order. The histogram is drawn
     * first, so it shows even while the list is empty.
     */
    private void drawList(Gfx graphics, int mouseX, int mouseY) {
        Read now = read();
        if (bars != null) drawBars(graphics, now.first(), mouseX, mouseY);
        if (now.first() == null) {
            EmptyState.draw(graphics, font(), listArea,
                    EmptyState.Spec.of(null, "polis.ui.deeds_waiting", null));
            items = List.of();
            return;
        }
        if (!now.first().mayRead()) {
            EmptyState.draw(graphics, font(), listArea,
                    EmptyState.Spec.of("evidence", "polis.ui.deeds_denied_title",
                            "polis.ui.deeds_denied"));
            items = List.of();
            return;
        }
        if (now.stays().isEmpty()) {
            EmptyState.draw(graphics, font(), listArea, filtered()
                            ? noMatch()
                            : !scope.isEmpty()
                                    ? EmptyState.Spec.of("evidence", "polis.ui.log_empty_territory", null)
                                    : EmptyState.Spec.of("evidence", "polis.ui.log_empty", "polis.ui.log_empty_hint"));
            items = List.of();
            return;
        }
        // items is rebuilt every frame from the read result. selected and the key handlers index
        // into this list.
        items = itemsOf(now);
        list.bind(listArea, items, entry -> entry.stay() != null ? 40 : HEADING_H);
        // Loads one more page once the view is within 80 px of the bottom. The waiting check stops
        // pages from climbing while a requested page is still missing.
        if (now.more() && !now.waiting() && list.maxScroll() - scrolled() < 80) pages++;
        // The width leaves 3 px on each side for the scroll bar.
        int width = listArea.width() - 3 - 3;
        graphics.enableScissor(listArea.x(), listArea.y(), listArea.right(), listArea.bottom());
        for (int index = 0; index < items.size(); index++) {
            Item item = items.get(index);
            Rect row = list.rowAt(index).withWidth(width);
            // Rows outside the viewport are skipped and never enter the hit-test lists, so only
            // visible cards can be clicked.
            if (!list.showing(row)) continue;
            if (item.stay() != null) {
                boolean over = row.contains(mouseX, mouseY) && listArea.contains(mouseX, mouseY);
                SessionCard.Card card = SessionCard.of(item.stay());
                EntityChip chip = SessionCard.draw(graphics, font(), row, card,
                        screen.hover("log-card:" + item.stay().id(), over),
                        index == selected || item.stay().id().equals(openStay),
                        mouseX, mouseY);
                if (chip != null) chips.add(chip);
                cardRects.add(row);
                cardStays.add(item.stay());
            } else if (item.loading())
                Ui.text(graphics, font(), row,
                        I18n.get("polis.ui.deeds_waiting"), -7370113);
            else drawHeading(graphics, row, item);
        }
        graphics.disableScissor();
        list.drawBar(graphics, mouseX, mouseY);
    }

    /**
     * Scroll offset in pixels, found by how far row 0 sits above the list top. It is 0 when there
     * are no rows.
     */
    private int scrolled() {
        return items.isEmpty() ? 0 : listArea.y() - list.rowAt(0).y();
    }

    /**
     * Inserts a heading before each stay whose day differs from the previous stay's day. Each
     * heading's count is the total for that day over all loaded stays, counted in a first pass. A
     * loading row is added at the end while more pages exist.
     */
    private static List<Item> itemsOf(Read now) {
        List<Item> made = new ArrayList<>();
        Map<LocalDate, Integer> perDay = new LinkedHashMap<>();
        for (LogRows.Stay stay : now.stays())
            perDay.merge(LogText.day(stay.from()), 1, Integer::sum);
        LocalDate current = null;
        for (LogRows.Stay stay : now.stays()) {
            LocalDate on = LogText.day(stay.from());
            if (!on.equals(current)) {
                current = on;
                made.add(new Item(on, perDay.get(on), null, false));
            }
            made.add(new Item(null, 0, stay, false));
        }
        if (now.more()) made.add(new Item(null, 0, null, true));
        return made;
    }

    /**
     * Draws the day name on the left and the count on the right, joined by a 1 px rule. The rule
     * is skipped when a narrow row leaves no room between them.
     */
    private void drawHeading(Gfx graphics, Rect row, Item item) {
        String words = LogText.heading(item.heading());
        int y = row.y() + 3;
        graphics.text(font(), words, row.x(), y, -5856874);
        String count = String.valueOf(item.count());
        int countX = row.right() - font().width(count);
        int lineFrom = row.x() + font().width(words) + 6;
        int lineTo = countX - 6;
        if (lineTo > lineFrom) graphics.fill(lineFrom, y + 4, lineTo, y + 5,
                -14474464);
        graphics.text(font(), count, countX, y, -7370113);
    }

    /**
     * Draws one bar per histogram bucket, scaled to the tallest bucket, and records each bucket's
     * rectangle and start time so click() can filter to that day.
     */
    private void drawBars(Gfx graphics, PolisPayloads.LogSessions source, int mouseX, int mouseY) {
        Skin.well(graphics, bars);
        if (source == null || source.histogram().isEmpty() || source.bucketSeconds() <= 0) return;
        List<LogRows.Bar> read = new ArrayList<>();
        // most starts at 1 so an all-zero histogram does not divide by zero.
        int most = 1;
        for (String value : source.histogram()) {
            LogRows.Bar bar = LogRows.bar(value);
            read.add(bar);
            most = Math.max(most, bar.count());
        }
        int inner = bars.width() - 4;
        // For example, a strip 124 wide gives inner 120; with 30 buckets each slot is 4 px and
        // each bar 3 px, leaving a 1 px gap. With more buckets than pixels, the slot stays at 1
        // and later bars run past the strip.
        int slot = Math.max(1, inner / read.size());
        int height = bars.height() - 4;
        for (int index = 0; index < read.size(); index++) {
            LogRows.Bar bar = read.get(index);
            int x = bars.x() + 2 + index * slot;
            Rect cell = new Rect(x, bars.y() + 2, Math.max(1, slot - 1), height);
            long start = source.bucketStart() + (long) index * source.bucketSeconds();
            barRects.add(cell);
            barStarts.add(start);
            if (bar.count() <= 0) continue;
            // For example, with height 10, count 5 and most 20, 10 × 5 / 20 = 2.5 rounds to 3. Any
            // non-zero bucket gets at least 1 px.
            int tall = Math.max(1, Math.round((float) height * bar.count() / most));
            boolean over = cell.contains(mouseX, mouseY);
            int colour = bar.severity() == OffenceKind.Severity.NONE
                    ? -7370113 : Palette.of(bar.severity());
            graphics.fill(cell.x(), cell.bottom() - tall, cell.right(), cell.bottom(),
                    over ? Skin.lighten(colour, 0.3f) : colour);
            if (over) graphics.setTooltipForNextFrame(Component.literal(Plural.get("polis.ui.log_bar",
                    bar.count(), bar.count(), LogText.heading(LogText.day(start)))), mouseX, mouseY);
        }
    }

    /**
     * Order matters: the open detail pane gets the click first, then the histogram, then entity
     * chips, and then cards.
     */
    @Override
    boolean click(int mouseX, int mouseY, int button) {
        if (split != null && split.showsDetail() && openStay != null
                && page.contains(mouseX, mouseY)) return page.click(mouseX, mouseY);
        // Clicking a bar switches to a single-day filter for the day that holds the bucket's
        // start.
        for (int index = 0; index < barRects.size(); index++) if (barRects.get(index)
                .contains(mouseX, mouseY)) {
            when = When.DAY;
            day = LogText.day(barStarts.get(index));
            restart();
            return true;
        }
        // Clicks inside the list but not on a card are still consumed.
        if (listArea == null || !listArea.contains(mouseX, mouseY)) return false;
        for (EntityChip chip : chips) if (chip.click(mouseX, mouseY, screen::follow)) return true;
        for (int index = 0; index < cardRects.size(); index++) if (cardRects.get(index)
                .contains(mouseX, mouseY)) {
            open(cardStays.get(index));
            return true;
        }
        return true;
    }

    /**
     * Finds the index by identity, since the Stay object came from the current items list, and
     * then rebuilds so the split reserves the detail pane.
     */
    private void open(LogRows.Stay stay) {
        openStay = stay.id();
        for (int index = 0; index < items.size(); index++) if (items.get(index).stay() == stay)
            selected = index;
        page.openStay(SessionCard.of(stay), stay.dimension());
        screen.rebuild();
    }

    @Override
    boolean scroll(double mouseX, double mouseY, double amount) {
        if (split != null && split.showsDetail() && openStay != null
                && page.contains(mouseX, mouseY)) return page.scroll(mouseX, mouseY, amount);
        return listArea != null && listArea.contains(mouseX, mouseY) && list.scrollBy(amount);
    }

    @Override
    boolean key(int keyCode) {
        if (listArea == null || items.isEmpty()) return false;
        // Down / up arrows move the selection between cards, skipping day headings.
        if (keyCode == 264 || keyCode == 265) {
            int step = keyCode == 264 ? 1 : -1;
            int at = selected;
            // Steps in the chosen direction until it reaches a card or leaves the list. For
            // example, from selected -1 with items [heading, card, card], Down skips index 0 and
            // selects 1. At the ends, the selection is left as it was.
            do at += step; while (at >= 0 && at < items.size() && items.get(at).stay() == null);
            if (at >= 0 && at < items.size()) {
                selected = at;
                list.reveal(at);
            }
            return true;
        }
        // Enter / keypad enter opens the selected card.
        if ((keyCode == 257 || keyCode == 335) && selected >= 0 && selected < items.size()
                && items.get(selected).stay() != null) {
            open(items.get(selected).stay());
            return true;
        }
        return false;
    }

    @Override
    boolean ownsVerticalArrows() {
        return true;
    }

    @Override
    boolean back() {
        // A non-null split back target means a detail pane is showing, so the back action closes
        // it before leaving the section.
        if (split != null && split.back() != null) {
            closePage();
            return true;
        }
        return false;
    }

    @Override
    void leave() {
        cancelPreview();
        page.forget();
    }

    @Override
    void closed() {
        cancelPreview();
    }

    /**
     * Lists the non-zero counts of the running restore in a popover whose only action asks the
     * server to cancel that restore's token.
     */
    private void openRestoreProgress(Rect at) {
        PolisPayloads.RestoreStatus status = ClientState.restoreStatus();
        if (status == null) return;
        List<String> parts = new ArrayList<>();
        addCount(parts, "polis.ui.restore_n_returned", status.done());
        addCount(parts, "polis.ui.restore_n_removed", status.removed());
        addCount(parts, "polis.ui.restore_n_skipped", status.conflicts());
        addCount(parts, "polis.ui.restore_n_waiting", status.waiting());
        screen.openPopover(new Popover(I18n.get("polis.ui.log_restore"),
                parts.isEmpty() ? List.of() : List.of(String.join(" · ", parts)),
                List.of(new Popover.Item(Component.translatable("polis.ui.restore_stop"),
                        () -> screen.sendSimple("restore_cancel",
                                String.valueOf(status.token())))),
                at.x(), at.bottom()));
    }

    /**
     * For example, with done 3, removed 2 and waiting 0, the label reads the running text, then "
     * · ", then the plural text for 5 changed; the waiting part is left out.
     */
    private static String progressLabel(PolisPayloads.RestoreStatus status) {
        List<String> parts = new ArrayList<>();
        parts.add(I18n.get("polis.ui.restore_running"));
        addCount(parts, "polis.ui.restore_n_changed", status.done() + status.removed());
        addCount(parts, "polis.ui.restore_n_waiting", status.waiting());
        return String.join(" · ", parts);
    }

    /**
     * Zero or negative counts are left out entirely.
     */
    private static void addCount(List<String> parts, String key, int count) {
        if (count > 0) parts.add(Plural.get(key, count));
    }

    /**
     * Opens a picker of territory holders from "id;name" rows, with a first entry that returns to
     * the player's own territories.
     */
    private void openTerritory(Rect at) {
        List<String[]> holders = new ArrayList<>();
        Map<String, Integer> spellings = new HashMap<>();
        for (String row : ClientState.logHolders()) {
            String[] f = row.split(";", -1);
            // Rows whose id is shorter than 8 characters are skipped because the note below takes
            // the first 8 characters.
            if (f.length != 2 || f[0].length() < 8) continue;
            holders.add(f);
            spellings.merge(f[1].toLowerCase(java.util.Locale.ROOT), 1, Integer::sum);
        }
        // An identity map keeps entries with the same name bound to their own ids.
        Map<NamePickerModal.Entry, String> ids = new IdentityHashMap<>();
        List<NamePickerModal.Entry> entries = new ArrayList<>();
        NamePickerModal.Entry mine = NamePickerModal.Entry.of(
                I18n.get("polis.ui.log_my_territories"), "");
        ids.put(mine, "");
        entries.add(mine);
        for (String[] f : holders) {
            // Names shared by more than one holder, ignoring case, get the first 8 id characters
            // as a note to tell them apart.
            String note = spellings.get(f[1].toLowerCase(java.util.Locale.ROOT)) > 1
                    ? f[0].substring(0, 8) : "";
            boolean group = isGroup(f[0]);
            NamePickerModal.Entry entry = new NamePickerModal.Entry(f[1], note, false, group);
            ids.put(entry, f[0]);
            entries.add(entry);
        }
        screen.push(NamePickerModal.ofEntries("polis.ui.log_choose_territory", entries,
                picked -> {
                    // Access is checked again when the pick arrives, since it may have been lost
                    // while the picker was open. A territory switch also drops any area filter.
                    if (!ClientState.investigatesLog()) return;
                    String id = ids.getOrDefault(picked, "");
                    if (id.isEmpty()) clearScope();
                    else {
                        scope = id;
                        scopeName = picked.name();
                    }
            area = "";
            areaDimension = "";
            areaLabel = "";
            restart();
        }));
    }

    /**
     * Holder ids that are not valid UUIDs are treated as non-groups instead of throwing.
     */
    private static boolean isGroup(String id) {
        try {
            return ClientState.groupById(UUID.fromString(id)) != null;
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    private void openWhen(Rect at) {
        List<Popover.Item> choices = new ArrayList<>();
        // Skips the label-less DAY entry. Any choice here also clears day.
        for (When each : When.values()) if (each.label != null)
            choices.add(new Popover.Item(Component.translatable(each.label), () -> {
                when = each;
                day = null;
                restart();
            }));
        screen.openPopover(new Popover(I18n.get("polis.ui.log_when"), List.of(), choices,
                at.x(), at.bottom()));
    }

    /**
     * The list is built from people collected so far, so it grows as more pages and ranges are
     * read.
     */
    private void openWho(Rect at) {
        List<Popover.Item> choices = new ArrayList<>();
        choices.add(new Popover.Item(Component.translatable("polis.ui.log_everyone"), () -> {
            whoKey = "";
            whoName = "";
            restart();
        }));
        for (Map.Entry<String, String> person : people.entrySet())
            choices.add(new Popover.Item(Component.literal(person.getValue()), () -> {
                whoKey = person.getKey();
                whoName = person.getValue();
                restart();
            }));
        screen.openPopover(new Popover(I18n.get("polis.ui.log_who"), List.of(), choices,
                at.x(), at.bottom()));
    }

    /**
     * Offers every What value. Picking one restarts the list.
     */
    private void openWhat(Rect at) {
        List<Popover.Item> choices = new ArrayList<>();
        for (What each : What.values()) choices.add(new Popover.Item(
                Component.translatable(each.label), () -> {
                    what = each;
                    restart();
                }));
        screen.openPopover(new Popover(I18n.get("polis.ui.log_what"), List.of(), choices,
                at.x(), at.bottom()));
    }

    private String restoreName = "";
    private PolisPayloads.RestorePreview shownPreview;

    /**
     * Asks the server to preview restoring a session, limited to the current filters. The range is
     * the overlap of the session and the filter window. For example, a session from 100 to 500
     * with filters from 300 and no end gives a request from 300 to 500.
     */
    private void askRestore(String sessionId, String name) {
        if (!ClientState.restoresLog()) return;
        cancelPreview();
        Sessions.Ref ref = Sessions.read(sessionId);
        if (ref == null) return;
        LogRows.Question filters = question();
        // An open filter end (0) is replaced by the current time, with ClientState.now() divided
        // by 1000.
        long end = filters.to() == 0 ? ClientState.now() / 1000 : filters.to();
        RestoreRequest request = new RestoreRequest(sessionId,
                Math.max(ref.from(), filters.from()), Math.min(ref.to(), end),
                filters.area(), filters.group(), filters.penaltyOnly(), filters.chargedOnly());
        // The old preview is dropped so tick() cannot match a stale answer to the new request.
        ClientState.forgetRestorePreview();
        restoreAsked = sessionId;
        restoreName = name;
        screen.sendSimple("restore_preview", request.encode());
    }

    /**
     * Each tick, resets state if the signed-in player changed and drops the territory scope once
     * access is known to be missing. It then handles at most one new restore preview. The identity
     * check against shownPreview keeps the same answer from opening the modal twice.
     */
    @Override
    void tick() {
        // reader is only null before the first tick, so the first tick never counts as a player
        // change.
        if (reader != null && !reader.equals(ClientState.selfId())) {
            clearFilters();
            clearScope();
            cancelPreview();
        }
        reader = ClientState.selfId();
        // Waiting for logAccessKnown avoids clearing the scope before access has been reported.
        if (ClientState.logAccessKnown() && !ClientState.investigatesLog() && !scope.isEmpty()) {
            clearScope();
            restart();
        }
        if (!ClientState.restoresLog()) cancelPreview();
        PolisPayloads.RestorePreview preview = ClientState.restorePreview();
        // Only the answer for the session last asked about is handled; restoreAsked is cleared so
        // later ticks ignore it.
        if (restoreAsked == null || preview == null || preview == shownPreview
                || !preview.sessionId().equals(restoreAsked)) return;
        restoreAsked = null;
        shownPreview = preview;
        // A refusal text or a zero token means nothing can be applied, so a notice is shown
        // instead of a modal.
        if (!preview.refusal().isEmpty() || preview.token() == 0) {
            List<String> why = new ArrayList<>();
            addCount(why, "polis.ui.restore_n_later", preview.conflicts());
            addCount(why, "polis.ui.restore_n_excluded", preview.excluded());
            addCount(why, "polis.ui.restore_n_stored", preview.containers());
            // The bare "nothing" refusal is replaced by a version that lists why, when any counts
            // explain it.
            if ("polis.err.restore_nothing".equals(preview.refusal()) && !why.isEmpty()) {
                net.lordedex.client.ClientState.notice(
                        "polis.err.restore_nothing_counts",
                        List.of(String.join(" · ", why)),
                        true);
            } else {
                net.lordedex.client.ClientState.notice(preview.refusal().isEmpty()
                        ? "polis.err.restore_nothing"
                        : preview.refusal(),
                        java.util.List.of(),
                        true);
            }
            return;
        }
        // total adds up blocks returning and blocks removed across rows of the form
        // "thing;returning;going" and becomes the count on the confirm button. Rows with fewer
        // than three fields are skipped, and unreadable numbers count as 0.
        int total = 0;
        StringBuilder back = new StringBuilder();
        StringBuilder removed = new StringBuilder();
        for (String row : preview.blocks()) {
            // Each row adds "name — count" to the back or removed list, joined by " · ".
            String[] f = row.split(";");
            if (f.length < 3) continue;
            int returning = number(f[1]);
            int going = number(f[2]);
            total += returning + going;
            String named = Things.nameOf(f[0]);
            if (returning > 0) back.append(back.isEmpty() ? "" : " · ").append(named)
                    .append(" — ").append(returning);
            if (going > 0) removed.append(removed.isEmpty() ? "" : " · ").append(named)
                    .append(" — ").append(going);
        }
        StringBuilder said = new StringBuilder();
        if (!back.isEmpty()) said.append(I18n.get("polis.ui.restore_back", back));
        if (!removed.isEmpty()) said.append(said.isEmpty() ? "" : " ")
                .append(I18n.get("polis.ui.restore_removed", removed));
        if (preview.conflicts() > 0) said.append(' ')
                .append(Plural.get("polis.ui.restore_conflicts", preview.conflicts()));
        if (preview.unloaded() > 0) said.append(' ')
                .append(Plural.get("polis.ui.restore_unloaded", preview.unloaded()));
        if (preview.excluded() > 0) said.append(' ')
                .append(Plural.get("polis.ui.restore_excluded", preview.excluded()));
        if (preview.containers() > 0) said.append(' ')
                .append(Plural.get("polis.ui.restore_stored", preview.containers()));
        if (preview.shown() > 0) said.append(' ')
                .append(Plural.get("polis.ui.restore_visible", preview.shown()));
        // The context holds a label, then ";", then an encoded request. The scope line is added at
        // the front only when that request and its session can be read.
        String[] context = preview.context().split(";", 2);
        RestoreRequest bounded = context.length == 2 ? RestoreRequest.read(context[1]) : null;
        Sessions.Ref ref = bounded == null ? null : Sessions.read(bounded.sessionId());
        if (ref != null) said.insert(0, I18n.get("polis.ui.restore_scope", context[0],
                Worlds.name(ref.dimension()),
                timeWords(bounded.from(), bounded.to()), restoreArea(bounded.area())) + " ");
            // This and the following lines run whatever the scope check above decides; only the
            // insert depends on it.
            said.append(' ').append(I18n.get("polis.ui.restore_keeps"));
            long token = preview.token();
            screen.push(new ConfirmModal("polis.ui.restore_title",
                    Component.literal(said.toString()), "polis.ui.log_restore", false, () -> {
                // The token is checked again on confirm, since the preview may have expired while
                // the modal was open.
                if (restoreRefusal(token) != null) {
                    cancelPreview();
                    return;
                }
                screen.sendSimple("restore_apply", String.valueOf(token));
                // After applying, the preview is forgotten here without a cancel message, and the
                // cached log is cleared so the changed world is read again.
                shownPreview = null;
                ClientState.forgetLog();
            })
                    .titled(I18n.get("polis.ui.restore_title", restoreName))
                    .confirming(Plural.get("polis.ui.restore_go", total))
                    .allowedWhen(() -> restoreRefusal(token))
                    .onCancel(this::cancelPreview));
    }

    /**
     * Returns why the confirm button is blocked, or null when it is allowed. The preview counts as
     * expired when a newer preview replaced it or when the restore status for this token has
     * finished.
     */
    private Component restoreRefusal(long token) {
        if (!ClientState.restoresLog()) return Component.translatable("polis.err.restore_admin");
        PolisPayloads.RestoreStatus status = ClientState.restoreStatus();
        if (shownPreview == null || shownPreview.token() != token
                || status != null && status.token() == token && status.finished())
            return Component.translatable("polis.err.restore_expired");
        return null;
    }

    /**
     * A range within one day shows that day's heading and a span. A range that crosses days shows
     * the heading and clock time for each end.
     */
    private static String timeWords(long from, long to) {
        LocalDate first = LogText.day(from);
        LocalDate last = LogText.day(to);
        if (first.equals(last)) return LogText.heading(first) + ", "
                + LogText.span(from, to);
        return LogText.heading(first) + ", " + LogText.clock(from)
                + " – " + LogText.heading(last) + ", " + LogText.clock(to);
    }

    /**
     * An empty area means the whole visit. A value starting with "block" fills three coordinates;
     * any other value is treated as a box with four.
     */
    private static String restoreArea(String area) {
        if (area.isEmpty()) return I18n.get("polis.ui.restore_whole_visit");
        String[] parts = area.split(":");
        if (parts[0].equals("block")) return I18n.get("polis.ui.restore_block",
                parts[1], parts[2], parts[3]);
        return I18n.get("polis.ui.restore_box", parts[1], parts[2], parts[3], parts[4]);
    }

    /**
     * A request still waiting for its answer is cancelled with "pending", and a shown preview is
     * cancelled by its token. A zero token was never issued, so it is not sent.
     */
    private void cancelPreview() {
        if (restoreAsked != null) {
            screen.sendSimple("restore_cancel", "pending");
            restoreAsked = null;
        }
        if (shownPreview != null && shownPreview.token() != 0)
            screen.sendSimple("restore_cancel", String.valueOf(shownPreview.token()));
        shownPreview = null;
    }

    /**
     * Blank or non-numeric text reads as 0, so a malformed preview row adds nothing to the totals.
     */
    private static int number(String raw) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException notANumber) {
            return 0;
        }
    }

    @Override
    GuideTopic guideTopic() {
        return GuideTopic.LAND;
    }
}
