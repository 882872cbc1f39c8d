/*
 * Lays out, draws and handles input for one office's sheet, the bench or the reapers, chosen by a
 * Roll that supplies its row source, translation keys, badge colour and message prefix. Each build
 * reads the office's rows from ClientState: the last "term;" row gives the term number, seat
 * count, voting gate and head counts, and each "who;" row with at least seven fields becomes a
 * ballot candidate. build must run before draw, click and scroll, because it stores the host
 * screen, the candidate and seated lists, the measured widths and the Sheet of rectangles those
 * methods read, and it adds the vote and stand buttons to the host. Vote and stand requests go out
 * through the host under the Roll's prefix plus "vote" or "stand", and clicks on a seat or a
 * ballot row follow a link to that player.
 */
package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;
import net.lordedex.client.Faces;
import net.lordedex.post.Link;
import net.lordedex.reputation.TrustProfile;

/** The sheet shared by the bench and the reapers: the term heading, the seated
 * hemicycle with its caption, and the ballot anyone may stand on. */
final class RollView {

    /**
     * Each constant carries the prefix for its outgoing messages, its sixteen translation keys and
     * the ARGB colour its badge is drawn in; rows() and floor() are the only places the two
     * offices read different client data.
     */
    enum Roll {
        BENCH("bench_",
                new Words("polis.ui.bench_seats", "polis.ui.bench_appointed",
                        "polis.ui.bench_term", "polis.ui.bench_left", "polis.ui.bench_ballot",
                        "polis.ui.bench_hint", "polis.ui.bench_empty",
                        "polis.ui.bench_empty_hint", "polis.ui.bench_stand_up",
                        "polis.ui.bench_stand_down",
                        "polis.ui.bench_stand_again", "polis.ui.bench_stand_again_tip",
                        "polis.ui.bench_keeps_seat",
                        "polis.ui.badge_judge", "polis.ui.bench_card_since",
                        "polis.ui.bench_nobody_seated"),
                0xFFF6B45C),

        REAPERS("reaper_",
                new Words("polis.ui.reaper_seats", "polis.ui.reaper_appointed",
                        "polis.ui.reaper_term", "polis.ui.reaper_left", "polis.ui.reaper_ballot",
                        "polis.ui.reaper_hint", "polis.ui.reaper_empty",
                        "polis.ui.reaper_empty_hint", "polis.ui.reaper_stand_up",
                        "polis.ui.reaper_stand_down",
                        "polis.ui.reaper_stand_again", "polis.ui.reaper_stand_again_tip",
                        "polis.ui.reaper_keeps_seat",
                        "polis.ui.badge_reaper", "polis.ui.reaper_card_since",
                        "polis.ui.reaper_nobody_seated"),
                0xFF7CC7EF);

        /**
         * Prefix joined with a verb by door(), so BENCH with "vote" yields "bench_vote".
         */
        private final String doors;
        /** The office's own translation keys. */
        final Words words;
        /** The colour the office's badge is drawn in. */
        final int office;

        Roll(String doors, Words words, int office) {
            this.doors = doors;
            this.words = words;
            this.office = office;
        }

        /**
         * Both the ballot and the term row are parsed from this list on every call, so what is
         * shown follows the latest ClientState data rather than a copy.
         */
        List<String> rows() {
            return this == REAPERS ? ClientState.reaperRows() : ClientState.bench();
        }

        String door(String verb) {
            return doors + verb;
        }

        /**
         * The quorum the bench cannot seat below; the reapers have none.
         */
        int floor() {
            // The bench floor comes from ClientState on each call; a floor of 0 makes captionText
            // return an empty caption and leaves captionColour warning only when no seat is
            // filled.
            return this == BENCH ? ClientState.benchFloor() : 0;
        }
    }

    // the translation keys each office brings for itself
    record Words(String seats, String appointed, String term, String left, String ballot,
            String hint, String empty, String emptyHint, String standUp, String standDown,
            String standAgain, String againTip, String keepsSeat, String badge, String since,
            String nobodySeated) {
    }

    /**
     * Lines an office adds to the head of its sheet.
     */
    interface Extras {
        /** Adds head lines. Default adds none. */
        default void head(List<HeadLine> lines, int width) {
        }
    }

    /**
     * Height of one ballot card; STRIDE is the distance between card tops, which leaves a 3-pixel
     * gap between cards.
     */
    private static final int ROW_H = 22;

    private static final int STRIDE = 25;

    /**
     * Face size, the room a name keeps before the vote bar takes any, and the bar's widest,
     * narrowest and height limits, all in pixels.
     */
    private static final int ROW_FACE = 16;
    private static final int NAME_MIN = 64;
    private static final int BAR_MAX = 80;
    private static final int BAR_MIN = 20;
    private static final int BAR_H = 6;

    /**
     * Measured after the countdown so its width has two extra digits' room; drawTitle recomputes
     * the countdown each frame, and the slack keeps a longer text inside the width titleOf tested.
     */
    private static final String COUNTDOWN_SLACK = "00";

    /**
     * Extras is never null after construction; a missing one is replaced by an instance that adds
     * no head lines.
     */
    private final Roll roll;
    private final Extras extras;

    /** One line laid over the head of the sheet. */
    record HeadLine(String text, int colour, boolean heading) {
        int height() {
            return heading ? 12 : 10;
        }

        static HeadLine heading(String text) {
            return new HeadLine(text, 0xFFF2EFE6, true);
        }

        static HeadLine line(String text, int colour) {
            return new HeadLine(text, colour, false);
        }
    }

    /** Adds a paragraph to the head, wrapped to the width. */
    static void paragraph(Font font, List<HeadLine> lines, String text, int colour, int width) {
        // Each wrapped line becomes its own plain HeadLine in the given colour, appended after
        // whatever the list already holds.
        for (String line : Ui.wrap(font, text, width, 2)) {
            lines.add(HeadLine.line(line, colour));
        }
    }

    // the title row; the countdown moves to a second line when it cannot share the row
    private record Title(String heading, String pill, String countdown, boolean wrapped) {
        /**
         * A wrapped title takes 22 pixels: the 12-pixel heading row plus a 10-pixel countdown line
         * beneath it.
         */
        int height() {
            return 12 + (wrapped ? 10 : 0);
        }
    }

    /**
     * Any of hero, caption, head, hint or list may be null or empty-sized when layOut found no
     * room for it; the drawing and hit-test methods check before use.
     */
    private record Sheet(Title title, Rect titleRow, Rect head, Rect hero, Rect caption,
            Rect ballotHead, Rect hint, Rect list) {
    }

    /**
     * Keeps its own seat layout and entrance animation between builds; forget() clears it when the
     * view resets or no hemicycle fits.
     */
    private final Hemicycle hemicycle = new Hemicycle();
    private PolisScreen screen;
    /**
     * Scrolls candidate arrays with the card stride and height above; it is bound to the list
     * rectangle both at build and at each draw.
     */
    private final ScrollList<String[]> rows = new ScrollList<>(STRIDE, ROW_H);
    private final List<String[]> candidates = new ArrayList<>();

    /**
     * Per-row hover and vote-bar animations indexed like candidates; build only ever grows these
     * lists, so an index from candidates always has an entry.
     */
    private final List<Anim.Value> rowHovers = new ArrayList<>();
    private final List<Anim.Value> rowBars = new ArrayList<>();

    private int seatCount;
    private int votesWidth;

    /**
     * Set when the empty ballot's action rectangle holds the stand button, which then is not
     * placed again at the foot of the view.
     */
    private boolean standInList;

    /**
     * True until the first build after construction or reset, so the hemicycle entrance plays once
     * per opening.
     */
    private boolean fresh = true;

    /*
     * Layout from the last build, read by drawing and the hit-tests.
     */
    private List<ClientState.SeatRow> seated = List.of();
    /**
     * The area from the last build; draw does nothing while this or sheet is still null.
     */
    private Rect body;
    private Sheet sheet;

    RollView(Roll roll, Extras extras) {
        this.roll = roll;
        // An empty anonymous Extras uses the interface's default head(), so headLines gets just
        // the size line.
        this.extras = extras == null ? new Extras() {
        } : extras;
    }

    private Font font() {
        return screen.font();
    }

    private Words words() {
        return roll.words;
    }

    /**
     * Clears scrolling and the hemicycle and marks the view fresh, so the next build starts at the
     * top and replays the seat entrance.
     */
    void reset() {
        rows.reset();
        hemicycle.forget();
        fresh = true;
    }

    /**
     * Rebuilds everything from current client data in a fixed order: candidates first, since hover
     * lists, vote widths, the stand label and the layout all read them; then seated, which layOut
     * and seatedHere need.
     */
    void build(PolisScreen host, Rect area) {
        screen = host;
        if (fresh) {
            hemicycle.enter(); // the seats animate in when the view opens, not on every rebuild
            fresh = false;
        }
        candidates.clear();
        candidates.addAll(ballotRows());
        // Grows both animation lists together so they stay the same length; entries past the
        // current candidate count are kept but not read.
        while (rowHovers.size() < candidates.size()) {
            rowHovers.add(new Anim.Value());
            rowBars.add(new Anim.Value());
        }
        body = area;
        seated = sitting();
        votesWidth = measureVotes();
        sheet = layOut(area);
        // Reset before the empty-state check so a previous build's choice of button place does not
        // carry over.
        standInList = false;

        // With a list but no candidates, the empty state is measured to find its action rectangle,
        // and the stand button is placed there instead of at the foot.
        if (sheet.list() != null && candidates.isEmpty()) {
            var placed = EmptyState.measure(font(), sheet.list(), emptySpec());
            if (placed.action() != null) {
                standInList = true;
                screen.addWidget(standButton(placed.action()));
            }
        }
        // Vote buttons are only made when the list got room and has candidates; an empty or null
        // list gets none.
        if (sheet.list() != null && !candidates.isEmpty()) {
            buildVotes(sheet.list());
        }

        // The foot placement uses the bottom 18 pixels of the area, the strip layOut keeps free by
        // laying out only above the bottom 24.
        if (!standInList) {
            screen.addWidget(standButton(standRect(area.bottom(18))));
        }
    }

    /**
     * Binds the scroll list and adds one back button per visible candidate row; hidden rows get
     * none, and scroll() rebuilds so new rows gain theirs.
     */
    private void buildVotes(Rect list) {
        rows.bind(list, candidates);
        for (int i = 0; i < candidates.size(); i++) {
            // The target row is the row's scrolled-to position, so buttons are placed where rows
            // will settle.
            Rect row = rows.rowAtTarget(i);
            if (!rows.inside(row)) {
                continue;
            }
            String[] candidate = candidates.get(i);
            // Field 6 is the "me" flag; parseBoolean gives false for anything but "true", so a
            // malformed flag still gets a button.
            if (Boolean.parseBoolean(candidate[6])) {
                continue; // standing for it: you do not back yourself
            }
            // Captured before the lambda, so the button sends this candidate's field 1 even after
            // candidates is refilled by a later build.
            String id = candidate[1];
            boolean already = Boolean.parseBoolean(candidate[5]);
            // Field 5 marks a candidate this player already backed; the label switches to the
            // backed key accordingly.
            PolisButton back = new PolisButton(voteRect(row),
                    Component.translatable(already ? "polis.ui.backed" : "polis.ui.back_them"),
                    PolisButton.Style.SECONDARY,
                    () -> screen.sendSimple(roll.door("vote"), id));
            if (already) {
                // already backed: marked and refused with the reason
                back.selected(true)
                        .mark(Glyphs.Mark.CHECK)
                        .refused(Component.translatable("polis.ui.why_backed"));
            } else {
                // refused with a reason while this player may not vote here
                back.enabledWhen(() -> mayVoteHere() ? null : unseasoned());
            }
            screen.addWidget(back);
        }
    }

    /**
     * Builds the stand or step-down button, whose label, style and tip depend on whether the
     * player is on the ballot, in a seat, or both.
     */
    private PolisButton standButton(Rect at) {
        boolean standing = standingForward();
        boolean seated = seatedHere();
        // Primary only for a player neither standing nor seated; the tip is keepsSeat when both,
        // againTip when only seated, and empty otherwise.
        PolisButton stand = new PolisButton(at, Component.translatable(standKey()),
                standing || seated ? PolisButton.Style.SECONDARY : PolisButton.Style.PRIMARY,
                () -> screen.sendSimple(roll.door("stand"), ""))
                .tip(standing && seated ? words().keepsSeat() : seated ? words().againTip() : "");
        // An outlaw may not stand; otherwise the same gate as voting applies.
        // Stepping down is always allowed.
        if (!standing) {
            // The gate is checked when the button asks: the outlaw reason comes first, then the
            // seasoning reason from unseasoned when the term row forbids voting, and null leaves
            // it enabled.
            stand.enabledWhen(() -> serving()
                    ? Component.translatable("polis.err.outlawed_cannot_stand")
                    : mayVoteHere() ? null : unseasoned());
        }
        return stand;
    }

    private Rect standRect(Rect foot) {
        // Sized to the label's button width but never wider than the foot row it sits in.
        return new Ui.Row(foot, 6).cell(Math.min(foot.width(), Ui.buttonWidth(font(), I18n.get(standKey()))));
    }

    /**
     * Standing wins over seated: a player both standing and seated sees the step-down label.
     */
    private String standKey() {
        return standingForward() ? words().standDown()
                : seatedHere() ? words().standAgain() : words().standUp();
    }

    // whether the local player is marked as an outlaw
    private static boolean serving() {
        // With no known self id the lookup is skipped and the player counts as not marked.
        UUID me = ClientState.selfId();
        ClientState.MarkRow mark = me == null ? null : ClientState.marked().get(me);
        return mark != null && "OUTLAW".equals(mark.kind());
    }

    /**
     * True when any candidate row carries the me flag in field 6.
     */
    private boolean standingForward() {
        for (String[] candidate : candidates) {
            if (Boolean.parseBoolean(candidate[6])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the seated list from the last build, so it reflects the data as of that build.
     */
    private boolean seatedHere() {
        for (ClientState.SeatRow seat : seated) {
            if (seat.me()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The empty state's action uses the same label key as the stand button, so the button placed
     * there reads the same.
     */
    private EmptyState.Spec emptySpec() {
        return EmptyState.Spec.of("ballot", words().empty(), words().emptyHint()).action(standKey());
    }

    /**
     * Claims rows top-down from one column in a fixed priority: title, head lines, hemicycle with
     * caption, ballot heading, optional hint, then what is left for the list.
     */
    private Sheet layOut(Rect area) {
        // The bottom 24 pixels are held back for the stand button placed at area.bottom(18).
        Ui.Column col = new Ui.Column(area.aboveBottom(24));
        int width = area.width();

        Title title = titleOf(width);
        Rect titleRow = col.row(title.height(), 6);

        List<ClientState.SeatRow> sitting = seated;
        // every seat the reading can show: those occupied and those waiting.
        seatCount = Math.max(sitting.size(), seatsOnRoll());
        // Caption lines are worked out from the real seated count, which may be smaller than
        // seatCount.
        List<String> caption = captionLines(width, sitting.size());
        // Three pixels of padding plus ten per line, so a two-line caption takes 23 pixels; no
        // caption takes none.
        int captionH = caption.isEmpty() ? 0 : 3 + caption.size() * 10;

        // A result of 0 means no hemicycle size fits this seat count and width, and no hero room
        // is reserved.
        int smallest = Hemicycle.smallestHeight(font(), seatCount, width);
        int heroMin = smallest > 0 ? smallest + captionH + 6 : 0;
        int ballotHeadH = 12 + 3;
        int oneRow = ROW_H;
        int twoRows = ROW_H + STRIDE;
        int headWanted = headHeight(width);
        // Room left for the head after keeping space for the smallest hemicycle, the ballot
        // heading, one card and a gap: with 300 remaining and heroMin 100 that is 300-100-15-22-6
        // = 157, so a head wanting 40 gets all 40.
        int headRoom = Math.max(0, col.remaining() - heroMin - ballotHeadH - oneRow - 6);
        int headHeight = Math.min(headWanted, headRoom);
        Rect head = col.row(headHeight, headHeight > 0 ? 6 : 0);

        // The hemicycle takes its room before the ballot list.
        Rect hero = null;
        Rect captionRow = null;
        Hemicycle.Plan plan = null;
        if (smallest > 0) {
            // Two ballot rows are asked for only when there are at least two candidates to fill
            // them.
            int listWanted = candidates.size() >= 2 ? twoRows : oneRow;
            plan = heroPlan(col, width, captionH, ballotHeadH + listWanted);
            // If leaving room for two ballot rows shrinks the hemicycle to its last
            // size or hides it, leaving room for one row instead is tried.
            int least = Hemicycle.SIZES[Hemicycle.SIZES.length - 1];
            // With SIZES ending on the smallest size, a plan at that size or no plan triggers one
            // retry that leaves room for a single ballot row; the retry is kept only if it shows a
            // hemicycle or a larger one.
            if ((plan == null || plan.size() == least) && listWanted > oneRow) {
                Hemicycle.Plan tried = heroPlan(col, width, captionH, ballotHeadH + oneRow);
                if (tried != null && (plan == null || tried.size() > plan.size())) {
                    plan = tried;
                }
            }
        }
        if (plan != null) {
            // The chosen plan's height is laid out at the column's current cursor; layout may
            // still return null, in which case no hero rows are claimed.
            var room = new Rect(area.x(), col.cursor(), width, plan.bounds().height());
            plan = hemicycle.layout(font(), room, seatCount, sitting, roll.floor());
        }
        if (plan != null) {
            hero = col.row(plan.bounds().height());
            captionRow = captionH > 0 ? col.row(captionH) : null;
            col.gap(6);
        } else {
            // Dropping the stored layout means seatAt and occupant no longer report hits on seats
            // that are not drawn.
            hemicycle.forget();
        }

        // The ballot heading is claimed even when the list later turns out too small to keep.
        Rect ballotHead = col.row(12, 3);
        Rect hint = null;
        List<String> hintLines = hintLines(width);
        int hintH = hintLines.size() * 10;
        // The hint is shown only if two full cards still fit after it: with 100 remaining and two
        // hint lines, 100-20-3 = 77 ≥ 47, so it is kept.
        if (!hintLines.isEmpty() && !candidates.isEmpty()
                && col.remaining() - hintH - 3 >= twoRows) {
            hint = col.row(hintH, 3);
        }

        Rect list = col.rest();
        // An empty ballot keeps a list of 21 pixels, a full one needs 22; anything shorter becomes
        // null and hides the list, its buttons and its empty state.
        return new Sheet(title, titleRow, head, hero, captionRow, ballotHead, hint,
                list.height() >= (candidates.isEmpty() ? ROW_H - 1 : ROW_H) ? list : null);
    }

    /**
     * Room for the hemicycle is what remains minus the rows below it, its caption and a 6-pixel
     * gap; with 200 remaining, below 62 and caption 13 that is 119, and zero or less gives no
     * plan.
     */
    private Hemicycle.Plan heroPlan(Ui.Column col, int width, int captionH, int below) {
        int room = col.remaining() - below - captionH - 6;
        return room <= 0 ? null : Hemicycle.plan(font(), seatCount, new Rect(0, 0, width, room));
    }

    // The heading with its occupancy pill and the countdown; the pill goes first
    // when room runs short, then the countdown moves to a line of its own.
    private Title titleOf(int width) {
        // Without a term row of at least five fields only the plain seats heading is shown, with
        // no pill or countdown.
        String[] term = termRow();
        if (term == null || term.length < 5) {
            return new Title(I18n.get(words().seats()), "", "", false);
        }

        // A term number of "0" selects the appointed heading; otherwise the term key gets the
        // number.
        String heading = term[1].equals("0")
                ? I18n.get(words().appointed())
                : I18n.get(words().term(), term[1]);
        // The seat count in field 4 picks the plural form and fills the key together with the
        // count in field 2.
        String pill = Plural.get("polis.ui.roll_filled", term[4], term[2], term[4]);
        String countdown = countdown(term);

        int headingW = font().width(heading) + 6;
        int countdownW = font().width(countdown + COUNTDOWN_SLACK);
        int pillW = Ui.badgeWidth(font(), pill);
        // With heading 86, pill 40 and countdown 50 the full row needs 86+6+40+10+50 = 192 pixels;
        // at width 200 all three share it, at 150 the pill goes (86+10+50 = 146), and narrower
        // still wraps the countdown.
        if (headingW + 6 + pillW + 10 + countdownW <= width) {
            return new Title(heading, pill, countdown, false);
        }
        if (headingW + 10 + countdownW <= width) {
            return new Title(heading, "", countdown, false);
        }
        return new Title(heading, "", countdown, true);
    }

    /**
     * A known end time gives the live time left; otherwise field 3 is shown as a count of hours.
     */
    private String countdown(String[] term) {
        long end = ClientState.termEndsAt(roll.rows());
        String left = end > 0
                ? Ui.duration(end - ClientState.now())
                : I18n.get("polis.time.span_hours", term[3], 0);
        return I18n.get(words().left(), left);
    }

    private List<String> captionLines(int width, int filled) {
        return Ui.wrap(font(), captionText(filled), width, 2);
    }

    /**
     * No one seated gives the empty caption; a positive floor gives the quorum line in its met or
     * short form.
     */
    private String captionText(int filled) {
        if (filled == 0) {
            return I18n.get(words().nobodySeated());
        }
        int floor = roll.floor();
        if (floor <= 0) {
            return ""; // the reapers have no quorum - see Roll.floor()
        }
        return filled >= floor
                ? Plural.get("polis.ui.council_quorum", floor)
                : Plural.get("polis.ui.council_quorum_short", floor);
    }

    private int captionColour(int filled) {
        // Amber when no seat is filled or fewer than the floor, grey otherwise; with the reapers'
        // floor of 0 only the empty case is amber.
        return filled == 0 || filled < roll.floor() ? 0xFFF6B45C : 0xFF8F8A7F;
    }

    private List<String> hintLines(int width) {
        String[] term = termRow();
        if (term == null || term.length < 5) {
            return List.of();
        }
        // The hint key is filled with the seat count from field 4 and wrapped to the width.
        return Ui.wrap(font(), I18n.get(words().hint(), term[4]), width, 2);
    }

    private int seatsOnRoll() {
        String[] term = termRow();
        // Non-numeric seat counts read as 0 through number().
        return term == null || term.length < 5 ? 0 : number(term[4]);
    }

    // Longest-seated first; seats with no known start go last, then by name.
    private List<ClientState.SeatRow> sitting() {
        // A copy is sorted so the client's own list is left in its order.
        List<ClientState.SeatRow> seats = new ArrayList<>(ClientState.seatRows(roll.rows()));
        // A start of 0 or less maps to Long.MAX_VALUE, so seats with no known start sort after
        // every dated seat and then by name among themselves.
        seats.sort(Comparator
                .comparingLong((ClientState.SeatRow seat) -> seat.since() > 0 ? seat.since() : Long.MAX_VALUE)
                .thenComparing(ClientState.SeatRow::name));
        return seats;
    }

    // who;<uuid>;<name>;<votes>;<seated>;<iVoted>;<me>
    private List<String[]> ballotRows() {
        List<String[]> out = new ArrayList<>();
        for (String raw : roll.rows()) {
            String[] row = raw.split(";");
            // Only rows tagged "who" with at least seven fields are kept, so a shorter row is
            // skipped rather than read past its end.
            if (row.length >= 7 && row[0].equals("who")) {
                out.add(row);
            }
        }
        return out;
    }

    /**
     * The widest vote label among candidates, used so every row's vote number sits in a column of
     * the same width.
     */
    private int measureVotes() {
        int w = 0;
        for (String[] row : candidates) {
            w = Math.max(w, font().width(votes(row)));
        }
        return w;
    }

    private static String votes(String[] row) {
        return Plural.get("polis.ui.roll_votes", row[3]);
    }

    /**
     * The vote slot is as wide as the wider back label, counting room for the backed check mark,
     * and at least as wide as the own-row label that stands in it.
     */
    private int backWidth() {
        int text = Math.max(
                Ui.buttonWidth(font(), I18n.get("polis.ui.back_them")),
                Ui.buttonWidth(font(), I18n.get("polis.ui.backed")) + PolisButton.markRoom());
        return Math.max(text, font().width(I18n.get("polis.ui.roll_own")));
    }

    /**
     * When the list scrolls, cards and vote buttons are pulled in by the bar's width so it does
     * not cover them.
     */
    private int barReserve() {
        return rows.overflows() ? BAR_H : 0;
    }

    private Rect voteRect(Rect card) {
        int width = backWidth();
        // Right-aligned 2 pixels inside the card and clear of any scroll bar, 2 pixels below the
        // card top and 18 high.
        return new Rect(card.right() - 2 - barReserve() - width, card.y() + 2, width, 18);
    }

    /**
     * Sums the same head lines drawHead will lay out, so the layout reserves what drawing needs
     * when room allows.
     */
    private int headHeight(int width) {
        int h = 0;
        for (HeadLine line : headLines(width)) {
            h += line.height();
        }
        return h;
    }

    // The size line first, then whatever the office adds. A line that cannot
    // fit is dropped whole when drawn.
    private List<HeadLine> headLines(int width) {
        List<HeadLine> lines = new ArrayList<>();
        String sized = sizedWords();
        if (!sized.isEmpty()) {
            for (String line : Ui.wrap(font(), sized, width, 2)) {
                lines.add(HeadLine.line(line, 0xFF8F8A7F));
            }
        }
        // Office extras come after the size line and may add headings or plain lines.
        extras.head(lines, width);
        return lines;
    }

    // How many may stand against how many seats; the reapers also name the marked.
    private String sizedWords() {
        // Field 11 is needed for the active count; field 12, when present, gives the marked count
        // shown for the reapers.
        String[] term = termRow();
        if (term == null || term.length <= 11) {
            return ""; // the term row carries no counts
        }
        int apt = number(term[11]);
        int marked = term.length > 12 ? number(term[12]) : 0;
        int seats = number(term[4]);
        // A zero or unreadable active count leaves the head without a size line.
        if (apt <= 0) {
            return "";
        }
        String theirs = Plural.get("polis.ui.roll_active", apt);
        if (roll == Roll.REAPERS) {
            theirs += " · " + Plural.get("polis.ui.roll_marked", marked);
        }
        // Reads as active count, marked count for the reapers, then an arrow to the seat count.
        return theirs + " → " + Plural.get("polis.ui.roll_seats", seats);
    }

    // Voting is allowed unless the term row says otherwise.
    private boolean mayVoteHere() {
        // No term row, or one of eight fields or fewer, leaves voting open; otherwise field 7 must
        // read "true".
        String[] term = termRow();
        return term == null || term.length <= 7 || Boolean.parseBoolean(term[7]);
    }

    private Component unseasoned() {
        String[] term = termRow();
        // Missing fields become "?" so the refusal message still has both arguments.
        String hours = term != null && term.length > 8 ? term[8] : "?";
        String count = term != null && term.length > 9 ? term[9] : "?";
        return Component.translatable("polis.err.not_seasoned_vote", hours, count);
    }

    // the last term row, split into its fields
    private String[] termRow() {
        // Every term row is split and the last one seen replaces the earlier ones.
        String[] found = null;
        for (String raw : roll.rows()) {
            if (raw.startsWith("term;")) {
                found = raw.split(";");
            }
        }
        return found;
    }

    /**
     * Draws from the rectangles of the last build in the same top-down order, while ballot rows,
     * the hovered seat and the hover card use the live pointer position.
     */
    void draw(Gfx graphics, int mx, int my) {
        if (body == null || sheet == null) {
            return;
        }

        drawTitle(graphics);
        drawHead(graphics);
        drawHero(graphics, mx, my);

        drawListHead(graphics, sheet.ballotHead(), words().ballot(), candidates.size());
        if (sheet.hint() != null) {
            var c = new Ui.Column(sheet.hint());
            for (String line : hintLines(sheet.hint().width())) {
                // Hint lines stop at the first that no longer fits the 10-pixel step.
                if (!c.fits(10)) {
                    break;
                }
                Ui.text(graphics, font(), c.row(10).withHeight(9),
                        line, 0xFF8F8A7F);
            }
        }
        Rect listRect = sheet.list();
        if (listRect == null) {
            return;
        }

        // An empty list shows the empty state, whose action rectangle holds the stand button
        // placed at build.
        if (candidates.isEmpty()) {
            EmptyState.draw(graphics, font(), listRect, emptySpec());
        } else {
            drawBallot(graphics, listRect, mx, my);
        }
    }

    private void drawTitle(Gfx graphics) {
        Title title = sheet.title();
        Rect row = sheet.titleRow().withHeight(12);

        // The heading never draws past the row, and the pill and countdown start after it.
        int headingWidth = Math.min(row.width(), font().width(title.heading()) + 6);
        Ui.heading(graphics, font(), row.withWidth(headingWidth), title.heading());
        int pillX = row.x() + headingWidth;
        if (!title.pill().isEmpty()) {
            pillX += 6;
            // The pill draws within what remains of the row and returns its width, which moves the
            // countdown's start.
            pillX += Skin.pill(graphics, font(), pillX, row.y() + 1, title.pill(),
                    0xFFA6A196, Math.max(0, row.right() - pillX));
        }

        String[] term = termRow();
        if (term == null || term.length < 5 || title.countdown().isEmpty()) {
            return;
        }
        // Recomputed here so the time left stays current between builds.
        String countdown = countdown(term);
        if (title.wrapped()) {
            Ui.text(graphics, font(), new Rect(row.x(), row.bottom() + 1, row.width(), 9),
                    countdown, 0xFFA6A196);
            return;
        }
        // Unwrapped, the countdown is right-aligned in the space after the heading and pill plus
        // 10 pixels.
        Ui.numberRight(graphics, font(),
                new Rect(pillX + 10, row.y() + 1,
                        Math.max(0, row.right() - pillX - 10), 9),
                countdown, 0xFFA6A196);
    }

    private void drawHead(Gfx graphics) {
        var c = new Ui.Column(sheet.head());
        for (HeadLine line : headLines(sheet.head().width())) {
            // The first line that no longer fits is passed to Inspect.dropped and the rest are
            // skipped.
            if (!c.fits(line.height())) {
                Inspect.dropped(line.text());
                break;
            }
            Rect row = c.row(line.height());
            if (line.heading()) {
                Ui.heading(graphics, font(), row, line.text());
            } else {
                Ui.text(graphics, font(), row.withHeight(9), line.text(), line.colour());
            }
        }
    }

    /**
     * Draws the seats, then the caption, then a tooltip or hover card for the seat under the
     * pointer.
     */
    private void drawHero(Gfx graphics, int mx, int my) {
        if (sheet.hero() == null) {
            return; // too little room even for the smallest hemicycle: the ballot keeps it
        }
        hemicycle.draw(graphics, font(), mx, my);

        // Clamped so the caption never counts more filled seats than the hemicycle shows.
        int filled = Math.min(seated.size(), seatCount);
        if (sheet.caption() != null) {
            int y = sheet.caption().y() + 3;
            for (String line : captionLines(sheet.caption().width(), filled)) {
                graphics.centeredText(font(), line, sheet.caption().centerX(), y,
                        captionColour(filled));
                y += 10;
            }
        }

        // the hovered seat is asked from the hemicycle
        int hitSeat = hemicycle.seatAt(mx, my);
        if (hitSeat < 0) {
            return;
        }
        ClientState.SeatRow seat = hemicycle.occupant(hitSeat);
        // A hit on a seat with no occupant gets the vacant tooltip instead of a card.
        if (seat == null) {
            graphics.setTooltipForNextFrame(Component.translatable("polis.ui.roll_vacant"),
                    Component.translatable("polis.ui.roll_vacant_tip"), mx, my);
            return;
        }
        // A votes value of -1 leaves the votes row off the card for seats.
        card(seat.player(), seat.name(), seat.me(), seat, -1).offer(graphics, mx, my);
    }

    /**
     * Draws each card clipped to the list, moving hover and bar animations for every row, then the
     * scroll bar and the hover card of the row under the pointer.
     */
    private void drawBallot(Gfx graphics, Rect list, int mx, int my) {
        rows.bind(list, candidates);

        // The leading vote count scales every bar; with no votes at all each bar aims at 0.
        int leader = 0;
        for (String[] row : candidates) {
            leader = Math.max(leader, number(row[3]));
        }

        String[] hovered = null;
        // Clipping keeps rows scrolled part-way out from drawing past the list edges.
        graphics.enableScissor(list.x(), list.y(), list.right(), list.bottom());
        for (int i = 0; i < candidates.size(); i++) {
            Rect row = rows.rowAt(i);
            String[] candidate = candidates.get(i);
            int votes = number(candidate[3]);

            // the bar measures votes against the leading candidate
            float share = leader > 0 ? (float) votes / leader : 0;
            boolean shown = rows.showing(row);
            // Hot only when the pointer is inside both the visible list and the row, so a row
            // partly scrolled out is not hovered from outside the list.
            boolean hot = shown && list.contains(mx, my) && row.contains(mx, my);
            float hover = rowHovers.get(i).toward(hot ? 1f : 0f, 55f);
            // A candidate with 3 votes against a leader's 6 moves its bar toward 0.5.
            float bar = rowBars.get(i).toward(share, 160f);

            if (shown) {
                // The pointer over the vote button does not raise the hover card for that row.
                if (hot && !voteRect(row).contains(mx, my)) {
                    hovered = candidate;
                }
                drawCandidate(graphics, row, candidate, i, votes > 0, hover, bar);
                // the seat line sits under the last seat that counts
                if (i == seatCount - 1 && candidates.size() > seatCount) {
                    // With 5 seats and 7 candidates the dashed line goes under the fifth row,
                    // index 4; it ends clear of the scroll bar.
                    drawCutLine(graphics, row.x(), row.bottom() + 1, row.right() - barReserve());
                }
            }
        }
        graphics.disableScissor();
        rows.drawBar(graphics, mx, my);

        UUID id = hovered == null ? null : idOf(hovered);
        if (id == null) {
            return;
        }
        ClientState.SeatRow seat = null;
        // The last matching seat is used; a candidate not seated gets a card without the seat
        // rows.
        for (ClientState.SeatRow s : seated) {
            if (s.player().equals(id)) {
                seat = s;
            }
        }
        card(id, hovered[2], Boolean.parseBoolean(hovered[6]), seat, number(hovered[3]))
                .offer(graphics, mx, my);
    }

    private void drawCandidate(Gfx graphics, Rect row, String[] candidate, int index, boolean voted,
            float hover, float bar) {
        boolean backed = Boolean.parseBoolean(candidate[5]);
        boolean standing = Boolean.parseBoolean(candidate[6]);
        boolean seated = Boolean.parseBoolean(candidate[4]);

        // The card stops short of the scroll bar, when there is one, so the bar stays visible
        // beside it.
        int trackRight = row.right() - barReserve();
        Rect card = row.withWidth(trackRight - row.x());
        Skin.card(graphics, card, hover, backed, 0xFFF6B45C);

        UUID id = idOf(candidate);
        int faceX = card.x() + 2;
        int faceY = card.y() + 2;
        // Field 1 may not parse as a UUID, in which case an empty face is drawn.
        if (id != null) {
            Avatar.draw(graphics, id, candidate[2], faceX, faceY, ROW_FACE, Faces.online(id));
        } else {
            Avatar.empty(graphics, faceX, faceY, ROW_FACE);
        }

        int top = card.y() + 7;
        Rect slot = voteRect(row);
        if (standing) {
            Ui.numberRight(graphics, font(),
                    new Rect(slot.x(), top, slot.width(), 9),
                    I18n.get("polis.ui.roll_own"), 0xFF8F8A7F);
        }
        // The vote column sits 6 pixels left of the vote slot and has the width measured across
        // all candidates.
        Rect nums = new Rect(slot.x() - 6 - votesWidth, top, votesWidth, 9);
        Ui.numberRight(graphics, font(), nums, votes(candidate),
                voted ? 0xFFA6A196 : 0xFF8F8A7F);

        int nameX = faceX + Avatar.outer(ROW_FACE) + 6;
        int nameRight = nums.x() - 6;
        // Room between face and votes splits as the bar's limit: with 200 available the bar gets
        // min(136, 80, 66) = 66; with 80 available it gets 16, below BAR_MIN.
        int avail = nameRight - nameX;
        // a name keeps the room it measured: the bar yields first, then yields
        // entirely, before a single glyph does
        int barW = Math.min(Math.max(0, avail - NAME_MIN), Math.min(BAR_MAX, avail / 3));
        int nameEnd = nameRight;
        // A bar under 20 pixels is dropped entirely and the name keeps the whole width.
        if (barW >= BAR_MIN) {
            Rect track = new Rect(nums.x() - 6 - barW, card.y() + 8, barW, BAR_H);
            // Amber only for candidates inside the seat count who have votes.
            Skin.meter(graphics, track, bar, index < seatCount && voted ? 0xFFF6B45C : 0xFF8F8A7F);
            nameEnd = track.x() - 6;
        }
        String name = standing ? I18n.get("polis.ui.seat_you", candidate[2]) : candidate[2];
        int nameW = Math.max(0, nameEnd - nameX);
        // The seated badge is shown only when the name keeps enough room beside it.
        String badge = I18n.get(words().badge());
        int badgeW = Ui.badgeWidth(font(), badge);
        // The badge needs its own width, a 3-pixel gap and half of NAME_MIN left for the name.
        boolean seatBadge = seated && nameW >= badgeW + 3 + NAME_MIN / 2;
        int textW = seatBadge ? nameW - badgeW - 3 : nameW;
        Ui.fitted(graphics, font(), name, nameX, top, textW,
                standing ? 0xFFF6B45C : 0xFFF2EFE6);
        if (seatBadge) {
            // The badge follows the name as drawn, clamped to its fitted width, so a short name
            // does not leave a gap.
            int nameDrawn = Math.min(font().width(name), textW);
            Skin.pill(graphics, font(), nameX + nameDrawn + 3, top, badge, roll.office);
        }
    }

    /**
     * Dashes 2 pixels long every 4 pixels, the last one cut short at the right edge.
     */
    private static void drawCutLine(Gfx graphics, int x, int y, int right) {
        for (int dx = x; dx < right; dx += 4) {
            graphics.fill(dx, y, Math.min(right, dx + 2), y + 1, 0xFFE0842A);
        }
    }

    /**
     * Builds a player card: seat rows appear only with a seat, the votes row only for votes of 0
     * or more, and a contract row only when the profile shows signed contracts.
     */
    private HoverCard card(UUID id, String name, boolean me, ClientState.SeatRow seat, int votes) {
        HoverCard card = HoverCard.of(me ? I18n.get("polis.ui.seat_you", name) : name)
                .face(id, name);
        // The office badge marks players holding a seat in this office.
        if (seat != null) {
            card.badge(I18n.get(words().badge()), roll.office);
        }
        // Seats pass -1 here, so hemicycle cards carry no vote count.
        if (votes >= 0) {
            card.row(I18n.get("polis.ui.roll_card_votes"), String.valueOf(votes), 0xFFF2EFE6);
        }
        if (seat != null) {
            // time in the seat, or unknown when the client has no start for it
            card.row(I18n.get(words().since()),
                    seat.since() > 0 ? Ui.duration(ClientState.now() - seat.since())
                            : I18n.get("polis.ui.roll_card_unknown"),
                    seat.since() > 0 ? 0xFFF2EFE6 : 0xFF8F8A7F);
            card.row(I18n.get("polis.ui.roll_card_terms"), String.valueOf(seat.terms()), 0xFFF2EFE6);
            // The two offices keep different records: the reapers count catches
            // and repeats, the bench counts votes cast and missed.
            if (roll == Roll.REAPERS) {
                card.row(I18n.get("polis.ui.roll_card_caught"), String.valueOf(seat.caught()), 0xFFF2EFE6);
                card.row(I18n.get("polis.ui.roll_card_repeats"), String.valueOf(seat.repeats()),
                        seat.repeats() > 1 ? 0xFFD4644F : 0xFFF2EFE6);
            } else {
                card.row(I18n.get("polis.ui.roll_card_cast"), String.valueOf(seat.cast()), 0xFFF2EFE6);
                card.row(I18n.get("polis.ui.roll_card_missed"), String.valueOf(seat.missed()),
                        seat.missed() > 0 ? 0xFFD4644F : 0xFFF2EFE6);
            }
        }
        // the contract record, when the player has signed any
        TrustProfile profile = ClientState.profileOf(id);
        // The record is built even when no profile is found, and only its signed count decides
        // whether a row is added.
        TrustRecord record = TrustRecord.of(profile);
        // Decided records show kept against closed; others use the record's own wording and tone.
        if (record.signed() > 0) {
            card.row(I18n.get("polis.ui.roll_card_contracts"),
                    record.decided()
                            ? I18n.get("polis.ui.roll_card_kept", record.kept(), record.closed())
                            : record.words(),
                    record.tone());
        }
        return card.text(I18n.get("polis.ui.roll_card_open"));
    }

    /**
     * Draws a heading with the count as a pill after it, skipping the pill when the heading leaves
     * no room.
     */
    private void drawListHead(Gfx graphics, Rect row, String key, int count) {
        String heading = I18n.get(key);
        int w = Math.min(row.width(), font().width(heading) + 6);
        Ui.heading(graphics, font(), row.withWidth(w), heading);
        int px = row.x() + w + 6;
        if (px < row.right()) {
            Skin.pill(graphics, font(), px, row.y() + 1, String.valueOf(count),
                    0xFFA6A196, row.right() - px);
        }
    }

    /**
     * Bad ids read as null, which the callers treat as no player.
     */
    private static UUID idOf(String[] row) {
        try {
            return UUID.fromString(row[1]);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Unreadable numbers count as 0, so a malformed field shows as zero rather than failing the
     * view.
     */
    static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Seats are tried first, then ballot rows; the vote button area is left to its own widget.
     */
    boolean click(int mx, int my) {
        if (sheet == null) {
            return false;
        }
        // a seat leads to the seated player
        ClientState.SeatRow seat = hemicycle.occupant(hemicycle.seatAt(mx, my));
        // Returns whatever following the player's link reports, so a failed follow also reports
        // the click unhandled.
        if (seat != null) {
            return screen.follow(Link.player(seat.player()));
        }
        // A null list, an empty ballot or a point outside the list is not a row click.
        Rect list = sheet.list();
        if (list == null || candidates.isEmpty() || !list.contains(mx, my)) {
            return false;
        }
        // A negative index from the scroll list means no row is under the pointer.
        int index = rows.indexAt(mx, my);
        Rect row = index < 0 ? null : rows.rowAt(index);
        // Points in the gap between cards or on the vote button are refused here.
        if (row == null || !row.contains(mx, my) || voteRect(row).contains(mx, my)) {
            return false;
        }
        UUID id = idOf(candidates.get(index));
        return id != null && screen.follow(Link.player(id));
    }

    /**
     * Scrolls only over the list's scroll area and only when it holds candidates.
     */
    boolean scroll(double mx, double my, double amount) {
        Rect list = sheet == null ? null : sheet.list();
        if (list == null || candidates.isEmpty() || !rows.area().contains(mx, my)) {
            return false;
        }
        // A scroll that moved the list rebuilds the screen so vote buttons are re-created for the
        // newly visible rows.
        if (rows.scrollBy(amount)) {
            screen.rebuild();
            return true;
        }
        return false;
    }
}
