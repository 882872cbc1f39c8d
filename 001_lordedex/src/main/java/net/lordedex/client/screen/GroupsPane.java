/*
 * Builds and draws a groups pane: a tabbed list of group cards on one side of a split and, for the
 * selected group, a detail page with a masthead, three stat tiles, a roster and an action bar.
 * build runs on each rebuild and does two things. It stores the Split and a laid-out Detail, and
 * it adds every clickable widget. draw and the input handlers then read those same stored rects,
 * so build must run before either does anything. The selection is held as a static id and turned
 * back into a Group through ClientState each time it is needed. Every action leaves through
 * sendGroup as an action word, a group id and one argument.
 */
package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;
import net.lordedex.client.Faces;
import net.lordedex.group.Group;
import net.lordedex.group.GroupRole;
import net.lordedex.land.Title;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.money.Currency;
import net.lordedex.post.Link;
import net.lordedex.reputation.TrustProfile;
import net.lordedex.server.GroupService;

/**
 * Groups: a list of groups beside a detail page with a masthead, treasury,
 * land and contract tiles, the roster, and the member's actions.
 */
final class GroupsPane extends Pane {

    /** Whose groups the list shows. */
    private enum Face {
        MINE("polis.ui.groups_mine"),
        ALL("polis.ui.groups_all");

        /**
         * Translation key that labels this face's tab; faces passes both keys to tabsFor in
         * declaration order, so a tab index maps back through Face.values().
         */
        final String key;

        Face(String key) {
            this.key = key;
        }
    }

    /**
     * Static, so every instance shares it. The tab callback and select change it, and only a real
     * change resets the list's scroll.
     */
    private static Face face = Face.MINE;

    /**
     * Base card height; cardHeight subtracts 2 from it and adds one text line per wrapped title
     * line.
     */
    private static final int CARD_H = 36;
    private static final int CARD_GAP = 2;
    private static final int FACE = 16;
    private static final int CARD_FACE = 8;
    private static final int FACE_STEP = 7;
    private static final int FACES_SHOWN = 3;
    /**
     * A roster row is the avatar's outer size plus 2 pixels; rosterHeight multiplies it by the row
     * count.
     */
    private static final int MEMBER_H = Avatar.outer(FACE) + 2;
    /** Roster rows the layout tries to keep visible when choosing a tile form. */
    private static final int ROSTER_FLOOR = 3;
    /** Gap between the page's sections. */
    private static final int UNDER_CHROME = 6;
    private static final int HEAD_PAD = 4;
    /**
     * Masthead height with the owner line: the name band and spacing, one chip height, and the
     * padding. HEAD_SHORT fits the name band alone.
     */
    private static final int HEAD_FULL = 25 + EntityChip.HEIGHT + HEAD_PAD;
    private static final int HEAD_SHORT = 26;
    /** The line above the roster: its rule and its heading are one band. */
    private static final int BAND_H = 14;
    /** Size of a roster row's edit button. */
    private static final int EDIT = 14;
    /** Caption room the treasury's two buttons take. */
    private static final int MONEY_KEEP = 43;
    /** Runway, in tax cycles, beyond which it reads as calm. */
    private static final int LONG_RUNWAY = 8;

    /** Kept across screens the way {@code face} is: reopening lands on the group. */
    private static UUID selectedGroupId;
    /**
     * Card heights are not fixed here: drawList rebinds this list each frame with a height per
     * group from cardHeight.
     */
    private final ScrollList<Group> groupRows = new ScrollList<>(36, 34);
    /**
     * Scroll state of the roster. It is reset whenever the selection changes, so a new group opens
     * at its first member.
     */
    private final ScrollList<Map.Entry<UUID, GroupRole>> memberRows
            = new ScrollList<>(MEMBER_H);
    /** Rects of the laid-out detail page, redone on every build. */
    private Detail detail;
    /** This frame's list|detail split; scroll, click and back read it. */
    private Split split;
    /** The owner chip in the masthead; cleared every frame. */
    private EntityChip ownerChip;
    /**
     * Card padding. cardTitleWidth subtracts it twice, so the title width it gives matches the
     * text area drawCard draws into.
     */
    private static final int CARD_INSET_X = 8;
    private static final int CARD_INSET_Y = 5;
    /** Width the member's name keeps before the record and the rank word give way. */
    private static final int NAME_FLOOR = 40;

    /**
     * Output of layOut. band is null when the roster heading does not fit. acts is null when the
     * viewer has no actions. free may have zero height.
     */
    private record Detail(Rect head, boolean headLine, Form form,
            Rect treasury, Rect land, Rect contracts,
            Rect band, Rect roster, Rect free, Rect acts) {
    }

    /**
     * The order matters. content is set first because pageAlone, chromeHeight and body all read
     * it. detail is left null when nothing is selected or the split hides the detail side, and
     * draw then shows the select prompt instead of a page. The empty list's found button is a
     * widget, so it is added here; its text is drawn in drawList.
     */
    @Override
    void build(Rect area) {
        content = area;

        Group sel = selectedGroup();
        if (!pageAlone()) {
            buildChrome();
        }

        // The split is computed from the area below the chrome, or from the whole content when the
        // page stands alone, and is told whether a group is selected.
        split = PolisScreen.split(body(), sel != null);
        detail = sel == null || !split.showsDetail() ? null : layOut(split.detail(), sel);
        if (detail != null) {
            buildPage(sel);
        }
        if (split.showsList() && shownGroups().isEmpty()) {
            buildEmptyAction(split.list());
        }

        screen.addBack(split, this::backToList);
    }

    /**
     * Shared by the screen's back control and by back(): clears the selection and the roster
     * scroll, then rebuilds so the list returns.
     */
    private void backToList() {
        selectedGroupId = null;
        memberRows.reset();
        screen.rebuild();
    }

    /**
     * True only when Split.stacks reports the content as stacking and a group is selected. The
     * detail then takes the whole content, with no tabs and no found button.
     */
    private boolean pageAlone() {
        return Split.stacks(content) && selectedGroup() != null;
    }

    /**
     * The found button is taken from the right at its text width and 18 high; the tabs fill the
     * rest of the row. Picking any tab rebuilds, but only a different tab resets the list scroll.
     */
    private void buildChrome() {
        Ui.Row row = new Ui.Row(content.withHeight(chromeHeight()), 6);
        Rect found = row.fromRight(foundWidth()).withHeight(18);
        screen.addWidget(new PolisButton(found, Component.translatable("polis.ui.found_short"),
                PolisButton.Style.PRIMARY, this::promptFound));

        Rect left = row.rest();
        screen.addTabs(faces(left.width()), left, face.ordinal(),
                index -> {
                    Face next = Face.values()[index];
                    if (face != next) {
                        face = next;
                        groupRows.reset();
                    }

                    screen.rebuild();
                });
    }

    /**
     * The founding cost is computed from the client's price index and shown as the prompt's
     * explanation. The name is capped at 24 characters and sent as the argument of "found", with
     * an empty group id.
     */
    private void promptFound() {
        String cost = Currency.format(GroupService.foundCost(ClientState.priceIndex()));
        screen.push(new PromptModal("polis.ui.found_group", "polis.ui.hint_group_name",
                "polis.ui.found_cost", "polis.ui.found", name -> sendGroup("found", "", name))
                .explaining(cost).limit(24));
    }

    private SegmentedTabs faces(int width) {
        return screen.tabsFor(width, Face.MINE.key, Face.ALL.key);
    }

    private int foundWidth() {
        return Ui.buttonWidth(font(), I18n.get("polis.ui.found_short"));
    }

    /** Tall enough for the tabs as they wrap in the width left beside the found button. */
    private int chromeHeight() {
        // The 6 subtracted is the row gap between the tabs and the found button. For example, with
        // 300 wide content and a 60 wide button, the tabs get 234. The row is never lower than 18.
        int left = Math.max(0, content.width() - foundWidth() - 6);
        return Math.max(18, faces(left).height());
    }

    /** The whole content when the page stands alone, otherwise what lies below the chrome. */
    private Rect body() {
        // The 6 added to the chrome height leaves a gap between the chrome and the split.
        return pageAlone() ? content : content.belowTop(chromeHeight() + 6);
    }

    /**
     * Both faces offer the found action. Only Mine adds a hint line, since All being empty means
     * no groups are known at all.
     */
    private static EmptyState.Spec emptySpec() {
        return face == Face.MINE
                ? EmptyState.Spec.of("banner", "polis.ui.no_groups",
                        "polis.ui.no_groups_hint").action("polis.ui.found")
                : EmptyState.Spec.of("banner", "polis.ui.no_bodies", null)
                        .action("polis.ui.found");
    }

    /** The found button at the centre of an empty list. */
    private void buildEmptyAction(Rect list) {
        // Uses the same spec the draw side passes to drawEmpty, so the button lands where the
        // empty state leaves room for it. No button is added when the measured state has no action
        // rect.
        EmptyState.Spec spec = emptySpec();
        Rect action = EmptyState.measure(font(), list, spec).action();
        if (action == null) {
            return;
        }

        screen.addWidget(new PolisButton(action, Component.translatable(spec.actionKey()),
                PolisButton.Style.SECONDARY, this::promptFound));
    }

    // --- the list ---

    private static List<Group> shownGroups() {
        // Mine is the player's groups followed by each group with a pending invitation. An
        // invitation whose group ClientState does not know is skipped. All is a copy sorted by
        // name, lowercased with Locale.ROOT so the order does not depend on the player's language.
        if (face == Face.MINE) {
            List<Group> mine = ClientState.myGroups();
            for (ClientState.Invitation asked : ClientState.invitations()) {
                Group named = ClientState.groupById(asked.group());
                if (named != null) {
                    mine.add(named);
                }
            }
            return mine;
        }

        List<Group> everyone = new ArrayList<>(ClientState.groups());
        everyone.sort(Comparator.comparing(g -> g.name().toLowerCase(Locale.ROOT)));
        return everyone;
    }

    /**
     * A negative runway means the group pays no tax; treasurySub, tilePrefs and drawTreasury all
     * branch on cycles below zero.
     */
    private static int runwayOf(Group group) {
        return group.runway();
    }

    private static boolean distressed(Group group) {
        return group.treasuryShort();
    }

    /**
     * Converts tax cycles to milliseconds for Ui.duration, at a fixed length per cycle. The long
     * literal keeps the product from overflowing int.
     */
    private static String runwayTime(int cycles) {
        return Ui.duration(cycles * 1800000L);
    }

    /**
     * Three tiers: 2 cycles or fewer, 3 to LONG_RUNWAY, and beyond. For example, 5 cycles takes
     * the middle tone, and 9 takes the calm one.
     */
    private static int runwayTone(int cycles) {
        return cycles <= 2 ? -2857905 : cycles <= LONG_RUNWAY ? -609188 : -5856874;
    }

    /** Members by rank, then by name. */
    private static List<Map.Entry<UUID, GroupRole>> membersOf(Group group) {
        // Ranks compare by GroupRole's declaration order. A member with no known name sorts as the
        // empty string, so it comes first within its rank. A fresh list is returned on each call.
        List<Map.Entry<UUID, GroupRole>> members = new ArrayList<>(group.roles().entrySet());
        members.sort(Comparator
                .comparingInt((Map.Entry<UUID, GroupRole> m) -> m.getValue().ordinal())
                .thenComparing(m -> group.memberNames().getOrDefault(m.getKey(), "")
                        .toLowerCase(Locale.ROOT)));
        return members;
    }

    /**
     * Scans every contract ClientState holds and keeps only ACTIVE ones the group is party to. It
     * runs again on each call, and draw and build call it several times.
     */
    private static List<Contract> contractsOf(Group group) {
        List<Contract> live = new ArrayList<>();
        for (Contract contract : ClientState.contracts()) {
            if (contract.state() == ContractState.ACTIVE && contract.isParty(group.id())) {
                live.add(contract);
            }
        }

        return live;
    }

    /**
     * The comparison is made on the group id, so a title with a null owner never matches.
     */
    private static List<Title> titlesOf(Group group) {
        List<Title> held = new ArrayList<>();
        for (Title title : ClientState.titles()) {
            if (group.id().equals(title.owner())) {
                held.add(title);
            }
        }

        return held;
    }

    /**
     * Unknown self id counts as not a member.
     */
    private static boolean member(Group group) {
        UUID me = ClientState.selfId();
        return me != null && group.isMember(me);
    }

    /**
     * Officer here means canBind, the same test mayManage uses for the roster's edit buttons.
     */
    private static boolean officer(Group group) {
        UUID me = ClientState.selfId();
        return me != null && group.canBind(me);
    }

    /**
     * An invitation only counts for someone not already a member, so the action bar never offers
     * accept to a member.
     */
    private static boolean invited(Group group) {
        return !member(group) && ClientState.invitedBy(group.id());
    }

    // --- the detail ---

    /**
     * Lays out the detail page, taking the first masthead and tile form, richest
     * first, that still leaves room for the roster's floor; the most compact one
     * otherwise.
     */
    private Detail layOut(Rect area, Group group) {
        // The pairs are tried in order: full masthead with full tiles, short masthead with full
        // tiles, short with bare tiles, then short with compact tiles. The needed height is the
        // masthead, a gap, the tiles, a gap, the band, the roster floor and the actions. The floor
        // counts at most three rows, so a group of 5 needs room for 3 rows plus 6. If no pair
        // fits, chosen stays on the compact one.
        int acts = actsHeight(group);
        int floor = rosterHeight(Math.min(group.size(), ROSTER_FLOOR));
        boolean[] lines = { true, false, false, false };
        Form[] forms = { Form.FULL, Form.FULL, Form.BARE, Form.COMPACT };
        int chosen = forms.length - 1;
        for (int t = 0; t < forms.length; t++) {
            if (headHeight(lines[t]) + UNDER_CHROME + tilesHeight(group, forms[t], area.width())
                    + UNDER_CHROME + BAND_H + floor + acts <= area.height()) {
                chosen = t;
                break;
            }

        }

        boolean line = lines[chosen];
        Form form = forms[chosen];

        Ui.Column column = new Ui.Column(area);
        // Every row is clamped to what the column still holds, so in a short area the later rects
        // shrink to zero rather than spill out of it.
        Rect head = column.row(Math.min(column.remaining(), headHeight(line)), 6);
        Rect tiles = column.row(Math.max(0, Math.min(column.remaining(),
                tilesHeight(group, form, area.width()))), UNDER_CHROME);
        Rect[] three = tileRects(group, form, tiles);
        // The band is kept when the floor still fits below it. With a richer form than the last
        // fallback, it also stays whenever the band alone fits.
        int left = Math.max(0, column.remaining() - acts);
        Rect band = null;
        if (left - BAND_H >= floor || (chosen < forms.length - 1 && left >= BAND_H)) {
            band = column.row(BAND_H);
        }

        int room = Math.max(0, column.remaining() - acts);
        // The roster gets at most its full height and may get less than the floor, in which case
        // it scrolls.
        Rect roster = column.row(Math.min(room, rosterHeight(group.size())));
        // whatever is left between the roster and the action bar
        int freeTop = roster.bottom() + UNDER_CHROME;
        int freeBottom = area.bottom() - acts;
        Rect free = new Rect(area.x(), freeTop, area.width(), Math.max(0, freeBottom - freeTop));
        // A null bar tells buildActs there is nothing to build.
        Rect bar = acts == 0 ? null : area.bottom(18);
        return new Detail(head, line, form, three[0], three[1], three[2], band, roster, free, bar);
    }

    private static int headHeight(boolean line) {
        return line ? HEAD_FULL : HEAD_SHORT;
    }

    /**
     * The extra 6 is the 3 pixel inset drawRoster takes on each side. For example, 3 rows come to
     * 3 × MEMBER_H + 6.
     */
    private static int rosterHeight(int rows) {
        return rows * MEMBER_H + 6;
    }

    /**
     * The 24 reserved here is the bar plus its spacing. Only members and invitees get a bar.
     */
    private static int actsHeight(Group group) {
        return !member(group) && !invited(group) ? 0 : 24;
    }

    /** One row while the tiles fit, otherwise two. */
    private int tilesHeight(Group group, Form form, int width) {
        // Two rows stack two tile heights with one gap between them.
        return oneRow(group, form, width) ? form.height() : form.height() * 2 + UNDER_CHROME;
    }

    /** Whether all three tiles fit side by side at their preferred widths. */
    private boolean oneRow(Group group, Form form, int width) {
        int[] prefs = tilePrefs(group, form);
        // 3 × 4 is the spacing allowed for between and around the tiles when deciding if one row
        // fits. tileRects divides the real width afterwards.
        return prefs[0] + prefs[1] + prefs[2] + 3 * 4 <= width;
    }

    /**
     * The three tile rects: one row when they fit, else the treasury above and
     * land and contracts splitting the row below.
     */
    private Rect[] tileRects(Group group, Form form, Rect block) {
        // In one row, Ui.share gives the treasury and land cells and contracts takes the rest.
        // Otherwise the treasury spans the top at one tile height, and the lower part, starting
        // one tile plus a gap down, splits into two columns.
        if (oneRow(group, form, block.width())) {
            int[] cells = Ui.share(block.width(), UNDER_CHROME, tilePrefs(group, form));
            Ui.Row row = new Ui.Row(block, UNDER_CHROME);
            Rect treasury = row.cell(cells[0]);
            Rect land = row.cell(cells[1]);
            return new Rect[] { treasury, land, row.rest() };
        }

        Rect treasury = block.withHeight(Math.min(block.height(), form.height()));
        Rect lower = block.belowTop(Math.min(block.height(), form.height() + UNDER_CHROME));
        Rect[] halves = lower.columns(UNDER_CHROME);
        return new Rect[] { treasury, halves[0], halves[1] };
    }

    /**
     * Preferred widths of the treasury, land and contract tiles: caption, figure
     * and, in the full form, the line under it; the treasury also counts its
     * buttons and, outside the full form, the runway time in its caption.
     */
    private int[] tilePrefs(Group group, Form form) {
        // Each tile's width is its widest text plus 12 of side padding. A member's treasury also
        // keeps MONEY_KEEP for its buttons. Outside the full form, a taxed group's treasury adds 5
        // × 4 for the runway mark plus the width of "~" and the time, matching what drawRunwayMark
        // draws in the caption.
        int side = 12;
        int buttons = member(group) ? MONEY_KEEP : 0;
        int treasury = Math.max(font().width(I18n.get("polis.ui.treasury")),
                figureWidth(Currency.format(group.treasury()), form));
        int cycles = runwayOf(group);
        if (form == Form.FULL) {
            treasury = Math.max(treasury, font().width(treasurySub(group)));
        } else if (cycles >= 0) {
            treasury += 5 * 4 + font().width("~" + runwayTime(cycles));
        }

        int land = Math.max(font().width(I18n.get("polis.ui.group_land")),
                figureWidth(landFigure(group), form));
        int contracts = Math.max(font().width(I18n.get("polis.ui.group_contracts_title")),
                figureWidth(String.valueOf(contractsOf(group).size()), form));
        if (form == Form.FULL) {
            land = Math.max(land, font().width(landSub(group)));
            contracts = Math.max(contracts, font().width(I18n.get("polis.ui.group_in_force")));
        }

        return new int[] { treasury + side + buttons, land + side, contracts + side };
    }

    /**
     * The compact form draws its figure in the plain font. The other forms measure with
     * Gfx.bigWidth.
     */
    private int figureWidth(String figure, Form form) {
        return form == Form.COMPACT ? font().width(figure) : Gfx.bigWidth(font(), figure, 2);
    }

    /** The masthead's two icon buttons: invite, then the charter at the right edge. */
    private Rect[] headTiles(Rect head) {
        // Both buttons are 18 square and sit in from the top-right corner by HEAD_PAD, with 3
        // pixels between them. nameRow stops 6 pixels short of the invite button.
        int right = head.right() - HEAD_PAD;
        int top = head.y() + HEAD_PAD;
        Rect access = new Rect(right - 18, top, 18, 18);
        Rect invite = new Rect(access.x() - 3 - 18, top, 18, 18);
        return new Rect[] { invite, access };
    }

    /** The treasury's deposit and withdraw buttons, withdraw rightmost. */
    private static Rect[] moneyRects(Rect tile) {
        // Centred vertically. Withdraw sits 1 + 3 pixels in from the right edge, and deposit 3
        // pixels left of it. That span, 1 + 3 + 18 + 3 + 18 = 43, is MONEY_KEEP.
        int top = tile.y() + (tile.height() - 18) / 2;
        Rect out = new Rect(tile.right() - 1 - 3 - 18, top, 18, 18);
        Rect in = new Rect(out.x() - 3 - 18, top, 18, 18);
        return new Rect[] { in, out };
    }

    /** The name's band, stopping short of the masthead's buttons when this is ours. */
    private Rect nameRow(Rect head, Group group) {
        // The name starts after the banner icon and a 6 pixel gap. The banner is FACE wide at
        // HEAD_PAD.
        int left = head.x() + HEAD_PAD + FACE + 6;
        int right = member(group) ? headTiles(head)[0].x() - 6 : head.right() - HEAD_PAD;
        return new Rect(left, head.y() + HEAD_PAD, Math.max(0, right - left), 18);
    }

    /**
     * Masthead and treasury buttons exist only for members. Their enabledWhen lambdas return a
     * refusal reason, or null when the button is enabled, so they are re-read as state changes
     * without a rebuild. Withdraw reads the treasury through treasuryOf, which looks the group up
     * again rather than trusting the captured copy.
     */
    private void buildPage(Group group) {
        String id = group.id().toString();
        if (member(group)) {
            Rect[] tiles = headTiles(detail.head());
            screen.addWidget(PolisButton.iconOnly(tiles[0], PolisButton.Style.SECONDARY,
                    "polis.ui.group_invite", () -> inviteTo(group))
                    .mark(Glyphs.Mark.PLUS).enabledWhen(() -> !officer(group)
                            ? Component.translatable("polis.ui.why_officers_invite")
                            : !anyInvitable(group)
                                    ? Component.translatable("polis.ui.why_nobody_to_invite")
                                    : null));
            screen.addWidget(PolisButton.iconOnly(tiles[1], PolisButton.Style.SECONDARY,
                    "polis.ui.charter", () -> screen.openCharter(id, group.name()))
                    .icon("gate")
                    .tip(Component.translatable("polis.ui.charter"),
                            Component.translatable("polis.ui.charter_who", group.name()))
                    .enabledWhen(() -> officer(group) ? null
                            : Component.translatable("polis.ui.why_officers_access")));

            Rect[] money = moneyRects(detail.treasury());
            screen.addWidget(PolisButton.iconOnly(money[0], PolisButton.Style.SECONDARY,
                    "polis.ui.treasury_in",
                    () -> promptAmount(group, "deposit", "polis.ui.deposit"))
                    .mark(Glyphs.Mark.IN).enabledWhen(() -> ClientState.spendable() > 0 ? null
                            : Component.translatable("polis.err.no_coin")));
            screen.addWidget(PolisButton.iconOnly(money[1], PolisButton.Style.SECONDARY,
                    "polis.ui.treasury_out",
                    () -> promptAmount(group, "withdraw", "polis.ui.withdraw"))
                    .mark(Glyphs.Mark.OUT).enabledWhen(() -> !officer(group)
                            ? Component.translatable("polis.ui.why_officers_withdraw")
                            : treasuryOf(group) > 0 ? null
                                    : Component.translatable("polis.ui.why_treasury_empty")));
        }

        // Land and contracts become buttons only when there is something to open.
        if (!titlesOf(group).isEmpty()) {
            screen.addWidget(StatTile.button(font(), detail.land(), landSpec(group, detail.form()),
                    Component.translatable("polis.ui.group_land_go"), () -> openLand(group))
                    .tip(Component.translatable("polis.ui.group_land_go"),
                            Component.literal(landTip(group))));
        }

        if (!contractsOf(group).isEmpty()) {
            // The tile rect is captured so openContracts can anchor its popover under the tile.
            Rect tile = detail.contracts();
            screen.addWidget(StatTile.button(font(), tile, contractsSpec(group, detail.form()),
                    Component.translatable("polis.ui.group_contracts_go"),
                    () -> openContracts(group, tile)));
        }

        buildActs(group, detail.acts());
    }

    /** Accept or decline for an invitee; leave or disband, then any hand-over, for a member. */
    private void buildActs(Group group, Rect bar) {
        // Buttons are taken from the right, each capped at what the row still has. An invitee gets
        // accept at the edge with decline to its left, and nothing else.
        if (bar == null) {
            return;
        }

        String id = group.id().toString();
        Ui.Row row = new Ui.Row(bar, 6);
        if (invited(group)) {
            Rect accept = row.fromRight(Math.min(row.available(),
                    Ui.buttonWidth(font(), I18n.get("polis.ui.accept"))));
            Rect decline = row.fromRight(Math.min(row.available(),
                    Ui.buttonWidth(font(), I18n.get("polis.ui.decline"))));
            screen.addWidget(new PolisButton(accept, Component.translatable("polis.ui.accept"),
                    PolisButton.Style.PRIMARY, () -> sendGroup("accept", id, "")));
            screen.addWidget(new PolisButton(decline, Component.translatable("polis.ui.decline"),
                    PolisButton.Style.SECONDARY, () -> sendGroup("decline", id, "")));
            return;
        }

        UUID me = ClientState.selfId();
        // Ownership decides the danger button: the owner disbands, and anyone else leaves. Once
        // confirmed, leaving clears the selection and the roster scroll; disbanding leaves both
        // alone.
        boolean owner = me != null && me.equals(group.owner());
        String key = owner ? "polis.ui.group_disband" : "polis.ui.group_leave";
        Rect cell = row.fromRight(Math.min(row.available(), Ui.buttonWidth(font(), I18n.get(key))));
        PolisButton act = new PolisButton(cell, Component.translatable(key),
                PolisButton.Style.DANGER,
                () -> screen.push(new ConfirmModal(key,
                        Component.translatable(owner
                                ? "polis.ui.confirm_disband" : "polis.ui.confirm_leave",
                        group.name()), key, true, () -> {
                            sendGroup(owner ? "disband" : "leave", id, "");
                            if (!owner) {
                                selectedGroupId = null;
                                memberRows.reset();
                            }
                        })));
        // The owner's disband button carries disbandBlocker's reason, which is null when nothing
        // blocks it.
        if (owner) {
            act.refused(disbandBlocker(group));
        }

        screen.addWidget(act);
        buildHandOver(group, row, me, owner, id);
    }

    /**
     * The hand-over button, if any: the heir takes over, an owner with a pending
     * heir withdraws the offer, and the successor succeeds while succession is open.
     */
    private void buildHandOver(Group group, Ui.Row row, UUID me, boolean owner, String id) {
        // The cases are checked in order, so an heir who is also the successor is offered
        // take-over. Withdrawing an offer uses the secondary style; the other two are primary. The
        // button is dropped when the row has no width left for it.
        if (me == null) {
            return;
        }

        String key;
        String action;
        PolisButton.Style style = PolisButton.Style.PRIMARY;
        if (me.equals(group.heir())) {
            key = "polis.ui.group_take_over";
            action = "take_over";
        } else if (owner && group.heir() != null) {
            key = "polis.ui.group_offer_withdraw";
            action = "transfer_withdraw";
            style = PolisButton.Style.SECONDARY;
        } else if (me.equals(group.successor()) && group.successionOpen(ClientState.now())) {
            key = "polis.ui.group_succeed";
            action = "succeed";
        } else {
            return;
        }

        Rect cell = row.fromRight(Math.min(row.available(), Ui.buttonWidth(font(), I18n.get(key))));
        if (cell.width() <= 0) {
            return;
        }

        // withdrawing an offer goes straight through; taking over and succeeding confirm first
        String confirm = action.equals("transfer_withdraw") ? null
                : action.equals("succeed") ? "polis.ui.confirm_succeed" : "polis.ui.confirm_take_over";
        screen.addWidget(new PolisButton(cell, Component.translatable(key), style, () -> {
            if (confirm == null) {
                sendGroup(action, id, "");
                return;
            }

            screen.push(new ConfirmModal(key,
                    Component.translatable(confirm, group.name(), group.ownerName()),
                    key, true, () -> sendGroup(action, id, "")));
        }));
    }

    /** Why disbanding is refused, as far as the client can tell; null when nothing blocks it. */
    private static Component disbandBlocker(Group group) {
        // The checks run in a fixed order and the first that applies is reported: active
        // contracts, then any debt the group pays, then land, then coin. For example, a group
        // holding both land and coin reports the land.
        UUID id = group.id();
        if (!contractsOf(group).isEmpty()) {
            return Component.translatable("polis.err.group_bound");
        }

        for (ClientState.Debt debt : ClientState.debts()) {
            if (id.equals(debt.payer())) {
                return Component.translatable("polis.err.group_owes");
            }

        }

        if (!titlesOf(group).isEmpty()) {
            return Component.translatable("polis.err.group_holds_land");
        }

        if (group.treasury() > 0) {
            return Component.translatable("polis.err.group_holds_coin",
                    Currency.format(group.treasury()));
        }

        return null;
    }

    /** Online players who are not in the group yet. */
    private static List<NamePickerModal.Entry> invitable(Group group) {
        // Compares the online players' names, case-insensitively, with the names in the roster; a
        // member missing from memberNames still counts as outside.
        List<NamePickerModal.Entry> options = new ArrayList<>();
        for (NamePickerModal.Entry e : NamePickerModal.online(false)) {
            if (!inGroup(group, e.name())) {
                options.add(e);
            }
        }

        return options;
    }

    /**
     * The same test as invitable, stopping at the first match. The invite button's enabled check
     * runs it without building a list.
     */
    private static boolean anyInvitable(Group group) {
        return NamePickerModal.online(false).stream()
                .anyMatch(e -> !inGroup(group, e.name()));
    }

    /**
     * Falls back to the captured group when ClientState no longer knows the id.
     */
    private static int treasuryOf(Group group) {
        Group now = ClientState.groupById(group.id());
        return now == null ? group.treasury() : now.treasury();
    }

    /**
     * The picker's chosen name is sent as the invite argument; the group id goes as a string.
     */
    private void inviteTo(Group group) {
        List<NamePickerModal.Entry> options = invitable(group);
        screen.push(new NamePickerModal("polis.ui.group_invite", options,
                name -> sendGroup("invite", group.id().toString(), name)));
    }

    /** Who is already inside, by the names the roster shows. */
    private static boolean inGroup(Group group, String name) {
        // Linear scan over the displayed names, so two members with the same name differing only
        // in case both match.
        for (String member : group.memberNames().values()) {
            if (member.equalsIgnoreCase(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removal is by name, the same name the confirm text shows.
     */
    private void confirmRemoval(Group group, String name) {
        screen.push(new ConfirmModal("polis.ui.group_remove", Component
                .translatable("polis.ui.confirm_remove", name, group.name()),
                "polis.ui.group_remove", true,
                () -> sendGroup("remove", group.id().toString(), name)));
    }

    /** One prompt for both deposit and withdraw. */
    private void promptAmount(Group group, String action, String titleKey) {
        // The entered amount is passed on as the typed string, with the action word picking
        // deposit or withdraw.
        screen.push(new PromptModal(titleKey, "polis.ui.hint_amount",
                "polis.ui.explain_treasury", titleKey,
                amount -> sendGroup(action, group.id().toString(), amount)).numeric());
    }

    /** Follows to the middle of the group's land, preferring plots in the current dimension. */
    private void openLand(Group group) {
        // Titles in the player's current dimension are preferred whenever any exist.
        // MapSearch.middleOf picks the anchor, and the link carries that title's block coordinates
        // and dimension.
        List<Title> held = titlesOf(group);
        if (held.isEmpty()) {
            return;
        }

        List<Title> here = new ArrayList<>();
        for (Title title : held) {
            if (title.dimension().equals(ClientState.dimension())) {
                here.add(title);
            }
        }

        Title anchor = MapSearch.middleOf(here.isEmpty() ? held : here);
        screen.follow(Link.parcel(anchor.blockX(), anchor.blockZ(), anchor.dimension()));
    }

    /** Lists the group's active contracts; each entry follows to its contract. */
    private void openContracts(Group group, Rect tile) {
        // The popover opens at the tile's bottom-left corner. Each item holds its own contract, so
        // its link is fixed when the list is built.
        List<Popover.Item> items = new ArrayList<>();
        for (Contract contract : contractsOf(group)) {
            items.add(new Popover.Item(Component.literal(contract.title()),
                    () -> screen.follow(Link.contract(contract.id()))));
        }

        screen.openPopover(new Popover(I18n.get("polis.ui.group_contracts_title"),
                List.of(I18n.get("polis.ui.group_contracts_go")), items,
                tile.x(), tile.bottom()));
    }

    /**
     * The full form's treasury sub line. tilePrefs measures it and the hover card repeats it.
     */
    private String treasurySub(Group group) {
        int cycles = runwayOf(group);
        return cycles < 0 ? I18n.get("polis.ui.group_no_tax")
                : I18n.get("polis.ui.group_lasts", runwayTime(cycles));
    }

    /**
     * The tone switches to the distressed one when the treasury is short. The sub line shows only
     * in the full form, where tilePrefs measured it.
     */
    private StatTile.Spec treasurySpec(Group group, Form form) {
        return StatTile.Spec.of(I18n.get("polis.ui.treasury"),
                Currency.format(group.treasury()),
                distressed(group) ? -2857905 : -609188,
                form == Form.FULL ? treasurySub(group) : null);
    }

    /**
     * Plural picks the form from the number of holdings.
     */
    private static String landFigure(Group group) {
        return Plural.get("polis.ui.group_plots", group.holdings());
    }

    /**
     * Three outcomes: no land, tax per cycle when upkeep is above zero, and otherwise the tax-free
     * line.
     */
    private static String landSub(Group group) {
        if (group.holdings() <= 0) {
            return I18n.get("polis.ui.group_no_land");
        }

        return group.upkeep() > 0
                ? I18n.get("polis.ui.group_tax_every",
                        group.upkeep(), Ui.duration(1800000L))
                : Plural.get("polis.ui.group_tax_free", 16);
    }

    private static String landTip(Group group) {
        return Plural.get("polis.ui.group_land_tip", 16,
                16, Ui.duration(1800000L),
                group.upkeep());
    }

    /**
     * Shared by the land button in buildPage and the plain tile in draw, so both forms look alike.
     */
    private static StatTile.Spec landSpec(Group group, Form form) {
        return StatTile.Spec.of(I18n.get("polis.ui.group_land"), landFigure(group), -856090,
                form == Form.FULL ? landSub(group) : null);
    }

    /**
     * The figure is the active contract count, the same count the button's presence depends on.
     */
    private static StatTile.Spec contractsSpec(Group group, Form form) {
        return StatTile.Spec.of(I18n.get("polis.ui.group_contracts_title"),
                String.valueOf(contractsOf(group).size()), -856090,
                form == Form.FULL ? I18n.get("polis.ui.group_in_force") : null);
    }

    // --- drawing ---

    @Override
    void draw(Gfx graphics, int mouseX, int mouseY) {
        // The chip is cleared before anything can return, so click only uses a chip drawn this
        // frame. A null split means build has not run, and nothing is drawn.
        ownerChip = null;
        if (split == null) {
            return;
        }

        if (split.showsList()) {
            drawList(graphics, split.list(), mouseX, mouseY);
        }

        if (!split.showsDetail()) {
            return;
        }

        Group sel = selectedGroup();
        if (sel == null || detail == null) {
            // Reached when the split shows detail but nothing is selected, or the selected id no
            // longer resolves.
            screen.drawEmpty(graphics, split.detail(),
                    EmptyState.Spec.of("banner", "polis.ui.select_group", null));
            return;
        }

        drawHeader(graphics, sel);
        drawTreasury(graphics, sel, mouseX, mouseY);
        // tiles with something to open were built as buttons; the rest are drawn here
        if (titlesOf(sel).isEmpty()) {
            StatTile.draw(graphics, font(), detail.land(), landSpec(sel, detail.form()));
        }

        if (contractsOf(sel).isEmpty()) {
            StatTile.draw(graphics, font(), detail.contracts(), contractsSpec(sel, detail.form()));
        }

        // The heading and the member count share one 9 high line, 4 pixels below the divider.
        if (detail.band() != null) {
            Rect band = detail.band();
            Ui.divider(graphics, band.x(), band.y(), band.right());
            Ui.heading(graphics, font(), band.belowTop(4).withHeight(9),
                    I18n.get("polis.ui.group_roster"));
            Ui.numberRight(graphics, font(), band.belowTop(4).withHeight(9),
                    String.valueOf(sel.size()), -7370113);
        }

        drawRoster(graphics, sel, mouseX, mouseY);
        drawRosterHint(graphics, sel);
    }

    private void drawList(Gfx graphics, Rect area, int mouseX, int mouseY) {
        // Binding recomputes each card's height from the current title width, so a resize re-wraps
        // titles. An empty list draws only the empty state; its found button was added in build.
        List<Group> shown = shownGroups();
        int titleWidth = cardTitleWidth(area);
        groupRows.bind(area, shown,
                group -> cardHeight(group, titleWidth));
        screen.listGround(graphics, groupRows, mouseX, mouseY);
        if (shown.isEmpty()) {
            screen.drawEmpty(graphics, area,
                    emptySpec());
            return;
        }

        // The scissor clips partly scrolled cards to the list, and rows reported as not showing
        // are skipped entirely.
        graphics.enableScissor(area.x(), area.y(), area.right(), area.bottom());
        for (int index = 0; index < shown.size(); index++) {
            Group group = shown.get(index);
            Rect card = groupRows.rowAt(index);
            if (!groupRows.showing(card)) {
                continue;
            }

            drawCard(graphics, area, card, group, mouseX, mouseY);
        }

        graphics.disableScissor();
    }

    private void drawCard(Gfx graphics, Rect area, Rect card,
            Group group, int mouseX, int mouseY) {
        // An invitation outranks distress: an invited card keeps the normal border tone and shows
        // the invitation in place of the runway.
        boolean bad = distressed(group);
        boolean asked = ClientState.invitedBy(group.id());
        // The card counts as hovered only when the mouse is inside both the list and the card, so
        // a card scrolled under the list edge does not light up.
        Skin.card(graphics, card,
                screen.hover("group:" + group.id(),
                        area.contains(mouseX, mouseY) && card.contains(mouseX, mouseY)),
                group.id().equals(selectedGroupId),
                bad && !asked ? -2857905 : -609188);
        Rect inner = card.inset(CARD_INSET_X, CARD_INSET_Y);
        graphics.icon("banner", inner.x(), card.y() + (card.height() - FACE) / 2);

        Rect words = inner.rightOf(FACE + 6);
        int titled = drawCardTitle(graphics, words, group.name());
        Rect under = words.belowTop(9 * titled + 1).withHeight(Avatar.outer(CARD_FACE));
        Rect text = under.offset(0, 1).withHeight(9);
        String purse = Currency.format(group.treasury());
        // room is the under row's width less the purse and a 6 pixel gap. Whatever is placed left
        // of the purse is fitted into it.
        int room = under.width() - font().width(purse) - 6;
        if (asked || bad) {
            // an invitation or a short runway replaces the faces
            String said = asked
                    ? I18n.get("polis.ui.group_asked")
                    : I18n.get("polis.ui.group_lasts", runwayTime(runwayOf(group)));
            // a runway too wide to share the row with the purse takes the row alone
            if (bad && !asked && font().width(said) > room) {
                Ui.text(graphics, font(), text, said, -2857905);
                return;
            }

            Ui.text(graphics, font(), text.withWidth(Math.max(0, room)), said,
                    asked ? -609188 : -2857905);
        } else {
            drawFaceStack(graphics, group, under, room);
        }

        Ui.numberRight(graphics, font(), text, purse, bad ? -2857905 : -609188);
    }

    /** Up to three overlapping member faces, drawn back to front, and a count of the rest. */
    private void drawFaceStack(Gfx graphics, Group group, Rect under, int room) {
        // Faces are drawn from the third back to the first, so the first member, the highest rank,
        // lies on top. A face that would pass room is skipped. With 5 members, three faces are
        // drawn and "+2" follows the last face, 3 pixels after it, if that fits too.
        List<Map.Entry<UUID, GroupRole>> members = membersOf(group);
        int shown = Math.min(FACES_SHOWN, members.size());
        for (int rear = shown - 1; rear >= 0; rear--) {
            UUID id = members.get(rear).getKey();
            int x = under.x() + rear * FACE_STEP;
            if (x + Avatar.outer(CARD_FACE) <= under.x() + room) {
                Avatar.draw(graphics, id, group.memberNames().getOrDefault(id, ""),
                        x, under.y(), CARD_FACE, false);
            }

        }

        int rest = members.size() - shown;
        if (rest > 0 && shown != 0) {
            int after = under.x() + Avatar.outer(CARD_FACE) + (shown - 1) * FACE_STEP + 3;
            String more = "+" + rest;
            if (after + font().width(more) <= under.x() + room) {
                graphics.text(font(), more, after, under.y() + 2, -7370113, false);
            }

        }
    }

    /** Width left for a card's title: the row minus the insets and the banner beside it. */
    private static int cardTitleWidth(Rect list) {
        // Must equal the words width drawCard computes, or cardHeight and the drawn title would
        // disagree on the line count.
        return Math.max(0, list.width()
                - 2 * CARD_INSET_X
                - (FACE + 6));
    }

    /** A card grows by one text line when its title wraps to two. */
    private int cardHeight(Group group, int titleWidth) {
        // A one-line title gives 34, and a two-line title gives 43.
        return CARD_H - 2 + (titleLines(group.name(), titleWidth).size() - 1) * 9;
    }

    /** The name wrapped to at most two lines, never none. */
    private List<String> titleLines(String name, int width) {
        // Wrapping an empty name can yield no lines. One empty line keeps cardHeight's arithmetic
        // and the under row's position valid.
        List<String> lines = Ui.wrap(font(), name, width, 2);
        return lines.isEmpty() ? List.of("") : lines;
    }

    /**
     * Returns the number of lines drawn so drawCard can place the under row right after them.
     */
    private int drawCardTitle(Gfx graphics, Rect words, String name) {
        List<String> lines = titleLines(name, words.width());
        for (int i = 0; i < lines.size(); i++) {
            Ui.title(graphics, font(),
                    new Rect(words.x(), words.y() + 9 * i, words.width(), 9), lines.get(i));
        }

        // only a name that lost words to the cap offers the whole of it
        if (Ui.lineCount(font(), name, words.width()) > lines.size()) {
            Ui.offerWhole(graphics, font(),
                    new Rect(words.x(), words.y(), words.width(), lines.size() * 9),
                    name, words.width());
        }

        return lines.size();
    }

    private void drawHeader(Gfx graphics, Group group) {
        // The name is always drawn. The member line and the owner chip appear only in the full
        // masthead.
        Rect head = detail.head();
        Skin.plate(graphics, head);
        graphics.icon("banner", head.x() + HEAD_PAD, head.y() + HEAD_PAD + 1);
        Rect name = nameRow(head, group);
        Ui.display(graphics, font(), name, group.name(), -856090);
        if (!detail.headLine()) {
            return;
        }

        int y = name.bottom() + 3;
        int textY = y + (EntityChip.HEIGHT - 9) / 2 + 1;
        String lead = Plural.get("polis.ui.group_members", group.size()) + " · "
                + I18n.get("polis.ui.group_owner");
        int right = head.right() - HEAD_PAD;
        // The lead text is clipped to the width from the name's left edge to the padded right
        // edge.
        int leadWidth = Math.min(font().width(lead), Math.max(0, right - name.x()));
        Ui.fitted(graphics, font(), lead, name.x(), textY, leadWidth, -7370113);
        // the owner's chip follows the line, in whatever width is left
        int chipX = name.x() + leadWidth + 3;
        // The chip is only created when some width is left and the group has an owner. Storing it
        // lets click route a press on it.
        if (chipX < right && group.owner() != null) {
            ownerChip = new EntityChip(group.owner(), group.ownerName());
            ownerChip.draw(graphics, font(), chipX, y, right - chipX);
        }
    }

    /**
     * The distressed wash is drawn after the tile, so it tints the tile's contents.
     */
    private void drawTreasury(Gfx graphics, Group group, int mouseX, int mouseY) {
        Rect tile = detail.treasury();
        // a member's tile wears the deposit and withdraw buttons
        int keep = member(group) ? MONEY_KEEP : 0;
        StatTile.draw(graphics, font(), tile, treasurySpec(group, detail.form()), keep);

        // A taxed group gets a runway mark in the caption. The mark carries the time only outside
        // the full form, where the sub line does not show it.
        int cycles = runwayOf(group);
        boolean bad = distressed(group);
        if (bad) {
            Rect wash = tile.inset(1);
            graphics.fill(wash.x(), wash.y(), wash.right(), wash.bottom(),
                    Ui.withAlpha(-2857905, 28));
        }

        if (cycles >= 0) {
            drawRunwayMark(graphics, StatTile.captionRow(tile, keep), cycles,
                    detail.form() != Form.FULL);
        }

        // a button has its own tooltip: the tile's must not mask it
        boolean onMoney = false;
        if (keep > 0) {
            for (Rect button : moneyRects(tile)) {
                onMoney |= button.contains(mouseX, mouseY);
            }
        }

        if (!onMoney && tile.contains(mouseX, mouseY)) {
            HoverCard card = HoverCard.of(I18n.get("polis.ui.treasury") + " "
                    + Currency.format(group.treasury()));
            if (group.upkeep() > 0) {
                card.row(I18n.get("polis.ui.group_tax_row", Ui.duration(1800000L)),
                        Currency.format(group.upkeep()), -609188);
            }

            card.text(treasurySub(group) + " "
                    + I18n.get("polis.ui.group_treasury_tip")).offer(graphics, mouseX, mouseY);
        }
    }

    /**
     * Without the time, the mark shows only at 2 cycles or fewer. The hourglass sits 11 pixels
     * left of the time. If it would cross the caption's label plus 6 pixels, nothing is drawn. For
     * example, a 100 wide caption whose time is 30 wide puts the mark at 100 − 33 − 11 = 56 from
     * the left.
     */
    private void drawRunwayMark(Gfx graphics, Rect caption, int cycles, boolean withTime) {
        int tone = runwayTone(cycles);
        boolean bad = cycles <= 2;
        if (!withTime && !bad) {
            return;
        }

        String time = withTime ? "~" + runwayTime(cycles) : "";
        int label = font().width(I18n.get("polis.ui.treasury")) + 6;
        int timeWidth = time.isEmpty() ? 0 : font().width(time) + 3;
        int markX = caption.right() - timeWidth - 11;
        if (markX < caption.x() + label) {
            return;
        }

        Glyphs.draw(graphics, Glyphs.Mark.SANDS, markX + 5, caption.y() + 4, tone);
        if (!time.isEmpty()) {
            graphics.text(font(), time,
                    caption.right() - font().width(time), caption.y(), tone, false);
        }
    }

    /**
     * The 3 pixel inset here is the 6 rosterHeight adds. Binding happens even when nothing is
     * drawn, so clicks and scrolls always test against this frame's area.
     */
    private void drawRoster(Gfx graphics, Group group, int mouseX, int mouseY) {
        Rect roster = detail.roster();
        List<Map.Entry<UUID, GroupRole>> members = membersOf(group);
        // too short for any row: bind an empty area so clicks and scrolls miss it
        if (roster.height() <= UNDER_CHROME) {
            memberRows.bind(roster.withHeight(0), members);
            return;
        }

        memberRows.bind(roster.inset(3, 3), members);
        screen.listGround(graphics, memberRows, mouseX, mouseY);
        Rect inner = memberRows.area();
        graphics.enableScissor(inner.x(), inner.y(), inner.right(), inner.bottom());
        for (int index = 0; index < members.size(); index++) {
            Rect row = memberRows.rowAt(index);
            if (!memberRows.showing(row)) {
                continue;
            }

            drawMember(graphics, group, members.get(index), row,
                    inner.contains(mouseX, mouseY) && memberRows.indexAt(mouseX, mouseY) == index,
                    mouseX, mouseY);
        }

        graphics.disableScissor();
    }

    /**
     * The highlight shows only when the row has something to open, a trust profile or the edit
     * button. The edit hit test matches clickRoster's.
     */
    private void drawMember(Gfx graphics, Group group, Map.Entry<UUID, GroupRole> entry,
            Rect row, boolean pointed, int mouseX, int mouseY) {
        boolean over = pointed;
        UUID id = entry.getKey();
        String name = group.memberNames().getOrDefault(id, "?");
        TrustProfile profile = ClientState.profileOf(id);
        boolean manage = mayManage(group, id);
        Rect edit = editRect(row);

        // the same hit test the click uses, so the highlight matches what a press opens
        boolean onEdit = manage && over && edit.contains(mouseX, mouseY);
        if (over && (profile != null || onEdit)) {
            graphics.gradient(row.x(), row.y(), row.right(), row.bottom(),
                    -14737635, -15132392);
            graphics.fill(row.x(), row.y(), row.x() + 2, row.bottom(),
                    -609188);
        }

        Avatar.draw(graphics, id, name, row.x() + 1, row.y() + 1, FACE,
                Faces.online(id));
        // The name is placed left to right and the record and rank right to left. If the name
        // would fall below NAME_FLOOR, the record is dropped first. If the name is still too
        // narrow and the role has a sprite, the rank word goes and only the sprite remains. MEMBER
        // has no sprite, so it always keeps its word.
        int textY = row.y() + (row.height() - 9) / 2 + 1;
        // record and rank are laid out right to left from one cursor
        int left = row.x() + 1 + Avatar.outer(FACE) + 3;
        int right = manage ? edit.x() - 6 : row.right() - 3;
        // An exhaustive switch with no default, so GroupRole needs a case here for every constant.
        String sprite = switch (entry.getValue()) {
            case OWNER -> "crown";
            case OFFICER -> "officer";
            case MEMBER -> "";
        };
        String rank = I18n.get("polis.role."
                + entry.getValue().name().toLowerCase(Locale.ROOT));
        TrustRecord trust = TrustRecord.of(profile);
        String record = trust.decided() ? trust.figure() : "";
        int spriteRoom = sprite.isEmpty() ? 0 : FACE + 3;
        int recordRoom = record.isEmpty() ? 0 : font().width(record) + 6;
        int rankRoom = spriteRoom + font().width(rank) + 6;
        // the name keeps its floor: first the record goes, then the rank word behind a sprite
        if (right - left - rankRoom - recordRoom < NAME_FLOOR) {
            recordRoom = 0;
        }
        boolean rankWord = right - left - rankRoom - recordRoom >= NAME_FLOOR || sprite.isEmpty();
        if (!rankWord) {
            rankRoom = spriteRoom + 6;
        }
        int cursor = right;
        if (recordRoom > 0) {
            int width = font().width(record);
            cursor -= width;
            graphics.text(font(), record,
                    cursor, textY, -7370113, false);
            // Hovering the record shows its kept and closed counts. over is then cleared so the
            // row's own tooltip does not replace this one.
            if (over && !onEdit && mouseX >= cursor && mouseX < cursor + width) {
                graphics.setTooltipForNextFrame(
                        Component.translatable("polis.ui.member_kept",
                                trust.kept(), trust.closed()),
                        mouseX, mouseY);
                over = false;
            }

            cursor -= 6;
        }

        // rankLeft is where the sprite starts; the name is fitted into what lies left of it, less
        // 6.
        int rankLeft = cursor - rankRoom + 6;
        if (!sprite.isEmpty()) {
            graphics.icon(sprite, rankLeft, row.y() + (row.height() - FACE) / 2);
        }

        if (rankWord) {
            int wordX = rankLeft + spriteRoom;
            Ui.fitted(graphics, font(), rank, wordX, textY, Math.max(0, cursor - wordX),
                    entry.getValue() == GroupRole.MEMBER ? -7370113 : -609188);
        }

        Ui.fitted(graphics, font(), name, left, textY, Math.max(0, rankLeft - 6 - left),
                -856090);
        if (manage) {
            drawEdit(graphics, edit, onEdit);
        }

        // The edit tooltip wins over the row tooltip, and the row tooltip needs a profile, as the
        // highlight does.
        if (onEdit) {
            graphics.setTooltipForNextFrame(Component
                    .translatable("polis.ui.member_manage"), mouseX, mouseY);
        } else if (over && profile != null) {
            graphics.setTooltipForNextFrame(Component.literal(name), Component
                    .translatable("polis.ui.member_open"), mouseX, mouseY);
        }
    }

    private static void drawEdit(Gfx graphics, Rect edit, boolean lit) {
        // Lit when the pointer is over the button, which changes the plate's strength and the
        // glyph's tone.
        Skin.plate(graphics, edit, lit ? 1.0F : 0.0F);
        Glyphs.draw(graphics, Glyphs.Mark.EDIT, edit.centerX(),
                edit.y() + edit.height() / 2, lit ? -609188 : -5856874);
    }

    /**
     * A 14 pixel square, vertically centred, 3 pixels in from the row's right edge. drawMember and
     * clickRoster both call this, so what is drawn and what is hit stay the same.
     */
    private static Rect editRect(Rect row) {
        return new Rect(row.right() - 14 - 3,
                row.y() + (row.height() - 14) / 2, 14, 14);
    }

    /**
     * An officer may manage anyone except themself and the owner.
     */
    private static boolean mayManage(Group group, UUID member) {
        UUID me = ClientState.selfId();
        return me != null && group.canBind(me) && !member.equals(me) && !member.equals(group.owner());
    }

    /** For an officer of a small group, a hint to invite in the space under the roster. */
    private void drawRosterHint(Gfx graphics, Group group) {
        // Only for officers of groups no bigger than ROSTER_FLOOR, and only when free is at least
        // 21 high.
        Rect free = detail.free();
        if (!officer(group) || group.size() > ROSTER_FLOOR || free.height() < 21) {
            return;
        }

        screen.drawEmpty(graphics, free, EmptyState.Spec.of("people",
                "polis.ui.roster_small", "polis.ui.roster_small_hint"));
    }

    // --- input ---

    void select(String id) {
        // A malformed id is ignored, keeping the previous selection and scroll. A valid id is
        // stored even when ClientState does not know the group yet. A known group the player is
        // not in switches the list to All. No rebuild happens here.
        try {
            selectedGroupId = UUID.fromString(id);
            memberRows.reset();
        } catch (IllegalArgumentException stale) {
            return;
        }

        // a group the player does not belong to is only listed under All
        Group named = ClientState.groupById(selectedGroupId);
        UUID me = ClientState.selfId();
        if (named != null && (me == null || !named.isMember(me))) {
            face = Face.ALL;
            groupRows.reset();
        }
    }

    /**
     * Null when no id is held or the id no longer resolves, as after a group is disbanded.
     */
    private Group selectedGroup() {
        return selectedGroupId == null ? null : ClientState.groupById(selectedGroupId);
    }

    private void sendGroup(String action, String groupId, String arg) {
        screen.sendGroup(action, groupId, arg);
    }

    /** The edit button opens the member menu; the rest of the row opens the player. */
    private boolean clickRoster(Group group, int mouseX, int mouseY) {
        // A press inside the list but past the last row yields no member and falls through.
        if (!memberRows.area().contains(mouseX, mouseY)) {
            return false;
        }

        int index = memberRows.indexAt(mouseX, mouseY);
        Map.Entry<UUID, GroupRole> member = memberRows.at(index);
        if (member == null) {
            return false;
        }

        UUID who = member.getKey();
        Rect edit = editRect(memberRows.rowAt(index));
        if (mayManage(group, who) && edit.contains(mouseX, mouseY)) {
            openMemberMenu(group, member, edit);
            return true;
        }

        return screen.follow(Link.player(who));
    }

    /** Promote and transfer for the owner only, then remove. */
    private void openMemberMenu(Group group, Map.Entry<UUID, GroupRole> member, Rect edit) {
        // Actions are addressed by name, so a member with no known name gets no menu. Only the
        // owner gets rank and transfer, and transfer asks for confirmation first. Remove is
        // offered to anyone mayManage allowed.
        UUID me = ClientState.selfId();
        String name = group.memberNames().getOrDefault(member.getKey(), "");
        if (me == null || name.isEmpty()) {
            return;
        }

        String id = group.id().toString();
        List<Popover.Item> items = new ArrayList<>();
        if (me.equals(group.owner())) {
            items.add(new Popover.Item(Component.translatable("polis.ui.group_rank"),
                    () -> sendGroup("promote", id, name)));
            items.add(new Popover.Item(Component.translatable("polis.ui.group_transfer"),
                    () -> screen.push(new ConfirmModal("polis.ui.group_transfer", Component
                            .translatable("polis.ui.confirm_transfer", group.name(), name),
                            "polis.ui.group_transfer", true,
                            () -> sendGroup("transfer", id, name)))));
        }

        items.add(new Popover.Item(Component.translatable("polis.ui.group_remove"),
                () -> confirmRemoval(group, name)));
        String rank = I18n.get("polis.role."
                + member.getValue().name().toLowerCase(Locale.ROOT));
        screen.openPopover(new Popover(name, List.of(rank), items,
                edit.x(), edit.bottom()));
    }

    /**
     * Presses are tested in order: the owner chip, the roster, then the list. Picking a card
     * selects it, resets the roster scroll and rebuilds the page.
     */
    @Override
    boolean click(int mouseX, int mouseY, int button) {
        if (split == null) {
            return false;
        }

        Group sel = selectedGroup();
        if (detail != null && sel != null) {
            if (ownerChip != null && ownerChip.click(mouseX, mouseY, screen::follow)) {
                return true;
            }

            if (clickRoster(sel, mouseX, mouseY)) {
                return true;
            }
        }

        if (!split.showsList() || !groupRows.area().contains(mouseX, mouseY)) {
            return false;
        }

        Group picked = groupRows.pick(mouseX, mouseY);
        if (picked == null) {
            return false;
        }

        selectedGroupId = picked.id();
        memberRows.reset();
        screen.rebuild();
        return true;
    }

    /**
     * The roster takes the wheel first while a page is shown; otherwise the list scrolls if the
     * pointer is over it.
     */
    @Override
    boolean scroll(double mouseX, double mouseY, double amount) {
        if (split == null) {
            return false;
        }

        if (detail != null && memberRows.area().contains(mouseX, mouseY)) {
            return memberRows.scrollBy(amount);
        }

        return split.showsList() && groupRows.area().contains(mouseX, mouseY)
                && groupRows.scrollBy(amount);
    }

    @Override
    boolean back() {
        // Only answers when the split offers a back step.
        if (split != null && split.back() != null) {
            backToList();
            return true;
        }

        return false;
    }

    /** Up and down step through the list and scroll the chosen row into view. */
    @Override
    boolean key(int keyCode) {
        // 265 is the up arrow, 264 the down arrow
        int delta = keyCode == 265 ? -1
                : keyCode == 264 ? 1 : 0;
        if (delta == 0) {
            return false;
        }

        List<Group> shown = shownGroups();
        if (shown.isEmpty()) {
            return false;
        }

        // at stays −1 when the selection is not in the current face, and PolisScreen.nextIndex
        // receives it as is. reveal scrolls the newly chosen card into view.
        int at = -1;
        for (int index = 0; index < shown.size(); index++) {
            if (shown.get(index).id().equals(selectedGroupId)) {
                at = index;
            }
        }

        int next = PolisScreen.nextIndex(at, delta, shown.size());
        selectedGroupId = shown.get(next).id();
        groupRows.reveal(next);
        memberRows.reset();
        screen.rebuild();
        return true;
    }

    /**
     * Clears both scroll states and the chip; the static selection and face survive.
     */
    @Override
    void leave() {
        groupRows.reset();
        memberRows.reset();
        ownerChip = null;
    }

    /**
     * True, so the screen hands up and down arrows to key instead of handling them itself.
     */
    @Override
    boolean ownsVerticalArrows() {
        return true;
    }

    /**
     * Tile forms from richest to most compact. FULL carries a sub line. COMPACT has a fixed height
     * and a figure in the plain font.
     */
    private enum Form {
        FULL, BARE, COMPACT;

        /** Height of one tile in this form. */
        int height() {
            return switch (this) {
                case FULL -> StatTile.height(true);
                case BARE -> StatTile.height(false);
                case COMPACT -> 24;
            };
        }
    }
}
