package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;
import net.lordedex.client.Faces;
import net.lordedex.law.Badge;
import net.lordedex.reputation.TrustProfile;

/**
 * "Me": your own trust page, or the player list under the Everyone tab.
 * With {@link #showPerson} it shows another player's page instead, with a
 * way back, vouch buttons and a link to their land on the map.
 */
final class ProfilePane extends Pane {

    /** A readable measure: the profile's paragraphs wrap inside this. */
    private static final int READING_W = 520;
    /** One wheel notch of reading travels this far. */
    private static final int SCROLL_STEP = 18;
    /** How long before the same profile is asked about again. */
    private static final long REASK_MILLIS = 30_000L;
    /** The name search typed above the player list. */
    private static final Draft query = new Draft();
    /** The other player whose page is shown — null is you. */
    private static UUID someone;
    /** Whether Me shows the player list instead of your own page. */
    private static boolean players;

    /** The row metrics one place owns — laying and drawing must agree on them. */
    private static final int ROW_H = Avatar.outer(16) + 4;
    private static final int ROW_FACE = 16;
    private final ScrollList<TrustProfile> rows = new ScrollList<>(ROW_H);

    /** How far the page is scrolled. */
    private int pageScroll;
    /** The page last laid out, the visible area it scrolls in, which tiles
     *  are inside that area, and the tiles' own buttons. */
    private ProfileView.Page page;
    private Rect view;
    private boolean[] widgets = new boolean[0];
    private CardButton[] tileButtons = new CardButton[0];
    /** The page is laid out once per state it shows, not per frame. */
    private ProfileView.Page laid;
    private long laidRevision = Long.MIN_VALUE;
    private int laidWidth = -1;
    private UUID laidFor;
    private boolean laidSelf;
    /** The player roster, sorted once per state it shows. */
    private List<TrustProfile> roster = List.of();
    private long rosterRevision = Long.MIN_VALUE;
    private String rosterQuery;
    private int rosterOnline = -1;
    /** The "Asking…" body, while the shown profile has not arrived yet. */
    private Rect loading;
    /** The list's own area, for the wheel's hit test. */
    private Rect listArea;
    /** Who we last asked the server about, and when. */
    private UUID askedAbout;
    private long askedAt;

    /**
     * Back to your own page, not the list. The ask timer is cleared so the next build asks at
     * once.
     */
    void showMe() {
        someone = null;
        players = false;
        pageScroll = 0;
        askedAbout = null;
    }

    void showPerson(UUID player) {
        // Your own id maps to null, so your page is never shown as a visited one. The list flag is
        // kept for a real other player, so the way back returns to the Everyone list.
        someone = player == null || player.equals(ClientState.selfId()) ? null : player;
        if (someone == null) players = false;
        pageScroll = 0;
        askedAbout = null;
    }

    @Override
    long dataRevision() {
        // Any of these changing must alter the sum, which is the cache key for the laid page and
        // so forces a fresh layout.
        long state = ClientState.revision() + ClientState.profileRevision()
                + ClientState.landRevision();
        // Milestones only matter on your own page.
        return someone == null && !players ? state + ProfileView.milestoneRevision() : state;
    }

    /** The trust to show for the given player; yourself when null. */
    private static TrustProfile trustOf(UUID id) {
        // A fresh server answer wins over the roster entry. Null comes back only when neither
        // exists, and the caller shows "Asking…" for that.
        if (id == null || id.equals(ClientState.selfId())) return ClientState.self();
        var answer = ClientState.profileAnswer(id);
        if (answer != null && answer.trust() != null) return answer.trust();
        return ClientState.profileOf(id);
    }

    /** Ask for a profile: again after [REASK_MILLIS], or whenever no answer has come yet. */
    private void ask(UUID id) {
        if (id == null) return;
        long now = Util.getMillis();
        // Re-asks on every build while no answer exists. Otherwise only for a new player or once
        // the 30-second window has passed.
        if (!id.equals(askedAbout) || now - askedAt > REASK_MILLIS
                || ClientState.profileAnswer(id) == null) {
            ClientState.askProfile(id);
        }
        // The clock restarts only on a new player or an expired window, so waiting re-asks never
        // push the next timed one later.
        if (!id.equals(askedAbout) || now - askedAt > REASK_MILLIS) {
            askedAbout = id;
            askedAt = now;
        }
    }

    @Override
    void build(Rect area) {
        // Everything from the last layout is dropped first, so stale tile buttons, a stale loading
        // body or a stale list area can't outlive a switch of view.
        content = area;
        page = null;
        view = null;
        widgets = new boolean[0];
        tileButtons = new CardButton[0];
        loading = null;
        listArea = null;
        if (someone == null) buildMe();
        else buildSomeone();
    }

    /** Me's own page, fronted by a Me / Everyone choice. */
    private void buildMe() {
        // The choice gets its own row above the reading.
        var tabs = screen.tabsFor(content.width(),
                "polis.ui.pf_tab_me", "polis.ui.everyone");
        screen.addTabs(tabs, content.withHeight(tabs.height()),
                players ? 1 : 0, which -> {
                    // Scroll and list position reset only on a real switch. Clicking the tab
                    // already shown just rebuilds.
                    boolean toPlayers = which == 1;
                    if (toPlayers != players) {
                        players = toPlayers;
                        pageScroll = 0;
                        rows.reset();
                    }
                    screen.rebuild();
                });
        Rect below = content.belowTop(tabs.height() + 6);
        if (players) {
            buildPlayers(below);
            return;
        }
        UUID me = ClientState.selfId();
        buildPage(below, new ProfileView.Person(me, ClientState.self(),
                ClientState.profileAnswer(me), true));
    }

    /** Another player's page, with the way back and the actions on them in one bar. */
    private void buildSomeone() {
        ask(someone);
        var col = new Ui.Column(content);
        Ui.Row bar = new Ui.Row(col.row(18, 6), 6);
        String backWord = I18n.get("polis.ui.back_list");
        // Capped to the bar's free width so a long translation can't push past the bar.
        PolisButton back = new PolisButton(
                bar.cell(Math.min(
                        bar.available(),
                        Ui.buttonWidth(font(),
                                backWord) + PolisButton.markRoom())),
                Component.translatable(
                "polis.ui.back_list"), PolisButton.Style.GHOST, this::backToMe);
        back.mark(Glyphs.Mark.CHEVRON_LEFT);
        back.tip("polis.ui.profile_back_tip");
        screen.addWidget(back);
        TrustProfile who = trustOf(someone);
        if (who == null) {
            // No card until the answer lands; the wait gets its own body.
            loading = col.rest();
            return;
        }
        // Vouch commands go by name, so they need one.
        if (who.name() != null && !who.name().isEmpty()) {
            buildVouch(bar, who);
        }
        buildShowOnMap(bar);
        buildPage(col.rest(), new ProfileView.Person(someone, who,
                ClientState.profileAnswer(someone), false));
    }

    private void buildVouch(Ui.Row bar, TrustProfile who) {
        UUID me = ClientState.selfId();
        UUID them = someone;
        TrustProfile mine = ClientState.self();
        // Which buttons show depends on three facts. A request from them to you comes first and
        // shows decline and accept. Otherwise, an existing vouch or your own pending offer gives a
        // withdraw. Otherwise a plain vouch button shows.
        boolean vouched = them != null && mine.vouchedFor().containsKey(them);
        boolean offered = me != null && who.vouchOffers().containsKey(me);
        boolean askedOfMe = them != null && mine.vouchOffers().containsKey(them);
        if (askedOfMe) {
            vouchButton(bar, "polis.ui.vouch_decline", PolisButton.Style.SECONDARY,
                    () -> screen.sendSimple("vouch_decline", who.name()));
            vouchButton(bar, "polis.ui.vouch_accept", PolisButton.Style.PRIMARY,
                    () -> screen.sendSimple("vouch_accept", who.name()));
        } else if (vouched || offered) {
            var back = vouchButton(bar,
                    vouched ? "polis.ui.vouch_withdraw" : "polis.ui.vouch_offer_withdraw",
                    PolisButton.Style.SECONDARY,
                    () -> screen.sendSimple("vouch_withdraw", who.name()));
            back.tip(vouched ? "polis.ui.vouch_withdraw_tip" : "polis.ui.vouch_offered_tip");
        } else {
            vouchButton(bar, "polis.ui.vouch", PolisButton.Style.PRIMARY,
                    () -> screen.sendSimple("vouch", who.name()));
        }
    }

    private PolisButton vouchButton(Ui.Row bar, String key, PolisButton.Style variant, Runnable click) {
        int width = Ui.buttonWidth(font(), I18n.get(key));
        PolisButton button = new PolisButton(bar.fromRight(Math.min(bar.available(), width)),
                Component.translatable(key), variant, click);
        screen.addWidget(button);
        return button;
    }

    /** Open the visited player's land on the map. */
    private void buildShowOnMap(Ui.Row bar) {
        String link = ProfileView.landLink(someone);
        String mark = I18n.get("polis.ui.pf_show_map");
        PolisButton map = new PolisButton(
                bar.fromRight(Math.min(bar.available(), Ui.buttonWidth(font(), mark))),
                Component.translatable(
                "polis.ui.pf_show_map"), PolisButton.Style.SECONDARY,
                () -> screen.follow(link));
        // Without land the button stays but is refused, with a reason, rather than vanishing.
        map.refused(link == null ? Component.translatable("polis.ui.pf_no_land") : null);
        screen.addWidget(map);
    }

    /** Lay the page in the visible band and place its buttons. The band
     *  holds the reading; the page's full height scrolls behind it. */
    private void buildPage(Rect area, ProfileView.Person person) {
        ask(person.id());
        view = area.withWidth(Math.min(area.width(), READING_W));
        // An area with no room leaves view null, which draw, click and scroll all treat as nothing
        // to show.
        if (view.height() <= 0 || view.width() <= 0) {
            view = null;
            return;
        }
        // Keeps the text clear of the 3-pixel scrollbar drawn at the view's right edge plus a
        // 3-pixel gap: a 520-wide view reads at 514.
        int textWidth = Math.max(0, view.width() - 3 - 3);
        page = layOnce(textWidth, person);
        // Clamped after layout because a new page may be shorter than the old scroll.
        pageScroll = Math.max(0, Math.min(pageScroll, maxScroll()));
        // Both arrays are sized to the tile count so index i always matches tile i. Tiles without
        // a link keep a null button.
        widgets = new boolean[page.tiles().size()];
        tileButtons = new CardButton[page.tiles().size()];
        for (int i = 0; i < page.tiles().size(); i++) {
            ProfileView.Tile tile = page.tiles().get(i);
            if (tile.link() == null) continue;
            String link = tile.link();
            // Only tiles with a link get a button, and it follows that link.
            tileButtons[i] = StatTile.button(font(), tile.at(), tile.spec(), null,
                    () -> screen.follow(link));
            screen.addWidget(tileButtons[i]);
        }
        placeTiles();
    }

    /** The page laid out at [width] for [person] — the cached layout when
     *  nothing it depends on has changed, a fresh one otherwise. */
    private ProfileView.Page layOnce(int width, ProfileView.Person person) {
        long revision = dataRevision();
        // The cache key is the data revision, the width, whose page it is and whether it is your
        // own. A change in any of them lays the page again.
        if (laid == null || revision != laidRevision || width != laidWidth
                || person.self() != laidSelf || !Objects.equals(person.id(), laidFor)) {
            laid = ProfileView.lay(font(), width, person);
            laidRevision = revision;
            laidWidth = width;
            laidFor = person.id();
            laidSelf = person.self();
        }
        return laid;
    }

    /** Place the tile buttons at the scrolled reading: a tile not wholly
     *  inside the band is hidden and unclickable. */
    private void placeTiles() {
        if (page == null || view == null) return;
        // Tile positions are page-relative; shifting by the view origin minus the scroll puts them
        // on screen.
        int top = view.y() - pageScroll;
        for (int i = 0; i < tileButtons.length; i++) {
            CardButton button = tileButtons[i];
            if (button == null) continue;
            Rect at = page.tiles().get(i).at().offset(view.x(), top);
            button.setX(at.x());
            button.setY(at.y());
            // Partly visible tiles are hidden too, so a button never sticks out of the band. The
            // flag tells draw which tiles have a live button.
            boolean on = at.y() >= view.y() && at.bottom() <= view.bottom();
            button.visible = on;
            widgets[i] = on;
        }
    }

    /** The largest scroll this page allows — zero when it fits. */
    private int maxScroll() {
        // For example, an 800-high page in a 300-high view scrolls at most 500.
        return page == null || view == null ? 0
                : Math.max(0, page.height() - view.height());
    }

    private void buildPlayers(Rect area) {
        // A name search on top; the list fills the rest.
        var col = new Ui.Column(area);
        PolisField.Box shortBox = PolisField.bare(font(),
                col.row(16, 6),
                Component.translatable("polis.ui.hint_name_search"));
        shortBox.setMaxLength(40);
        // A new search puts the list back at its top.
        query.bind(shortBox, value -> rows.reset());
        screen.addWidget(shortBox);
        listArea = col.rest();
        // Shorter than one row and the list is dropped, so draw, click and scroll skip it.
        if (listArea.height() < ROW_H) listArea = null;
    }

    private void backToMe() {
        someone = null;
        pageScroll = 0;
        screen.rebuild();
    }

    @Override
    boolean back() {
        // False on your own page lets the caller handle the back key itself.
        if (someone == null) return false;
        backToMe();
        return true;
    }

    @Override
    void draw(Gfx graphics, int mx, int my) {
        // The "Asking…" body takes the whole pane; nothing else is drawn while it is set.
        if (loading != null) {
            screen.drawEmpty(graphics, loading, new EmptyState.Spec(
                    null, null, "polis.ui.profile_asking", null, null));
            return;
        }
        if (someone == null && players) {
            drawPlayers(graphics, mx, my);
            return;
        }
        if (page == null || view == null) return;
        ProfileView.draw(graphics, font(), page, view.x(), view.y() - pageScroll, view,
                widgets, screen::hover);
        // The reading's own scrollbar.
        Skin.scrollbar(graphics,
                new Rect(view.right() - 3, view.y(), 3, view.height()),
                page.height(), pageScroll, graphics.pointerIn(view));
    }

    /** The sorted player rows, rebuilt once per state the list shows. */
    private List<TrustProfile> roster() {
        long revision = ClientState.revision();
        String typed = query.value();
        int online = Faces.onlineCount();
        // The cache key is the revision, the search text and the online count. A change in any of
        // them sorts again.
        if (revision != rosterRevision || !typed.equals(rosterQuery)
                || online != rosterOnline) {
            roster = sortRoster();
            rosterRevision = revision;
            rosterQuery = typed;
            rosterOnline = online;
        }
        return roster;
    }

    /** Online first, then A-Z; you are left out, your own page is Me. */
    private static List<TrustProfile> sortRoster() {
        // Root-locale lowercasing makes the search case-blind the same way in every client
        // language. An empty search keeps everyone.
        String needle = query.value().trim().toLowerCase(Locale.ROOT);
        UUID me = ClientState.selfId();
        List<TrustProfile> result = new ArrayList<>();
        for (TrustProfile profile : ClientState.profiles()) {
            if (profile.player().equals(me)) continue;
            if (!needle.isEmpty()
                    && !profile.name().toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            result.add(profile);
        }
        // False sorts before true, so online players come first.
        result.sort(Comparator.comparing((TrustProfile profile)
                        -> !Faces.online(profile.player()))
                .thenComparing(profile -> profile.name().toLowerCase(Locale.ROOT)));
        return result;
    }

    /**
     * Tells "no one matches the search" apart from "no one else is known", which get different
     * empty messages.
     */
    private static boolean anybody() {
        UUID me = ClientState.selfId();
        for (TrustProfile profile : ClientState.profiles()) {
            if (!profile.player().equals(me)) return true;
        }
        return false;
    }

    private void drawPlayers(Gfx graphics, int mx, int my) {
        if (listArea == null) return;
        List<TrustProfile> all = roster();
        rows.bind(listArea.inset(4, 4), all);
        Skin.well(graphics, listArea);
        if (all.isEmpty()) {
            screen.drawEmpty(graphics, listArea, anybody()
                    ? EmptyState.Spec.marked(Glyphs.Mark.SEARCH,
                            "polis.ui.pf_players_none", "polis.ui.pf_players_none_hint")
                    : EmptyState.Spec.of("people",
                            "polis.ui.pf_players_empty", "polis.ui.pf_players_empty_hint"));
            return;
        }
        // Clips rows half out of the list so they don't draw over the search box or below the
        // well.
        graphics.enableScissor(listArea.x(), listArea.y(),
                listArea.right(), listArea.bottom());
        for (int index = 0; index < all.size(); index++) {
            Rect row = rows.rowAt(index);
            if (!rows.showing(row)) continue;
            drawPerson(graphics, row, all.get(index), mx, my, index);
        }
        graphics.disableScissor();
        rows.drawBar(graphics, mx, my);
    }

    private void drawPerson(Gfx graphics, Rect row, TrustProfile profile,
            int mx, int my, int index) {
        float hover = screen.hover("pf-row:" + profile.player(),
                rows.indexAt(mx, my) == index);
        // Near-invisible highlights are skipped. Alpha scales with hover: at 0.5 it is 128 of 255.
        if (hover > 0.01f) {
            // Inset from the listArea, not the row.
            Rect lit = new Rect(listArea.x() + 2, row.y(),
                    listArea.width() - 4, row.height());
            graphics.gradient(lit.x(), lit.y(), lit.right(), lit.bottom(),
                    Ui.withAlpha(0xFF1F1F1D, Math.round(255 * hover)),
                    Ui.withAlpha(0xFF191918, Math.round(255 * hover)));
            graphics.fill(lit.x(), lit.y(), lit.x() + 2, lit.bottom(),
                    Ui.withAlpha(0xFFF6B45C, Math.round(255 * hover)));
        }
        int face = Avatar.outer(ROW_FACE);
        Avatar.draw(graphics, profile.player(), profile.name(), row.x() + 3,
                row.y() + (row.height() - face) / 2, ROW_FACE,
                Faces.online(profile.player()));
        // Centres one 9-pixel line of text in the row.
        int textY = row.y() + (row.height() - 9) / 2;
        Rect text = new Rect(row.x() + 3 + face + 6, textY,
                Math.max(0, row.width() - 3 - face - 6 - 3), 9);
        var trio = new Ui.Row(text, 6);
        // The trust words are cut from the right first; the name and its
        // badges take what's left.
        TrustRecord record = TrustRecord.of(profile);
        String words = record.words();
        // The trust words get at most half the text width, so the name always keeps at least half.
        Rect wordsCell = trio.fromRight(Math.min(font().width(words), text.width() / 2));
        Rect nameCell = trio.rest();
        int nameWidth = Math.min(font().width(profile.name()), nameCell.width());
        Ui.fitted(graphics, font(), profile.name(),
                nameCell.x(), textY, nameCell.width(), 0xFFF2EFE6);
        int badgeX = nameCell.x() + nameWidth + 6;
        for (Badge badge : ClientState.badgesOf(profile.player())) {
            String word = I18n.get(badge.key());
            // Badges stop at the first one that would overrun the name cell; the rest are left
            // out, never squeezed.
            if (badgeX + Ui.badgeWidth(font(), word) > nameCell.right()) break;
            badgeX += Skin.pill(graphics, font(), badgeX, textY, word,
                    ProfileView.colourOf(badge)) + 3;
        }
        Ui.fitted(graphics, font(), words, wordsCell.x(), textY, wordsCell.width(),
                record.tone());
    }

    @Override
    boolean click(int mx, int my, int button) {
        // Only the left button acts.
        if (button != 0) return false;
        if (someone == null && players) {
            if (listArea == null) return false;
            TrustProfile picked = rows.pick(mx, my);
            if (picked == null) return false;
            showPerson(picked.player());
            screen.rebuild();
            return true;
        }
        if (page == null || view == null || !view.contains(mx, my)) return false;
        String link = ProfileView.linkAt(page, view.x(), view.y() - pageScroll, mx, my);
        return link != null && screen.follow(link);
    }

    @Override
    boolean scroll(double mx, double my, double amount) {
        if (someone == null && players) {
            // The list scrolls only with the pointer over it.
            return listArea != null && rows.area() != null
                    && rows.area().contains(mx, my) && rows.scrollBy(amount);
        }
        if (page == null || view == null || !view.contains(mx, my)) return false;
        // A positive wheel amount scrolls up. One notch moves 18 pixels, clamped to 0..maxScroll.
        int next = Math.max(0, Math.min(maxScroll(),
                pageScroll - (int) Math.round(amount * SCROLL_STEP)));
        // An unchanged scroll reports false so an outer handler can use the wheel.
        if (next == pageScroll) return false;
        pageScroll = next;
        // The tile buttons move with the page without a rebuild.
        placeTiles();
        return true;
    }

    @Override
    void leave() {
        rows.reset();
        pageScroll = 0;
        ProfileView.forgetEarned();
    }

    @Override
    void closed() {
        ProfileView.forgetEarned();
    }
}
