package net.lordedex.client.screen;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.lordedex.client.ClientState;
import net.lordedex.client.Faces;
import net.lordedex.client.Settings;
import net.lordedex.group.Group;
import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;
import net.lordedex.post.Link;
import net.lordedex.reputation.TrustProfile;

/**
 * The browser's shell. It draws the window chrome, the header, the rail of sections and the profile card, and lends the
 * content area to the open section's pane.
 */
public class PolisScreen extends Screen implements Modal.Host {
    private static final int HEADER_H = 28;
    private static final int STATUS_H = 0;
    private static final int NAV_H = 22;
    private static final int ICON_ROW = 16;
    /** Rail width when folded. */
    private static final int FOLDED_W = 28;
    private static final int FOLD_H = 11;
    private static final int PURSE_H = 24;
    static final int CARD_H = 36;

    /**
     * The browser's places, each with a translation key and an icon, in rail order. WORK and CIVIC have rail rows; the
     * profile is reached from its card and the guide from the header.
     */
    private enum Section {
        INBOX("polis.tab.inbox", "bell", Place.WORK), CONTRACTS("polis.tab.contracts", "scroll", Place.WORK),
        GROUPS("polis.tab.groups", "banner", Place.WORK), LAND("polis.tab.land", "map", Place.WORK),
        MARKET("polis.tab.market", "scales", Place.WORK), ASSETS("polis.tab.assets", "vault", Place.WORK),
        COURT("polis.tab.court", "gavel", Place.CIVIC), COUNCIL("polis.tab.council", "council", Place.CIVIC),
        WANTED("polis.tab.wanted", "wanted", Place.CIVIC), PROFILE("polis.tab.profile", "people", Place.CARD),
        GUIDE("polis.tab.guide", "book", Place.HEADER);

        /** Where a place sits. CARD owns no rail row; HEADER docks beside the window controls. */
        enum Place {
            WORK, CIVIC, CARD, HEADER;

            /** Whether this place has a row on the rail. */
            boolean row() {
                return this == WORK || this == CIVIC;
            }
        }

        final String key;
        private final String icon;
        private final Place place;

        Section(String key, String icon, Place place) {
            this.key = key;
            this.icon = icon;
            this.place = place;
        }

        void dress(PolisButton b) {
            b.icon(icon);
        }

        String icon() {
            return icon;
        }

        Place place() {
            return place;
        }
    }

    /**
     * Static, so the browser reopens on the last section shown. showMap and showLogAt set it
     * before a screen exists.
     */
    private static Section section = Section.INBOX;

    /** Open the browser on the Land map. */
    public static void showMap() {
        // Also sets the land pane's view, so a screen opened afterwards starts on the map.
        section = Section.LAND;
        LandPane.openOn(false);
    }

    /** Open straight at the protection log for the block at {@code (x,y,z)} in {@code dimension}. */
    public static void showLogAt(String dimension, int x, int y, int z) {
        section = Section.LAND;
        LandPane.openOn(true);
        LogView.showBlock(dimension, x, y, z);
    }

    private final List<Modal> modals = new ArrayList<>();

    private Rect panel;
    private int sidebarWidth;
    private Rect content;

    /** Where the mouse is this frame, read back by row widgets to highlight the one under the cursor. */
    private int hoverX;
    private int hoverY;

    /** A static label placed in the content area, drawn in dim text. */
    private record LabelSpec(Rect row, String key) {
    }

    private final List<LabelSpec> labels = new ArrayList<>();

    private final CourtPane courtPane = new CourtPane();
    private final CouncilPane councilPane = new CouncilPane();
    private final WantedPane wantedPane = new WantedPane();
    private final GroupsPane groupsPane = new GroupsPane();
    private final MarketPane marketPane = new MarketPane();
    private final LedgerPane ledgerPane = new LedgerPane();
    private final LandPane landPane = new LandPane();
    private final InboxPane inboxPane = new InboxPane();
    private final AssetsPane assetsPane = new AssetsPane(new BankPane(), new StorePane());
    private final ProfilePane profilePane = new ProfilePane();
    private final GuidePane guidePane = new GuidePane();

    /** Every section's pane, listed once. */
    private Set<Pane> panes() {
        // A set, so a pane reached from more than one section is attached and closed only once.
        // Rail order is kept.
        Set<Pane> all = new LinkedHashSet<>();
        for (Section s : Section.values()) {
            Pane p = paneFor(s);
            if (p != null) all.add(p);
        }
        return all;
    }

    public PolisScreen() {
        super(Component.literal("Polis"));
        for (Pane pane : panes())
            pane.attach(this);
    }

    /** The pane behind a section. */
    private Pane paneFor(Section s) {
        return switch (s) {
            case INBOX -> inboxPane;
            case CONTRACTS -> ledgerPane;
            case GROUPS -> groupsPane;
            case LAND -> landPane;
            case MARKET -> marketPane;
            case ASSETS -> assetsPane;
            case COURT -> courtPane;
            case COUNCIL -> councilPane;
            case WANTED -> wantedPane;
            case PROFILE -> profilePane;
            case GUIDE -> guidePane;
        };
    }

    /** Open a modal on top of the body; the screen's widgets become that modal's to show. */
    @Override
    public void push(Modal modal) {
        modal.attach(this);
        modals.add(modal);
        rebuildWidgets();
    }

    @Override
    public void pop() {
        // Popping an empty stack still rebuilds, and dismissed() then sees null and is skipped.
        Modal popped = modals.isEmpty() ? null : modals.remove(modals.size() - 1);
        rebuildWidgets();
        // dismissed() runs after the rebuild. A modal it pushes is then built by its own push, on
        // top of the screen that no longer holds the popped one.
        if (popped != null) popped.dismissed();
    }

    @Override
    public void rebuild() {
        // A rebuild replaces every widget, so focus is given back to the text box at the same position.
        int typingAt = getFocused() instanceof EditBox ? children().indexOf(getFocused()) : -1;
        // rebuildWidgets replaces every child, so the focused box is found again by its index
        // among the children. The index matches only if the rebuild produces the same widgets in
        // the same order, and a hidden box is not refocused.
        rebuildWidgets();
        if (typingAt >= 0 && typingAt < children().size()
                && children().get(typingAt) instanceof EditBox box && box.visible)
            setFocused(box);
    }

    private Modal topModal() {
        return modals.isEmpty() ? null : modals.get(modals.size() - 1);
    }

    @Override
    protected void init() {
        forgetStaleHovers();
        labels.clear();
        // Apply the player's chosen window scale.
        if (minecraft != null && WindowScale.apply(minecraft)) {
            // The scaled width and height are read back only when WindowScale.apply reports a
            // change, and the layout below uses them.
            width = minecraft.getWindow().getGuiScaledWidth();
            height = minecraft.getWindow().getGuiScaledHeight();
        }
        // In inspect mode, lay out at a fixed preview size.
        if (minecraft != null && Settings.inspect() && preview >= 0) showPreview();
        // A new size resets the inspector's records.
        if (width != laidWidth || height != laidHeight) {
            // Inspect.reset runs only when the size changes, so rebuilds at the same size keep the
            // inspector's records.
            laidWidth = width;
            laidHeight = height;
            Inspect.reset();
        }
        panel = new Rect(0, 0, width, height);
        // a quarter of the width, clamped to 96..124
        sidebarWidth = railFolded() ? FOLDED_W : Mth.clamp(width * 25 / 100, 96, 124);
        Rect body = panel.belowTop(HEADER_H).aboveBottom(STATUS_H);
        // The rail's width is 106 for a screen width of 427. At 320 the quarter is 80, which is
        // raised to 96, and at 640 the quarter of 160 is capped at 124.
        Rect sidebar = body.withWidth(sidebarWidth);
        // The extra pixel leaves the column at panel.x() + sidebarWidth for the vertical rule
        // drawn in drawSidebarGround.
        content = body.rightOf(sidebarWidth + 1).inset(10, 8);
        Modal top = topModal();
        // While a modal is up, only its widgets are built. The rail, the header and the pane get
        // no widgets until the stack is empty again.
        if (top != null) {
            top.layout(width, height);
            top.build(this::addModalWidget, font);
            // Recording the revision here keeps refreshControls from rebuilding again on the next
            // tick for data the modal was just built with.
            modalRevision = top.dataRevision();
            return;
        }
        buildSidebar(sidebar);
        buildHeader();
        Pane pane = paneFor(section);
        if (pane != null) pane.build(content);
    }

    private void addModalWidget(AbstractWidget w) {
        addRenderableWidget(w);
    }

    /** Centre the land map on a block; a block in another dimension goes through its plot link instead. */
    void goToPlace(int blockX, int blockZ, String dimension) {
        // A block in another dimension is routed through follow, which posts the not-here notice
        // instead of moving the map.
        if (dimension != null && !dimension.isEmpty() && !dimension.equals(ClientState.dimension())) {
            follow(Link.plot(blockX, blockZ, dimension));
            return;
        }
        showSection(Section.LAND);
        landPane.showFocus(blockX, blockZ, false);
    }

    /** Show a session overlay on the land map. */
    void showStay(SessionView.Overlay offer) {
        landPane.showOverlay(offer);
        showSection(Section.LAND);
        rebuild();
    }

    /** Aim the Wanted bounty form at the given player. */
    void fundBountyOn(UUID target) {
        wantedPane.attach(this);
        wantedPane.fundBountyFor(target);
    }

    /** Open the ledger on a fresh contract form. */
    void draftContract() {
        showSection(Section.CONTRACTS);
        ledgerPane.newContractForm();
    }

    Font font() {
        return font;
    }

    void addWidget(AbstractWidget widget) {
        addRenderableWidget(widget);
    }

    int screenWidth() {
        return width;
    }

    int screenHeight() {
        return height;
    }

    /** Where the mouse is this frame. */
    int hoverX() {
        return hoverX;
    }

    int hoverY() {
        return hoverY;
    }

    /**
     * The rail's measured layout: the fold mark's row, the row height and gap, the rule above the civic rows, the top of
     * those rows and the top of the profile card.
     */
    private record Rail(Rect head, int row, int gap, int rule, int foot, int card) {}

    /** How many sections sit at a place. */
    private static int placed(Section.Place place) {
        int found = 0;
        for (Section s : Section.values()) if (s.place() == place) found++;
        return found;
    }

    private boolean railFolded() {
        return Settings.railFolded(Layout.of(width) == Layout.COMPACT);
    }

    /** Fixed sizes F8 walks through in inspect mode. */
    private static final int[][] PREVIEWS = {
            {320, 240}, {378, 246}, {427, 240}, {480, 270}, {640, 360}};
    /**
     * Static, so the chosen preview survives closing and reopening the screen. -1 means no
     * preview.
     */
    private static int preview = -1;

    private void showPreview() {
        Window w = minecraft.getWindow();
        int[] want = PREVIEWS[preview];
        // The largest GUI scale at which the preview size still fits the window. A 1920x1080
        // window previewing 320x240 gets min(6, 4.5) = 4.5.
        double scale = Math.min((double) w.getWidth() / want[0], (double) w.getHeight() / want[1]);
        w.setGuiScale(scale);
        width = want[0];
        height = want[1];
    }

    /** The size the screen was last laid out at. */
    private int laidWidth = -1;
    private int laidHeight = -1;

    /** The smallest rail row height. */
    private static final int FACE = 16;

    /** Where the rail's rows and rules stand. */
    private Rail rail() {
        Rect sidebar = panel.belowTop(HEADER_H).aboveBottom(STATUS_H).withWidth(sidebarWidth);
        return measureRail(sidebar.inset(6, 8));
    }

    private Rail measureRail(Rect it) {
        int placed = placed(Section.Place.WORK) + placed(Section.Place.CIVIC);
        int city = placed(Section.Place.CIVIC);
        // 9 rail rows (6 work, 3 civic) are fitted into the inner rail height with 48 pixels held
        // back. The 3-pixel gap is kept only when 9 rows at the minimum height of 16, plus 7 gaps,
        // still fit: 9*16 + 7*3 + 48 = 213. At 212 or less the gap drops to 0.
        int gap = placed * FACE + (placed - 2) * 3 + 48 <= it.height() ? 3 : 0;
        // Row height shares what is left among the 9 rows, clamped to FACE..NAV_H (16..22). For
        // example, an inner height of 250 gives (250 - 48 - 21) / 9 = 20.
        int row = Mth.clamp((it.height() - 48 - (placed - 2) * gap) / placed, FACE, NAV_H);
        // the card keeps the bottom line whatever the rows made of the middle
        int card = it.bottom() - PURSE_H;
        // The civic block sits 3 pixels above the card and is stacked down from foot. With a row
        // of 20 and a gap of 3, its 3 rows take 3*20 + 2*3 = 66 pixels, so foot = card - 69.
        int foot = card - 3 - (city * row + (city - 1) * gap);
        // The civic rule is drawn 4 pixels above foot, so it stays tied to the civic rows however
        // the row height comes out.
        return new Rail(it.withHeight(FOLD_H), row, gap, foot - 3 - 1, foot, card);
    }

    /**
     * Build the sidebar: the fold mark on its own small row at the top, one row per work place, the civic rows above the
     * profile card, and the card at the foot.
     */
    private void buildSidebar(Rect sidebar) {
        Rect inner = sidebar.inset(6, 8);
        Rail laid = measureRail(inner);
        boolean folded = railFolded();
        // The fold state is read again at click time, so the click always flips the current
        // setting.
        PolisButton fold = new PolisButton(laid.head(),
                Component.empty(), PolisButton.Style.GHOST, () -> {
                    Settings.foldRail(!railFolded());
                    rebuild();
                });
        // the chevron points the way the click will move the rail
        fold.mark(folded ? Glyphs.Mark.CHEVRON_RIGHT : Glyphs.Mark.CHEVRON_LEFT);
        fold.tip(folded ? "polis.ui.rail_unfold" : "polis.ui.rail_fold");
        addRenderableWidget(fold);
        Ui.Column top = new Ui.Column(inner.belowTop(FOLD_H + 3));
        int gap = laid.gap();
        for (Section s : Section.values()) {
            if (!s.place().row()) continue;
            // Work rows flow down from below the fold mark, while civic rows hang from the
            // measured foot. The two blocks therefore meet only if the rail is tall enough, and
            // the space between them is left empty.
            Rect row = s.place() == Section.Place.CIVIC ? civ(inner, laid, s)
                    : top.row(laid.row(), gap);
            PolisButton b = new PolisButton(row,
                    Component.translatable(s.key),
                    PolisButton.Style.NAV, () -> showSection(s))
                    .selected(section == s);
            s.dress(b);
            b.tally(() -> tallyFor(s));
            b.compact(folded);
            addRenderableWidget(b);
        }
        buildProfileCard();
    }

    /** A civic section's row, stacked down from the rail's foot. */
    private static Rect civ(Rect inner, Rail laid, Section s) {
        // Counts the civic sections that come before s in enum order, so the civic rows keep their
        // declared order under foot.
        int row = 0;
        for (Section k : Section.values()) {
            if (k == s) break;
            if (k.place() == Section.Place.CIVIC) row++;
        }
        return new Rect(inner.x(), laid.foot() + row * (laid.row() + laid.gap()),
                inner.width(), laid.row());
    }

    /** The profile card's rectangle, pinned to the rail's foot. */
    private Rect profileCard() {
        Rect sidebar = panel.belowTop(HEADER_H).aboveBottom(STATUS_H).withWidth(sidebarWidth);
        Rect inner = sidebar.inset(6, 8);
        // Uses the same inset and measureRail as buildSidebar, so the card's rectangle always
        // matches the one the rail left free at its bottom.
        return new Rect(inner.x(), rail().card(), inner.width(), PURSE_H);
    }

    /** Build the profile card: the player's face, name and account, or just the face when the rail is folded. */
    private void buildProfileCard() {
        Rect card = profileCard();
        boolean folded = railFolded();
        CardButton button = new CardButton(card, Component.translatable("polis.tab.profile"),
                CardButton.Surface.RAISED,
                (g, at, h) -> paintProfile(g, at, h, folded), this::openProfile)
                .selected(section == Section.PROFILE);
        button.tip(Component.translatable("polis.ui.profile_open"),
                Component.literal(purseText() + " \u00b7 " + accountText()));
        addRenderableWidget(button);
    }

    private void paintProfile(Gfx g, Rect at, float h, boolean folded) {
        UUID self = ClientState.selfId();
        TrustProfile me = ClientState.self();
        String name = me == null ? "" : me.name();
        if (folded) {
            int at16 = 16;
            int x = at.x() + (at.width() - at16) / 2;
            int y = at.y() + (at.height() - at16) / 2;
            if (self == null) Avatar.empty(g, x, y, 14);
            else Faces.draw(g, self, name, x, y, at16);
            return;
        }
        int face = Avatar.outer(16);
        Avatar.draw(g, self, name, at.x() + 3, at.y() + (at.height() - face) / 2, 16, false);
        int chevron = at.right() - 3 - 5 - 1;
        Glyphs.draw(g, Glyphs.Mark.CHEVRON_RIGHT, chevron, at.y() + at.height() / 2,
                Skin.mix(-7370113, -856090, h));
        int text = at.x() + 3 + face + 3;
        int room = Math.max(0, chevron - 5 - 3 - text);
        // the name and account rows centred together on the card
        int top = at.y() + (at.height() - 18) / 2;
        // The 18 pixels are two 9-pixel rows, name above account, centred on the card. room is
        // clamped at 0 so a narrow card draws nothing.
        Ui.fitted(g, font, name, text, top, room, -856090);
        figure(g, new Rect(text, top + 9, room, 9), accountText(), ClientState.account(), ClientState.account() > 0 ? -5856874 : -7370113);
    }

    /** The labelled figure, or the bare coin count when the label would be cut; the full text is offered on hover. */
    private void figure(Gfx g, Rect at, String value, int amount, int colour) {
        // When the full label would be cut to the width, the bare coin count is drawn instead.
        String clip = Ui.cut(font, value, at.width())
                ? I18n.get("polis.ui.coins_bare", amount) : value;
        g.text(font, Ui.clip(font, clip, at.width()), at.x(), at.y(), colour);
        Ui.offerWhole(g, font, at, value, at.width());
    }

    private void showSection(Section s) {
        // An open menu belongs to the section it was opened in.
        popover = null;
        Pane from = paneFor(section);
        if (from != null) from.leave();
        section = s;
        rebuildWidgets();
    }

    /** The pending count shown beside one rail row. */
    private static PolisButton.Tally tallyFor(Section s) {
        return switch (s) {
            case INBOX -> brass(Call.pending() + ClientState.unread(), "polis.ui.tally_inbox");
            case CONTRACTS -> brass(Call.count("contract"), "polis.ui.tally_contracts");
            case LAND -> named(unansweredTrespasses(), "polis.ui.tally_land");
            case ASSETS -> new PolisButton.Tally(ClientState.stored(), -10562642, false, "polis.ui.tally_store");
            case COURT -> {
                // urgent cases take precedence over cases asking for a vote
                int urgent = Call.count("case", Call.Kind.URGENT);
                // The named style is used for urgent cases, and the vote count otherwise.
                yield urgent > 0 ? named(urgent, "polis.ui.tally_court_named")
                        : brass(Call.count("case", Call.Kind.ASKED), "polis.ui.tally_court_vote");
            }
            case WANTED -> {
                // being hunted yourself comes first; otherwise only a reaper sees the hunt count
                UUID me = ClientState.selfId();
                ClientState.MarkRow mine = me == null ? null : ClientState.marked().get(me);
                // The player's own hunt shows only while huntAcross is above 0. Otherwise
                // non-reapers see no count at all.
                if (mine != null && mine.hunted() && ClientState.huntAcross() > 0)
                    yield named(1, "polis.ui.tally_wanted_me");
                if (!ClientState.reaper()) yield NOTHING_WAITING;
                yield brass(ClientState.readingCount(), "polis.ui.tally_wanted_hunts");
            }
            default -> NOTHING_WAITING;
        };
    }

    private static final PolisButton.Tally NOTHING_WAITING =
            new PolisButton.Tally(0, -609188, false, "");

    private static PolisButton.Tally brass(int value, String tip) {
        return new PolisButton.Tally(value, -609188, false, tip);
    }

    private static PolisButton.Tally named(int value, String tip) {
        return new PolisButton.Tally(value, -2857905, true, tip);
    }

    /** The marks standing against the player, summed over unresolved "o" offence rows. */
    static int marksAgainstMe() {
        int v = 0;
        for (String line : ClientState.offences()) {
            String[] f = line.split(";");
            // Field 9 is the row kind, field 8 is read as a resolved flag, and field 7 holds the
            // marks added for unresolved "o" rows. Rows with fewer than 10 fields are ignored.
            if (f.length >= 10 && f[9].equals("o") && !Boolean.parseBoolean(f[8])) v += Integer.parseInt(f[7]);
        }
        return v;
    }

    /** The convictions counted against the player from the synced case rows. */
    static int priorsAgainstMe() {
        int v = 0;
        for (String row : ClientState.cases()) {
            // A row counts only when it has at least 13 fields and field 7 reads CONVICTED. The
            // flag is read from field 30 when the row has more than 30 fields, else from field 12.
            String[] f = row.split(";");
            // longer rows carry the flag in field 30, shorter ones in field 12
            if (f.length >= 13 && f[7].equals("CONVICTED") && Boolean.parseBoolean(f.length > 30 ? f[30] : f[12])) v++;
        }
        return v;
    }

    /** Unresolved "h" offence rows, the Land rail count. Cached against the sync revision. */
    private static int unansweredTrespasses() {
        long revision = ClientState.revision();
        // The count is recomputed only when the sync revision moves. The rail asks for its tally
        // every frame, and this avoids re-splitting every offence row each time.
        if (revision == unansweredAt) return unanswered;
        int count = 0;
        for (String row : ClientState.offences()) {
            String[] f = row.split(";");
            if (f.length >= 10 && f[9].equals("h") && !Boolean.parseBoolean(f[8])) count++;
        }
        unansweredAt = revision;
        unanswered = count;
        return count;
    }

    /**
     * The starting value of Long.MIN_VALUE makes the first call do the count.
     */
    private static long unansweredAt = Long.MIN_VALUE;
    private static int unanswered;

    private static final int LIST_SHARE = 38;
    private static final int LIST_MAX = 220;
    private static Section beforeGuide;
    private Rect toastArea;
    private Popover popover;
    static final int CARD_GAP = 2;

    /** Split a pane's area into its list and the detail of the chosen row. */
    static Split split(Rect area, boolean chosen) {
        return Split.of(area, LIST_SHARE, LIST_MAX, chosen);
    }

    /** Add a back-to-list button where the split leaves room for one. */
    void addBack(Split ledger, Runnable back) {
        if (ledger.back() == null) return;
        Rect hit = ledger.back()
                .withWidth(Math.min(ledger.back().width(), Ui.buttonWidth(font,
                        I18n.get("polis.ui.back_list")) + 16));
        PolisButton b = new PolisButton(hit,
                Component.translatable("polis.ui.back_list"),
                PolisButton.Style.GHOST, back);
        b.mark(Glyphs.Mark.CHEVRON_LEFT);
        b.tip("polis.ui.back_list_tip");
        addRenderableWidget(b);
    }

    /** Lay out a row of buttons for the given translation keys. */
    Ui.Buttons buttonsFor(int width, int height, String... keys) {
        String[] labels = new String[keys.length];
        for (int i = 0; i < keys.length; i++) labels[i] = I18n.get(keys[i]);
        return Ui.buttons(font, width, height, labels);
    }

    /** Lay out a row of evenly shared buttons for the given translation keys. */
    Ui.Buttons evenFor(int width, int height, String... keys) {
        String[] labels = new String[keys.length];
        for (int i = 0; i < keys.length; i++) labels[i] = I18n.get(keys[i]);
        return Ui.even(font, width, height, labels);
    }

    /** A segmented control for the given translation keys. */
    SegmentedTabs tabsFor(int width, String... keys) {
        return SegmentedTabs.of(font, width, keys);
    }

    /** A shorter segmented control. */
    SegmentedTabs denseTabsFor(int width, String... keys) {
        return SegmentedTabs.of(font, width, 12, keys);
    }

    void addTabs(SegmentedTabs tabs, Rect at, int selected, IntConsumer select) {
        for (PolisButton b : tabs.segments(at, selected, select))
            addRenderableWidget(b);
    }

    /** Open the charter editor for {@code holderId}. */
    void openCharter(String holderId, String holderName) {
        push(new CharterModal(holderId, holderName, this::sendSimple));
    }

    /** The charter line for {@code holderId} from the last sync, or null when there is none. */
    private static String[] charterLine(String holderId) {
        for (String line : ClientState.charters()) {
            // A limit of 5 keeps any ';' in the last field inside it. Field 0 is the holder id and
            // field 2 is read as the closed flag.
            String[] f = line.split(";", 5);
            if (f.length >= 3 && f[0].equals(holderId)) return f;
        }
        return null;
    }

    /** Whether {@code holderId}'s charter is closed, from the last sync. */
    static boolean charterClosed(String holderId) {
        String[] line = charterLine(holderId);
        return line != null && Boolean.parseBoolean(line[2]);
    }

    /** Follow an in-game link to the section that shows it. Returns false when the link names nothing usable. */
    boolean follow(String link) {
        String a = Link.argOf(link);
        switch (Link.kindOf(link)) {
            case "contract": {
                if (ClientState.byId(a) == null) return false;
                ledgerPane.select(a);
                ledgerPane.showMine();
                showSection(Section.CONTRACTS);
                return true;
            }
            case "case": {
                courtPane.selectCase(a);
                showSection(Section.COURT);
                return true;
            }
            case "plot": {
                int[] xz = placeOf(a);
                // Only missing or unreadable coordinates make the link unusable.
                if (xz == null) return false;
                // A plot in another dimension still counts as followed: a notice is posted and the
                // section does not change.
                if (!inThisWorld(a)) return true;
                showSection(Section.LAND);
                landPane.showFocus(xz[0], xz[1], false);
                return true;
            }
            case "log": {
                String[] p = a.split(":", 3);
                UUID owner = p.length >= 2 ? playerOf(p[0]) : null;
                long day;
                try {
                    // The day is parsed before the owner is checked. With fewer than two parts the
                    // empty string fails to parse and the link is rejected.
                    day = Long.parseLong(p.length >= 2 ? p[1] : "");
                } catch (NumberFormatException bad) {
                    return false;
                }
                if (owner == null) return false;
                // The log opens at midday of the linked day: day * 86400 + 43200 seconds. For day
                // 2 that is 216000.
                TrustProfile prof = ClientState.profileOf(owner);
                // midday of the linked day, in seconds
                LogView.showPerson(owner, prof == null ? owner.toString() : prof.name(),
                        LogText.day(day * 86400L + 43200L));
                landPane.showLog();
                showSection(Section.LAND);
                rebuild();
                return true;
            }
            case "parcel": {
                int[] xz = placeOf(a);
                if (xz == null) return false;
                if (!inThisWorld(a)) return true;
                showSection(Section.LAND);
                landPane.showFocus(xz[0], xz[1], true);
                return true;
            }
            case "bank":
            case "toll": {
                assetsPane.bank().showMovements();
                assetsPane.showCoins();
                showSection(Section.ASSETS);
                return true;
            }
            case "store": {
                assetsPane.showGoods();
                showSection(Section.ASSETS);
                return true;
            }
            case "group": {
                groupsPane.select(a);
                showSection(Section.GROUPS);
                return true;
            }
            case "market": {
                if (!a.isEmpty()) marketPane.showGood(a);
                showSection(Section.MARKET);
                return true;
            }
            case "lots": {
                marketPane.showMine();
                showSection(Section.MARKET);
                return true;
            }
            case "bench": {
                councilPane.showBallot();
                showSection(Section.COUNCIL);
                return true;
            }
            case "claim": {
                showSection(Section.COURT);
                return true;
            }
            case "blood": {
                wantedPane.showHunt();
                showSection(Section.WANTED);
                return true;
            }
            case "player": {
                UUID who = playerOf(a);
                if (who == null) return false;
                profilePane.showPerson(who);
                showSection(Section.PROFILE);
                return true;
            }
            default:
                return false;
        }
    }

    /** Parse a UUID argument, or null when it is malformed. */
    private static UUID playerOf(String a) {
        try {
            return UUID.fromString(a);
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    /**
     * Whether a place link's optional third part names the current dimension. A link in another dimension posts a notice
     * and is not shown; a link without one is taken as local.
     */
    private boolean inThisWorld(String a) {
        String[] f = a.split(":", 3);
        if (f.length >= 3 && !f[2].isEmpty() && !f[2].equals(ClientState.dimension())) {
            List<String> line = List.of(Worlds.name(f[2]));
            ClientState.notice("polis.ui.plot_not_here", line, false);
            return false;
        }
        return true;
    }

    /** The coordinates in {@code a}, or null when it carries none. */
    private static int[] placeOf(String a) {
        // Split without a limit, so "10:-20:name" gives x = 10 and z = -20, and any third part is
        // ignored here.
        String[] p = a.split(":");
        if (p.length < 2) return null;
        try {
            return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1])};
        } catch (NumberFormatException bad) {
            return null;
        }
    }

    /** Send a simple action with one argument to the server. */
    void sendSimple(String kind, String arg) {
        Net.toServer(new PolisPayloads.SimpleAction(kind, arg));
    }

    /** Ask for confirmation before a complaint is filed. */
    void confirmComplaint(String target, Runnable doIt) {
        push(new ConfirmModal("polis.ui.file_case",
                Component.translatable("polis.ui.confirm_complaint", target),
                "polis.ui.file_case", false, doIt));
    }

    /** Send a group action to the server. */
    void sendGroup(String kind, String groupId, String value) {
        Net.toServer(new PolisPayloads.GroupAction(kind, groupId, value));
    }

    /**
     * Pick which group an action is for. A single candidate is used at once; several open a choice naming each treasury;
     * none does nothing.
     */
    void chooseGroup(String titleKey, Consumer<String> then) {
        List<Group> seats = ClientState.boundable();
        if (seats.isEmpty()) return;
        if (seats.size() == 1) {
            then.accept(seats.get(0).id().toString());
            return;
        }
        List<ChoiceModal.Option> all = new ArrayList<>();
        for (var seat : seats)
            all.add(new ChoiceModal.Option(seat.name(), seat.id().toString(),
                    I18n.get("polis.ui.treasury_of", seat.treasury())));
        push(new ChoiceModal(titleKey, all, id -> then.accept(id)));
    }

    /** A static label in the content area, remembered and drawn without a widget. */
    void addLabel(Rect row, String key) {
        labels.add(new LabelSpec(row, key));
    }

    @Override
    public void render(GuiGraphics raw, int mouseX, int mouseY, float delta) {
        Gfx g = new Gfx(raw, mouseX, mouseY);
        // Stored before drawing so row widgets read the position for this frame, not the last one.
        hoverX = mouseX;
        hoverY = mouseY;
        draw(g, raw, mouseX, mouseY, delta);
        // deferred tooltips draw above everything else
        g.flushTooltip(font);
        if (Settings.inspect()) {
            g.nextStratum();
            g.text(font, width + "x" + height + " @" + minecraft.getWindow().getGuiScale()
                    + (preview >= 0 ? "  F8" : ""), 2, height - 9, 0xFFFF5050);
        }
    }

    private void draw(Gfx g, GuiGraphics raw, int mouseX, int mouseY, float delta) {
        Skin.window(g, panel);
        drawSidebarGround(g);
        drawHeader(g);
        if (topModal() == null) {
            Pane pane = paneFor(section);
            // while a menu is open nothing beneath it reacts to the cursor
            int beneathX = popover == null ? mouseX : -1;
            int beneathY = popover == null ? mouseY : -1;
            if (pane != null) pane.draw(g, beneathX, beneathY);
            g.nextStratum();
            renderWidgets(raw, beneathX, beneathY, delta);
            for (LabelSpec lab : labels)
                g.text(font, I18n.get(lab.key()), lab.row().x(), lab.row().y(), -7370113);
            if (popover != null) {
                g.nextStratum();
                popover.draw(g, font, panel, mouseX, mouseY);
            }
            // drawn last: nothing covers a notice
            g.nextStratum();
            toastArea = Toasts.draw(g, font, panel);
            return;
        }
        // Every modal on the stack is drawn bottom to top, but only the top one has widgets. They
        // are drawn after all the modals, with the top modal's overlay last.
        for (Modal m : modals) {
            g.nextStratum();
            m.draw(g, font, mouseX, mouseY);
        }
        g.nextStratum();
        renderWidgets(raw, mouseX, mouseY, delta);
        g.nextStratum();
        topModal().drawOverlay(g, font, mouseX, mouseY);
    }

    private void drawHeader(Gfx g) {
        Rect header = panel.inset(2).top(HEADER_H - 3);
        Skin.band(g, header);
        Skin.rule(g, panel.x() + 1, header.bottom(), panel.right() - 1);
        Skin.tick(g, panel.x() + 10, panel.y() + 8, 10);
        g.text(font, "POLIS", brandLeft(), panel.y() + 10, -609188);
        // the open section's title, fitted between the brand and the header tiles
        int headR = helpTile().x() - 6;
        int headL = headerTextLeft();
        // The title is fitted between the brand text and 6 pixels short of the help tile. The
        // width is clamped at 0 on narrow screens.
        Ui.display(g, font, new Rect(headL, panel.y() + (HEADER_H - 18) / 2,
                Math.max(0, headR - headL), 18), I18n.get(section.key),
                -856090);
    }

    /** Build the header's help, window-scale and close tiles. */
    private void buildHeader() {
        boolean reading = section == Section.GUIDE;
        addRenderableWidget(PolisButton.iconOnly(helpTile(), PolisButton.Style.SECONDARY,
                reading ? "polis.ui.help_close" : "polis.ui.help_open", this::toggleGuide)
                .mark(Glyphs.Mark.HELP).selected(reading));
        // window scale steps, disabled at either end of the range
        int most = WindowScale.most(minecraft);
        addRenderableWidget(PolisButton.iconOnly(scaleDownTile(), PolisButton.Style.SECONDARY,
                scaleTip("polis.ui.window_smaller", most), () -> stepScale(-1))
                .mark(Glyphs.Mark.MINUS)
                .enabledWhen(() -> WindowScale.chosen(minecraft) > 1 ? null
                        : Component.translatable("polis.ui.window_smallest")));
        addRenderableWidget(PolisButton.iconOnly(scaleUpTile(), PolisButton.Style.SECONDARY,
                scaleTip("polis.ui.window_larger", most), () -> stepScale(1))
                .mark(Glyphs.Mark.PLUS)
                .enabledWhen(() -> WindowScale.chosen(minecraft) < most ? null
                        : Component.translatable("polis.ui.window_largest")));
        CardButton close = new CardButton(closeTile(),
                Component.translatable("polis.ui.close"),
                CardButton.Surface.BARE,
                (g, tile, hover) -> {
                    Skin.plate(g, tile,
                            Skin.mix(-14737635, -10869733, hover),
                            Skin.mix(-15132392, -12970222, hover),
                            Skin.mix(-12961483, -2857905, hover));
                    Skin.cross(g, tile.x() + tile.width() / 2, tile.y() + tile.height() / 2, 4,
                            Skin.mix(-5856874, -856090, hover));
                },
                this::onClose);
        close.tip(Component.translatable("polis.ui.close_tip"));
        addRenderableWidget(close);
    }

    /** Open the guide at the current section's topic, or go back to where the guide was opened from. */
    private void toggleGuide() {
        if (section == Section.GUIDE) {
            // INBOX is used when the guide was reached without a remembered section.
            showSection(beforeGuide == null ? Section.INBOX : beforeGuide);
        } else {
            Pane here = paneFor(section);
            GuideTopic topic = here == null ? null : here.guideTopic();
            // The guide opens at the pane's topic only when that topic is among the shown ones.
            // Otherwise it keeps the page it was on.
            if (topic != null && GuideTopic.shown().contains(topic)) guidePane.show(topic);
            beforeGuide = section;
            showSection(Section.GUIDE);
        }
    }

    /** The section whose pane covers a guide topic's home topic, or null when none does. */
    private Section sectionAbout(GuideTopic topic) {
        GuideTopic home = topic.home();
        for (Section s : Section.values()) {
            Pane p = paneFor(s);
            // The guide itself is never the answer, even if its pane reports the topic.
            if (s != Section.GUIDE && p != null && p.guideTopic() == home) return s;
        }
        return null;
    }

    /** The translation key of the section a topic is about, or null. */
    String sectionKeyAbout(GuideTopic topic) {
        Section s = sectionAbout(topic);
        return s == null ? null : s.key;
    }

    /** The icon of the section a topic is about, or null. */
    String sectionIconAbout(GuideTopic topic) {
        Section s = sectionAbout(topic);
        return s == null ? null : s.icon();
    }

    /**
     * Open the guide at a topic. Remembers where we were only when coming from outside the guide, so paging through it
     * keeps the way back.
     */
    void openGuide(GuideTopic topic) {
        guidePane.show(topic);
        if (section != Section.GUIDE) beforeGuide = section;
        showSection(Section.GUIDE);
    }

    /** Open the bank's counter in Assets. */
    void openMint() {
        assetsPane.bank().showCounter();
        assetsPane.showCoins();
        showSection(Section.ASSETS);
    }

    /** Go to the section a topic is about. Returns whether there was one. */
    boolean openSectionAbout(GuideTopic topic) {
        Section s = sectionAbout(topic);
        if (s == null) return false;
        showSection(s);
        return true;
    }

    private Rect helpTile() {
        Rect down = scaleDownTile();
        // Header tiles are laid out right to left from the close tile. At width 427, close is at x
        // = 399, plus at 378, minus at 357 and help at 333.
        return new Rect(down.x() - 6 - 18, down.y(), 18, 18);
    }

    private Rect scaleUpTile() {
        Rect close = closeTile();
        return new Rect(close.x() - 3 - 18, close.y(), 18, 18);
    }

    private Rect scaleDownTile() {
        Rect up = scaleUpTile();
        return new Rect(up.x() - 3 - 18, up.y(), 18, 18);
    }

    private Component scaleTip(String action, int most) {
        return Component.translatable(action)
                .append(" - ")
                .append(Component.translatable("polis.ui.window_scale",
                        WindowScale.chosen(minecraft), most));
    }

    private void stepScale(int sign) {
        WindowScale.step(minecraft, sign);
        rebuildWidgets();
    }

    private int brandLeft() {
        return panel.x() + 10 + 6;
    }

    private int headerTextLeft() {
        return brandLeft() + font.width("POLIS") + 10;
    }

    private Rect closeTile() {
        return new Rect(panel.right() - 10 - 18, panel.y() + 6, 18, 18);
    }

    private String purseText() {
        return I18n.get("polis.ui.your_purse", ClientState.balance());
    }

    private String accountText() {
        return I18n.get("polis.ui.your_account", ClientState.account());
    }

    /** Open the profile pane on yourself. */
    private void openProfile() {
        profilePane.showMe();
        showSection(Section.PROFILE);
    }

    /** The rail's ground: a gradient, the rule dividing it from the content, and the rule above the civic rows. */
    private void drawSidebarGround(Gfx g) {
        Rect rail = panel.belowTop(HEADER_H).aboveBottom(STATUS_H).withWidth(sidebarWidth);
        g.gradient(rail.x(), rail.y(), rail.right(), rail.bottom(),
                -16053494, -15856115);
        Skin.verticalRule(g, panel.x() + sidebarWidth, rail.y(), rail.bottom());
        Rail laid = rail();
        Skin.rule(g, rail.x() + 6, laid.rule(), rail.right() - 6);
    }

    /** Draw the widgets only, without the vanilla screen background. */
    private void renderWidgets(GuiGraphics raw, int mouseX, int mouseY, float delta) {
        for (Renderable r : this.renderables)
            r.render(raw, mouseX, mouseY, delta);
    }

    /** Open a popover menu from a pane. */
    void openPopover(Popover next) {
        // Replaces any open menu; only one is kept.
        popover = next;
    }

    /** An open menu takes every key: ENTER runs the focused item, TAB and the arrows move, anything else closes it. */
    private boolean popoverKey(int key) {
        switch (key) {
            case 257, 335 -> { // ENTER / keypad ENTER
                Popover.Item answer = popover.focused();
                if (answer != null) {
                    // The menu is cleared before the item runs, so an item that opens another
                    // popover keeps it open.
                    popover = null;
                    answer.run().run();
                }
            }
            case 258, 264 -> popover.step(1); // TAB / ARROW_DOWN
            case 265 -> popover.step(-1); // ARROW_UP
            default -> popover = null;
        }
        return true;
    }

    /** Per-element hover animation, keyed by a string the caller keeps unique. */
    private final Map<String, Anim.Value> hovers = new HashMap<>();

    /** Clear the hover memory once it has grown large. */
    private void forgetStaleHovers() {
        // The map is only checked in init, so it can grow past 512 between rebuilds. Once cleared,
        // every hover restarts from 0.
        if (hovers.size() > 512) hovers.clear();
    }

    /** The eased hover level of {@code key} toward whether the cursor is on it. */
    float hover(String key, boolean over) {
        // Each key keeps its own eased value moving toward 1 while hovered and 0 otherwise, with a
        // rate of 55.
        return hovers.computeIfAbsent(key, k -> new Anim.Value()).toward(over ? 1f : 0f, 55f);
    }

    /** Paint a list's well and scrollbar, and a divider to its right when there is room. */
    void listGround(Gfx g, ScrollList<?> r, int mouseX, int mouseY) {
        Rect a = r.area();
        Skin.well(g, a.inset(-2));
        r.drawBar(g, mouseX, mouseY);
        // The divider is drawn only when more than 10 pixels remain between the list and the
        // content's right edge.
        if (a.right() + 10 < content.right())
            Skin.verticalRule(g, a.right() + 6 - 1, a.y() - 2, a.bottom() + 2);
    }

    /** Paint an empty state with the current section's icon. */
    void drawEmpty(Gfx g, Rect at, String headKey, String hintKey) {
        EmptyState.draw(g, font, at, EmptyState.Spec.of(section.icon(), headKey, hintKey));
    }

    void drawEmpty(Gfx g, Rect at, EmptyState.Spec spec) {
        EmptyState.draw(g, font, at, spec);
    }

    /** The current section's icon. */
    String sectionIcon() {
        return section.icon();
    }

    /** Draw one line of text on the next row of a column. */
    void line(Gfx g, Ui.Column at, int lineH, String text, int colour) {
        line(g, at, lineH, 0, text, colour);
    }

    /** Draw one line of text on the next row of a column, with a gap after it; a line that doesn't fit is dropped. */
    void line(Gfx g, Ui.Column at, int lineH, int gap, String text, int colour) {
        // The row is not taken when it doesn't fit, so later lines in the same column are dropped
        // as well.
        if (!at.fits(lineH + gap)) {
            Inspect.dropped(text);
            return;
        }
        Ui.text(g, font, at.row(lineH, gap), text, colour);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        Modal top = topModal();
        if (top != null) {
            if (super.mouseClicked(mouseX, mouseY, button)) return true;
            // The modal's own widgets get the click first, then its close tile. Any click the
            // modal does not take closes it, and the click never reaches the body.
            if (top.closeTile().contains((int) mouseX, (int) mouseY)) {
                pop();
                return true;
            }
            // a click the modal does not take dismisses it
            if (!top.click((int) mouseX, (int) mouseY)) pop();
            return true;
        }
        if (popover != null) {
            // a click on an item runs it, a click inside the menu elsewhere is swallowed, and any other click closes it
            Popover.Item item = popover.itemAt(mouseX, mouseY);
            boolean inside = popover.contains(mouseX, mouseY);
            if (item == null && inside) return true;
            // As with keys, the popover is cleared before the item runs, so the item may set a new
            // one.
            popover = null;
            if (item != null) item.run().run();
            return true;
        }
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        // A click that no widget took drops focus, so a text box stops receiving keys after a
        // click elsewhere.
        setFocused(null);
        {
            int mx = (int) mouseX, my = (int) mouseY;
            // a click on the notice dismisses it
            if (toastArea != null && toastArea.contains(mx, my)) {
                Toasts.dismiss();
                return true;
            }
            Pane pane = paneFor(section);
            if (pane != null && pane.click(mx, my, button)) return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Ctrl with the scale keys changes the window scale before anything else sees the key.
        if (hasControlDown() && scaleKey(key)) return true;
        // F8 cycles the preview sizes in inspect mode.
        if (Settings.inspect() && key == 297) {
            // F8 walks through indexes 0..4 of PREVIEWS and then back to -1, the real size.
            preview = preview + 1 >= PREVIEWS.length ? -1 : preview + 1;
            rebuildWidgets();
            return true;
        }
        // An open menu takes every key only while no modal is up; popoverKey always returns true.
        if (popover != null && topModal() == null && popoverKey(key)) return true;
        Modal top = topModal();
        if (top != null) {
            if (top.key(key)) return true;
            return super.keyPressed(key, scan, mods);
        }
        // While a text box is focused, the pane only hears ESC and ENTER.
        boolean typing = getFocused() instanceof EditBox;
        boolean exit = key == 256;
        boolean keep = key == 257 || key == 335;
        Pane pane = paneFor(section);
        // While a text box has focus, the pane hears only ESC and ENTER, so typed letters and
        // digits do not trigger the pane's shortcuts.
        if (pane != null && (!typing || exit || keep) && pane.key(key)) return true;
        // ESC always asks the pane to go back; BACKSPACE only when not typing.
        boolean backspace = key == 259;
        // BACKSPACE means back only when no text box is focused; while typing it goes on to the
        // box.
        if (pane != null && (exit || backspace && !typing) && pane.back()) return true;
        if (typing) return super.keyPressed(key, scan, mods);
        boolean tabOwnsArrows = pane != null && pane.ownsVerticalArrows();
        switch (key) {
            // 0 opens the profile, the arrows move between sections, and F1 toggles the guide. UP
            // and DOWN fall through when the pane uses vertical arrows itself.
            case 48 -> { openProfile(); return true; } // 0
            case 262 -> { stepSection(1); return true; } // RIGHT
            case 263 -> { stepSection(-1); return true; } // LEFT
            case 264 -> { if (!tabOwnsArrows) { stepSection(1); return true; } } // DOWN
            case 265 -> { if (!tabOwnsArrows) { stepSection(-1); return true; } } // UP
            case 290 -> { toggleGuide(); return true; } // F1
            default -> { }
        }
        // 1..9 pick the rail rows in order
        int n = key - 49;
        // Key 49 is '1', so keys 1..9 give indexes 0..8. These map onto the 9 rail rows in enum
        // order.
        List<Section> rows = railRows();
        if (n >= 0 && n < 9 && n < rows.size()) {
            showSection(rows.get(n));
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    /** The window-scale keys: minus steps down, zero resets, plus steps up (main row or keypad). */
    private boolean scaleKey(int key) {
        switch (key) {
            case 45, 333 -> stepScale(-1);
            case 48, 320 -> {
                WindowScale.reset();
                rebuildWidgets();
            }
            case 61, 334 -> stepScale(1);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The sections with rail rows, in rail order. */
    private static List<Section> railRows() {
        List<Section> rows = new ArrayList<>();
        for (Section s : Section.values())
            if (s.place().row()) rows.add(s);
        return rows;
    }

    /** Move to the neighbouring section, wrapping at either end; the profile follows the last rail row. */
    private void stepSection(int sign) {
        List<Section> walk = railRows();
        walk.add(Section.PROFILE);
        int at = walk.indexOf(section);
        if (at < 0) { // not on the walk: enter from the matching end
            // GUIDE is not on the walk, so from the guide RIGHT enters at INBOX and LEFT at the
            // profile.
            showSection(walk.get(sign > 0 ? 0 : walk.size() - 1));
            return;
        }
        // The walk is the 9 rail rows plus PROFILE, 10 entries in all. Stepping back from INBOX at
        // 0 gives floorMod(-1, 10) = 9, which is the profile.
        Section to = walk.get(Math.floorMod(at + sign, walk.size()));
        if (to == Section.PROFILE) { openProfile(); return; }
        showSection(to);
    }

    /** Step an index within a list, clamped at its ends; an index of -1 enters from the matching end. */
    static int nextIndex(int current, int sign, int count) {
        // Meant for count >= 1. From -1, a step forward gives 0 and a step back gives count - 1.
        // Otherwise the result is clamped, not wrapped: stepping past the end stays at count - 1.
        if (current < 0) return sign > 0 ? 0 : count - 1;
        return Mth.clamp(current + sign, 0, count - 1);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // An open menu swallows drags, so the pane beneath never starts one.
        if (popover != null) return true;
        Pane pane = paneFor(section);
        if (topModal() == null && pane != null && pane.drag(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // the pane's drag ends on any release, whatever is open
        Pane pane = paneFor(section);
        // The release is forwarded even while a modal or menu is open, so a drag begun in the pane
        // cannot stay stuck.
        if (pane != null) pane.release(button);
        return super.mouseReleased(mouseX, mouseY, button);
    }

    public boolean wheel(double mouseX, double mouseY, double amount) {
        Modal modal = topModal();
        if (modal != null) {
            modal.scroll(amount);
            return true;
        }
        // the wheel closes an open menu instead of scrolling beneath it
        if (popover != null) {
            popover = null;
            return true;
        }
        Pane pane = paneFor(section);
        if (pane != null) pane.scroll(mouseX, mouseY, amount);
        // The wheel is always reported as handled, even when no pane took it.
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        // With 20 ticks a second, REFRESH_TICKS of 40 asks for a sync about every two seconds
        // while the screen is open.
        if (++refreshTicks >= REFRESH_TICKS) {
            refreshTicks = 0;
            requestSync();
        }
        // a freshly filed complaint is opened at once
        long fresh = ClientState.freshComplaint();
        // A complaint reported by the client state is opened through the link path, the same as
        // following a case link.
        if (fresh >= 0) follow(Link.complaint(fresh));
        Pane pane = paneFor(section);
        // The pane does not tick while a modal is up.
        if (pane != null && topModal() == null) pane.tick();
        refreshControls();
    }

    /** Ticks between sync requests. */
    private static final int REFRESH_TICKS = 40;

    /**
     * Rebuild the controls when the data they show has changed: the open modal's revision while one is up, otherwise the
     * open pane's. Never while a text box is focused.
     */
    private void refreshControls() {
        // Rebuilding would replace a focused text box and cut typing short, so refresh waits until
        // no box has focus.
        if (getFocused() instanceof EditBox) return;
        Modal modal = topModal();
        if (modal != null) {
            if (modal.dataRevision() != modalRevision) rebuildWidgets();
            return;
        }
        Pane pane = paneFor(section);
        long revision = pane == null ? ClientState.revision() : pane.dataRevision();
        // With no pane, the global sync revision is watched instead. seenRevision starts at -1.
        if (seenRevision == revision) return;
        seenRevision = revision;
        rebuildWidgets();
    }

    /** The pane revision the controls were last built for. */
    private long seenRevision = -1;
    /** The open modal's data revision at the last rebuild. */
    private long modalRevision;
    private int refreshTicks;

    @Override
    public void removed() {
        // Every pane is told the browser closed, not only the open one, and the player's normal
        // window scale is restored.
        for (Pane pane : panes()) pane.closed();
        if (minecraft != null) WindowScale.restore(minecraft);
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** How long ago a moment (ms) was, in minutes, hours or days; "" for a non-positive moment. */
    String ago(long t) {
        if (t <= 0) return "";
        // A moment in the future counts as 0 minutes ago. 90 minutes reads as 1 hour, and 1500
        // minutes (25 hours) reads as 1 day.
        long mins = Math.max(0, ClientState.now() - t) / 60000;
        if (mins < 60) return I18n.get("polis.ui.ago_minutes", mins);
        long hours = mins / 60;
        return hours < 24 ? I18n.get("polis.ui.ago_hours", hours) : I18n.get("polis.ui.ago_days", hours / 24);
    }

    /** Ask the server for a full sync, when connected. */
    void requestSync() {
        if (Minecraft.getInstance().getConnection() == null) return;
        Net.toServer(new PolisPayloads.SimpleAction("sync", ""));
    }

    void sendLand(String kind, String key, String name, int price) {
        Net.toServer(PolisPayloads.LandAction.single(kind, key, name, price));
    }

    /** Bulk land action: the whole selection rides in one packet's key list. */
    void sendLandKeys(String kind, List<String> keys, int price) {
        // The first key also fills the single-key slot, and an empty selection sends "" there.
        Net.toServer(new PolisPayloads.LandAction(kind,
                keys.isEmpty() ? "" : keys.get(0), "", price, keys));
    }

    /** Bulk land action bound to a group. */
    void sendLandKeysFor(String kind, List<String> keys, String groupId) {
        sendLandKeysFor(kind, keys, groupId, 0);
    }

    /** Bulk land action bound to a group, with an amount. */
    void sendLandKeysFor(String kind, List<String> keys, String groupId, int price) {
        Net.toServer(new PolisPayloads.LandAction(kind,
                keys.isEmpty() ? "" : keys.get(0), groupId, price, keys));
    }

    /** Bulk land action carrying a typed word in the name slot. */
    void sendLandKeysNamed(String kind, List<String> keys, String word) {
        Net.toServer(new PolisPayloads.LandAction(kind, word, "", 0, keys));
    }

    /** Bulk land action carrying a typed amount; an unparseable amount is sent as 0. */
    void sendLandKeysAmount(String kind, List<String> keys, String amount) {
        sendLandKeys(kind, keys, parseInt(amount));
    }

    /** Parse an integer, treating anything unparseable as 0. */
    static int parseInt(String s) {
        try {
            // Surrounding spaces are trimmed, and anything unparseable, including overflow,
            // becomes 0.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException bad) {
            return 0;
        }
    }
}
