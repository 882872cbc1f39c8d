package net.lordedex.client.screen;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;
import net.lordedex.post.Link;

/**
 * The inbox: calls asked of the player on top, watched calls below, then posts grouped by
 * day. Calls with an action can be acted on in place, and every row can be followed. A
 * second face lists the player's notices.
 */
final class InboxPane extends Pane {
    private static final int ROW_H = 22;
    private static final int HEAD_H = 19;
    private static final int ICON = 16;
    private static final int FLAG_X = 3;
    private static final int FLAG_W = 2;
    private static final int ICON_X = FLAG_X + FLAG_W + 3;
    /**
     * ICON_X is 8, TEXT_X is 30 and UNDER_X is 44.
     */
    private static final int TEXT_X = ICON_X + ICON + 6;
    private static final int UNDER_X = TEXT_X + 14;
    private static final int WORDS_Y = 7;
    private static final int LINE_STEP = 10;
    private static final int MOST_LINES = 3;
    /** Sprite for the all-clear state. */
    private static final String CLEAR_SPRITE = "bell";
    private static final EmptyState.Spec START = EmptyState.Spec
        .of("book", "polis.ui.start_title", "polis.ui.start_hint")
        .actions("polis.ui.claim_homestead", "polis.ui.start_mint", "polis.ui.start_guide");
    private static final int BELL = 32;
    private static final int CLEAR_LINES = 2;
    /** The link of the call whose details are unfolded, or null. */
    private String opened;

    private enum Kind { HEADING, CLEAR, CALL, UNDER, POST }

    private record Line(Kind kind, String headKey, int count, int countColour, Call call,
                        ClientState.Post post, String under, String goes) {
        static Line heading(final String key, final int count, final int colour) {
            return new Line(Kind.HEADING, key, count, colour, null, null, null, null);
        }

        static Line clear() {
            return new Line(Kind.CLEAR, null, 0, 0, null, null, null, null);
        }

        static Line of(final Call call) {
            return new Line(Kind.CALL, null, 0, 0, call, null, null, null);
        }

        static Line of(final ClientState.Post post) {
            return new Line(Kind.POST, null, 0, 0, null, post, null, null);
        }

        static Line under(final String text, final String goes) {
            return new Line(Kind.UNDER, null, 0, 0, null, null, text, goes);
        }

        /**
         * Headings and the all-clear band are never hovered or followed.
         */
        boolean row() {
            return this.kind == Kind.CALL || this.kind == Kind.UNDER || this.kind == Kind.POST;
        }

        /** The words of the row: a call's, a post's, a detail's. */
        String text() {
            return switch (this.kind) {
                case CALL -> this.call.text();
                case POST -> this.post.text();
                case UNDER -> this.under;
                default -> "";
            };
        }

        /** Where the row goes: a call's link, a post's link, a detail's link. */
        String destination() {
            return switch (this.kind) {
                case CALL -> this.call.link();
                case POST -> this.post.link();
                case UNDER -> this.goes;
                default -> "";
            };
        }
    }

    /** Scrolling rows of the For You face. */
    private final ScrollList<Line> rows = new ScrollList<>(ROW_H);
    private Rect listArea;
    private List<Line> shown = List.of();
    private boolean asked;
    /** The inbox revision when the inbox was last asked for. */
    private long askedRevision = -1;
    /** The For You / Notices switch; false is For You, and survives entering another place. */
    private static boolean actions;

    /** In-row action buttons, one per call that has one, created lazily. */
    private final Map<String, PolisButton> acts = new HashMap<>();
    /** The buttons drawn this frame, so clicks land on what was seen. */
    private final List<PolisButton> placedActs = new ArrayList<>();

    private static final int ACTION_H = 17;
    private static final int ACTION_WORDS_Y = 5;
    private final ScrollList<ClientState.Announcement> actionRows = new ScrollList<>(ACTION_H);

    /** The seen mark as it stood when this visit marked the inbox seen; posts newer than it
     *  show as fresh. -1 until then. */
    private long shownSince = -1;

    @Override
    long dataRevision() {
        /* Redraw on player state or inbox changes. */
        return ClientState.revision() + ClientState.inboxRevision();
    }

    @Override
    void build(final Rect area) {
        this.content = area;
        final Ui.Column column = new Ui.Column(area);
        final SegmentedTabs faces = faces(area.width());
        final Rect strip = column.row(faces.height(), 6);
        // The face is static, so it is restored across visits. Switching faces resets both scroll
        // positions before the rebuild.
        this.screen.addTabs(faces, strip, actions ? 1 : 0,
            index -> {
                actions = index == 1;
                this.rows.reset();
                this.actionRows.reset();
                this.screen.rebuild();
            });
        this.listArea = column.rest();
        // The Notices face never asks for the inbox; the request waits until For You is built.
        if (actions) {
            return;
        }
        /* The inbox is asked for once per visit. */
        if (!this.asked) {
            this.asked = true;
            // The revision is taken before the request is sent, so the reply's change to it is
            // what build detects below.
            this.askedRevision = ClientState.inboxRevision();
            this.screen.sendSimple("inbox", "");
        }
        /* Once the inbox has changed since asking, record the seen mark and tell the server
         * the inbox was seen. */
        if (ClientState.inboxRevision() != this.askedRevision && this.shownSince < 0) {
            this.shownSince = ClientState.inboxSeenAt();
            this.screen.sendSimple("inbox_seen", "");
        }
        if (starting()) {
            buildStart();
        }
    }

    /** A new character: the inbox arrived empty, and there is no homestead, no plots and no
     *  money. */
    private boolean starting() {
        // The inbox must have arrived, or an empty list would mean it is still being asked for.
        if (!ClientState.inboxArrived() || !lines().isEmpty()) {
            return false;
        }
        final UUID me = ClientState.selfId();
        return ClientState.homestead() == null
            && ClientState.plotsOf(me) == 0
            && ClientState.balance() <= 0
            && ClientState.account() <= 0;
    }

    /** One button per start action down the well, the first styled as primary. */
    private void buildStart() {
        // A null stack means the empty state has no room for actions, so no buttons are made.
        final Rect stack = EmptyState.measure(font(), this.listArea, START).action();
        if (stack == null) {
            return;
        }
        final List<String> keys = START.actionKeys();
        // These steps must stay in the same order as START's action keys, and there must be at
        // least as many steps as keys. Math.floor rather than a cast gives the containing block
        // for negative coordinates: -0.5 floors to -1, while a cast would give 0.
        final List<Runnable> steps = List.of(
            () -> this.screen.follow(Link.plot(
                (int) Math.floor(ClientState.blockX()), (int) Math.floor(ClientState.blockZ()))),
            this.screen::openMint,
            () -> this.screen.openGuide(GuideTopic.START));
        for (int index = 0; index < keys.size(); index++) {
            final Rect button = new Rect(stack.x(), stack.y() + index * EmptyState.buttonStep(),
                stack.width(), 18);
            this.screen.addWidget(new PolisButton(button, Component.translatable(keys.get(index)),
                index == 0 ? PolisButton.Style.PRIMARY : PolisButton.Style.SECONDARY, steps.get(index)));
        }
    }

    /** The two face names for this tab. */
    private SegmentedTabs faces(final int width) {
        return this.screen.tabsFor(width, "polis.ui.inbox_for_you", "polis.ui.notices");
    }

    @Override
    void leave() {
        // actions is left alone here so the chosen face carries to the next visit.
        this.asked = false;
        this.shownSince = -1;
        this.opened = null;
        this.rows.reset();
        this.actionRows.reset();
        this.acts.clear();
        this.placedActs.clear();
    }

    /** The For You list as drawn: calls asked of the player, watched calls, then posts by day. */
    private List<Line> lines() {
        final List<Call> needed = new ArrayList<>();
        final List<Call> watched = new ArrayList<>();
        for (final Call call : Call.all()) {
            (call.asked() ? needed : watched).add(call);
        }
        final List<ClientState.Post> posts = ClientState.posts();
        final List<Line> all = new ArrayList<>();
        /* An all-clear line when nothing is asked but there is something else to show. */
        if (needed.isEmpty() && (!watched.isEmpty() || !posts.isEmpty())) {
            all.add(Line.clear());
        }
        addCalls(all, "polis.ui.inbox_needs_you", needed, -609188);
        addCalls(all, "polis.ui.inbox_watch", watched, -7370113);
        /* Posts are grouped by day in local time. */
        final ZoneId zone = ZoneId.systemDefault();
        final LocalDate today = dayOf(ClientState.now(), zone);
        final List<ClientState.Post> todays = new ArrayList<>();
        final List<ClientState.Post> yesterdays = new ArrayList<>();
        final List<ClientState.Post> earlier = new ArrayList<>();
        for (final ClientState.Post post : posts) {
            final LocalDate day = dayOf(post.at(), zone);
            // A post dated after today also lands under Today. If today is the 10th, a post from
            // the 9th is Yesterday and one from the 8th is Earlier.
            if (!day.isBefore(today)) {
                todays.add(post);
            } else if (day.equals(today.minusDays(1))) {
                yesterdays.add(post);
            } else {
                earlier.add(post);
            }
        }
        addPosts(all, "polis.ui.inbox_today", todays);
        addPosts(all, "polis.ui.inbox_yesterday", yesterdays);
        addPosts(all, "polis.ui.inbox_earlier", earlier);
        /* The count of posts the server dropped, below everything else. */
        if (!posts.isEmpty() && ClientState.inboxDropped() > 0) {
            all.add(Line.heading("polis.ui.inbox_dropped", ClientState.inboxDropped(), -7370113));
        }
        return all;
    }

    private static LocalDate dayOf(final long millis, final ZoneId zone) {
        return Instant.ofEpochMilli(millis).atZone(zone).toLocalDate();
    }

    private void addCalls(final List<Line> all, final String headKey, final List<Call> calls,
                          final int colour) {
        if (calls.isEmpty()) {
            return;
        }
        all.add(Line.heading(headKey, calls.size(), colour));
        for (final Call call : calls) {
            all.add(Line.of(call));
            if (call.expands() && isOpen(call)) {
                // detail and detailLinks are read by the same index, so detailLinks must have at
                // least as many entries as detail.
                for (int i = 0; i < call.detail().size(); i++) {
                    all.add(Line.under(call.detail().get(i), call.detailLinks().get(i)));
                }
            }
        }
    }

    private static void addPosts(final List<Line> all, final String headKey,
                                 final List<ClientState.Post> posts) {
        if (posts.isEmpty()) {
            return;
        }
        all.add(Line.heading(headKey, posts.size(), -7370113));
        for (final ClientState.Post post : posts) {
            all.add(Line.of(post));
        }
    }

    @Override
    void draw(final Gfx graphics, final int mouseX, final int mouseY) {
        this.placedActs.clear();
        final Font font = font();
        if (actions) {
            drawActions(graphics, font, mouseX, mouseY);
            return;
        }
        this.shown = lines();
        final long now = ClientState.now();
        final Rect inner = this.listArea.inset(1);
        // Row heights depend on the width and on now, since the elapsed-time text takes room from
        // the words.
        this.rows.bind(inner, this.shown, line -> heightOf(inner.width(), line, now));
        Skin.well(graphics, this.listArea);

        if (this.shown.isEmpty()) {
            /* A brand-new character gets the start page instead of the plain empty state. */
            this.screen.drawEmpty(graphics, this.listArea, starting() ? START
                : ClientState.inboxArrived()
                ? EmptyState.Spec.of(CLEAR_SPRITE, "polis.ui.inbox_clear", "polis.ui.inbox_clear_hint")
                : EmptyState.Spec.of(null, "polis.ui.inbox_asking", null));
            // With nothing listed, no action button can stay alive.
            this.acts.clear();
            return;
        }

        final String primary = primaryAct();
        final Set<String> used = new HashSet<>();
        graphics.enableScissor(this.listArea.x() + 1, this.listArea.y() + 1,
            this.listArea.right() - 1, this.listArea.bottom() - 1);
        for (int index = 0; index < this.shown.size(); index++) {
            final Rect row = this.rows.rowAt(index);
            final Line line = this.shown.get(index);
            // Every call that has an action marks its button as used before the visibility check,
            // so a button scrolled out of view survives the retainAll below. Only buttons whose
            // call left the list, or whose key changed, are dropped.
            if (line.kind() == Kind.CALL && hasAct(line.call())) {
                used.add(actKey(line.call(), primary));
            }
            if (!this.rows.showing(row)) {
                continue;
            }
            // The list-area test matters because a row partly scrolled out still has a rect beyond
            // the scissor.
            final boolean hovered = line.row() && row.contains(mouseX, mouseY) && this.listArea.contains(mouseX, mouseY);
            switch (line.kind()) {
                case HEADING -> drawHeading(graphics, font, row, line);
                case CLEAR -> drawClear(graphics, font, row);
                case UNDER -> drawUnder(graphics, font, row, line, hovered);
                default -> drawRow(graphics, font, row, line, now, hovered, primary, mouseX, mouseY);
            }
        }
        graphics.disableScissor();
        this.rows.drawBar(graphics, mouseX, mouseY);
        this.acts.keySet().retainAll(used);
    }

    /** Heading text with its count right-aligned. */
    private void drawHeading(final Gfx graphics, final Font font, final Rect row, final Line line) {
        final Rect words = row.bottom(LINE_STEP).withHeight(9).inset(3, 0);
        final String count = String.valueOf(line.count());
        Ui.heading(graphics, font, words.withWidth(Math.max(0, words.width() - font.width(count) - 6)),
            I18n.get(line.headKey()));
        Ui.numberRight(graphics, font, words.withWidth(Math.max(0, words.width() - 3)),
            count, line.countColour());
    }

    /** Text width beside the bell, shared by the measure and the draw. */
    private static int clearWords(final int width) {
        // Takes off a left pad of 6, the 32-wide bell, a gap of 10 and a right pad of 6. A width
        // of 200 leaves 146.
        return Math.max(0, width - 6 - BELL - 10 - 6);
    }

    /** The all-clear band's height: the bell or the title with up to two hint lines,
     *  whichever is taller, plus padding. */
    private int clearHeight(final int width) {
        // The hint is counted as one or two lines. Either way the bell sets the height: max(32,
        // 22) + 12 and max(32, 32) + 12 are both 44.
        final int lines = Math.min(CLEAR_LINES, Math.max(1,
            Ui.lineCount(font(), I18n.get("polis.ui.inbox_clear_short"), clearWords(width))));
        return Math.max(BELL, 12 + lines * LINE_STEP) + 12;
    }

    /** The all-clear band: a double-size bell on the left, the title and wrapped hint beside it. */
    private void drawClear(final Gfx graphics, final Font font, final Rect row) {
        final int top = row.y() + 6;
        final int bellX = row.x() + 6;
        // Drawn at twice scale. clearWords and clearHeight reserve BELL pixels of width for it.
        graphics.scaled(bellX, top, 2, () -> graphics.icon(CLEAR_SPRITE, 0, 0, 0.7F));
        final int words = clearWords(row.width());
        final int textX = bellX + BELL + 10;
        final List<String> hint = Ui.wrap(font, I18n.get("polis.ui.inbox_clear_short"),
            words, CLEAR_LINES);
        /* The text block is centred against the bell when it is shorter. */
        final int block = 12 + hint.size() * LINE_STEP;
        // One hint line gives a block of 22, so the text sits (32 - 22) / 2 = 5 lower. Two lines
        // fill the bell's height and sit at the top.
        final int textY = top + Math.max(0, (BELL - block) / 2);
        Ui.fitted(graphics, font, I18n.get("polis.ui.inbox_clear"),
            textX, textY, words, -856090);
        int lineY = textY + LINE_STEP - 1 + 3;
        for (final String line : hint) {
            graphics.text(font, line, textX, lineY, -7370113);
            lineY += LINE_STEP;
        }
    }

    private void drawRow(final Gfx graphics, final Font font, final Rect row, final Line line, final long now,
                         final boolean hovered, final String primary, final int mouseX, final int mouseY) {
        /* A call wears its own colour; a post newer than the seen mark is highlighted. */
        final boolean call = line.kind() == Kind.CALL;
        // Until the mark is recorded, shownSince is -1, so every post with a non-negative time
        // shows fresh.
        final boolean fresh = !call && line.post().at() > this.shownSince;
        final int flag = call ? line.call().colour() : fresh ? -609188 : -10593196;
        if (hovered) {
            Ui.surface(graphics, row.inset(1, 1), 687865855);
        }
        graphics.fill(row.x() + FLAG_X, row.y() + WORDS_Y - 4, row.x() + FLAG_X + FLAG_W,
            row.bottom() - 4, flag);
        graphics.icon(iconOf(line.destination()), row.x() + ICON_X, row.y() + WORDS_Y - 4);
        final Parts parts = partsOf(row, line, now);
        if (parts.when() != null) {
            graphics.text(font, parts.whenText(), parts.when().x(), parts.when().y(), -7370113);
        }
        if (call && line.call().expands()) {
            Glyphs.draw(graphics, isOpen(line.call()) ? Glyphs.Mark.CHEVRON_DOWN : Glyphs.Mark.CHEVRON_RIGHT,
                row.x() + TEXT_X + 5, row.y() + WORDS_Y + 4,
                hovered ? -856090 : -7370113);
        }
        drawWords(graphics, font, parts.words(), line.text(), call || fresh ? -856090 : -5856874);

        final Rect act = parts.act();
        if (act != null) {
            // The button is reused across frames, so its position, width and label are set each
            // time. The row may have scrolled, and the label can change while the key stays the
            // same.
            final PolisButton button = actFor(line.call(), primary);
            button.setX(act.x());
            button.setY(act.y());
            button.setWidth(act.width());
            button.setMessage(Component.literal(line.call().actionLabel()));
            button.render(graphics.raw(), mouseX, mouseY, 0);
            // Only buttons drawn this frame are clickable, so a button for a row out of view
            // cannot take a click.
            this.placedActs.add(button);
        }
        /* Faint divider under each row. */
        graphics.fill(row.x() + 4, row.bottom() - 1, row.right() - 4, row.bottom(), Ui.withAlpha(-12961483, 0x66));
    }

    private void drawUnder(final Gfx graphics, final Font font, final Rect row, final Line line, final boolean hovered) {
        if (hovered) {
            Ui.surface(graphics, row.inset(4, 1), 687865855);
        }
        graphics.fill(row.x() + UNDER_X - 6, row.y() + 3,
            row.x() + UNDER_X - 5, row.bottom() - 3, Ui.withAlpha(-10593196, 0x88));
        // Details show no time, so the now passed here is never read.
        drawWords(graphics, font, partsOf(row, line, 0).words(), line.text(), hovered ? -856090 : -5856874);
    }

    /** Which sprite goes with which kind of destination. */
    static String iconOf(final String link) {
        return switch (Link.kindOf(link)) {
            case "case" -> "gavel";
            case "claim" -> "gavel";
            case "contract" -> "scroll";
            case "toll" -> "road";
            case "bench" -> "ballot";
            case "market", "lots" -> "scales";
            case "plot" -> "plot";
            case "parcel" -> "tax";
            case "bank" -> "coin";
            case "store" -> "crate";
            case "group" -> "banner";
            case "blood" -> "wanted";
            case "log" -> "plot";
            case "player" -> "people";
            default -> "bell";
        };
    }

    /** One row's layout, which the draw and the height measure must agree on. */
    private record Parts(Rect act, Rect when, String whenText, Rect words) { }

    /**
     * Lays the row out from the right: the action button, then the elapsed time, then the words.
     * Example with a 300-wide row at x 0 and a 60-wide button: the button starts at 234 and right
     * becomes 228. A 30-wide time then starts at 198 and right becomes 192. The words run from 30
     * to 192, or from 44 when a chevron is shown.
     */
    private Parts partsOf(final Rect row, final Line line, final long now) {
        if (line.kind() == Kind.UNDER) {
            return new Parts(null, null, "", new Rect(row.x() + UNDER_X, row.y() + WORDS_Y,
                Math.max(0, row.width() - UNDER_X - 6), 9));
        }
        final Rect act = actRect(row, line);
        int right = act == null ? row.right() - 6 : act.x() - 6;
        final String whenText = line.kind() == Kind.POST ? Ui.ago(now, line.post().at()) : "";
        Rect when = null;
        if (!whenText.isEmpty()) {
            final int width = font().width(whenText);
            when = new Rect(right - width, row.y() + WORDS_Y, width, 9);
            right -= width + 6;
        }
        /* A foldable call leaves room for its chevron before the words. */
        final boolean folds = line.kind() == Kind.CALL && line.call().expands();
        final int textX = row.x() + TEXT_X + (folds ? 14 : 0);
        return new Parts(act, when, whenText, new Rect(textX, row.y() + WORDS_Y,
            Math.max(0, right - textX), 9));
    }

    /**
     * Only widths matter here, so a row at the origin is enough. Two wrapped lines give 22 + 10 =
     * 32, and text is capped at three lines, which gives 42.
     */
    private int heightOf(final int width, final Line line, final long now) {
        return switch (line.kind()) {
            case HEADING -> HEAD_H;
            case CLEAR -> clearHeight(width);
            case UNDER -> ROW_H;
            default -> {
                final Rect words = partsOf(new Rect(0, 0, width, ROW_H), line, now).words();
                final int lines = Math.max(1, Math.min(MOST_LINES,
                    Ui.lineCount(font(), line.text(), words.width())));
                yield ROW_H + (lines - 1) * LINE_STEP;
            }
        };
    }

    /** Words wrap to three lines; longer text offers the whole line. */
    private void drawWords(final Gfx graphics, final Font font, final Rect words, final String text, final int colour) {
        final List<String> lines = Ui.wrap(font, text, words.width(), MOST_LINES);
        for (int index = 0; index < lines.size(); index++) {
            graphics.text(font, lines.get(index), words.x(), words.y() + index * LINE_STEP, colour);
        }
        // Only text beyond three lines gets the whole-text offer.
        if (Ui.lineCount(font, text, words.width()) > MOST_LINES) {
            Ui.offerWhole(graphics, font, words.withHeight(lines.size() * LINE_STEP), text, words.width());
        }
    }

    private boolean isOpen(final Call call) {
        return call.link().equals(this.opened);
    }

    /** A call wears an in-row action only when that action is more than a plain "Go"; a
     *  "Go" is an ordinary follow of the row. */
    private static boolean hasAct(final Call call) {
        return !call.actionKey().isEmpty() && !call.actionKey().equals("polis.ui.go");
    }

    /** The first call on screen with an action: its button gets the primary style. */
    private String primaryAct() {
        // Calls asked of the player come before watched calls, so an asked call with an action
        // wins.
        for (final Line line : this.shown) {
            if (line.kind() == Kind.CALL && hasAct(line.call())) {
                return line.call().link();
            }
        }
        return null;
    }

    private static String actKey(final Call call, final String primary) {
        // The key includes whether the call is the primary one. A button's style is fixed when it
        // is created, so when the primary moves, a new key makes a new button in the right style,
        // and the retainAll at the end of draw drops the old one.
        return call.link() + "|" + call.actionKey() + "|" + call.link().equals(primary);
    }

    private PolisButton actFor(final Call call, final String primary) {
        final String link = call.link();
        // The button's runnable captures only the link, not the call, so a click always acts on
        // whatever call holds that link when it fires.
        final boolean heavy = link.equals(primary);
        return this.acts.computeIfAbsent(actKey(call, primary), key -> new PolisButton(
            new Rect(0, 0, 40, 18), Component.literal(call.actionLabel()),
            heavy ? PolisButton.Style.PRIMARY : PolisButton.Style.SECONDARY, () -> actOn(link)));
    }

    /** Re-find the call by link so the button acts on the current call. */
    private void actOn(final String link) {
        // If no current call has this link, the click does nothing.
        for (final Call call : Call.all()) {
            if (call.link().equals(link)) {
                act(call);
                return;
            }
        }
    }

    private Rect actRect(final Rect row, final Line line) {
        if (line.kind() != Kind.CALL || !hasAct(line.call())) {
            return null;
        }
        // The label width is capped at half the row less 6, but never below 40. A 300-wide row
        // caps it at 144.
        final int width = Math.min(Ui.buttonWidth(font(), line.call().actionLabel()),
            Math.max(40, row.width() / 2 - 6));
        // The button is 18 high, inside the 22-high row, and 6 clear of the right edge.
        return new Rect(row.right() - width - 6, row.y() + 2, width, 18);
    }

    @Override
    boolean click(final int mouseX, final int mouseY, final int button) {
        // The Notices face takes no clicks.
        if (actions || this.listArea == null || !this.listArea.contains(mouseX, mouseY)) {
            return false;
        }
        /* In-row buttons take the click first; otherwise the row unfolds or is followed. */
        for (final PolisButton act : this.placedActs) {
            if (act.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        final int index = this.rows.indexAt(mouseX, mouseY);
        final Line line = this.rows.at(index);
        if (line == null || !line.row()) {
            return false;
        }
        if (line.kind() == Kind.CALL && line.call().expands()) {
            // Only one call is unfolded at a time; clicking the open one folds it.
            this.opened = isOpen(line.call()) ? null : line.call().link();
            return true;
        }
        return follow(line.destination());
    }

    /** Act where the call asks, follow where it only points. */
    private boolean act(final Call call) {
        final String argument = Link.argOf(call.link());
        return switch (Link.kindOf(call.link())) {
            case "toll" -> {
                this.screen.sendSimple("pay_toll", argument);
                yield true;
            }
            case "blood" -> {
                final UUID me = ClientState.selfId();
                // Payment goes out only while something is owed; otherwise the call is only
                // followed.
                if (me != null && ClientState.renegadeOwes(me) > 0) {
                    this.screen.sendSimple("pay_blood", "");
                    yield true;
                }
                yield follow(call.link());
            }
            case "parcel" -> {
                final ClientState.Arrears behind = arrearsAt(argument);
                if (behind == null) {
                    yield follow(call.link());
                }
                this.screen.sendSimple("pay_land_debt",
                    behind.dimension() + ";" + behind.blockX() + ";" + behind.blockZ());
                yield true;
            }
            case "group" -> {
                /* An invitation is accepted in place; every other group line stays a follow. */
                final UUID body = bodyOf(argument);
                // A group argument that isn't a UUID gives a null body and falls back to a follow.
                if (body != null && ClientState.invitedBy(body)) {
                    this.screen.sendGroup("accept", argument, "");
                    yield true;
                }
                yield follow(call.link());
            }
            case "claim" -> {
                /* Filing a case asks for confirmation first. */
                this.screen.push(new ConfirmModal("polis.ui.file_case",
                    Component.translatable("polis.ui.confirm_claim", call.text()),
                    "polis.ui.file_case", false,
                    () -> this.screen.sendSimple("case_debt", argument)));
                yield true;
            }
            default -> follow(call.link());
        };
    }

    private static UUID bodyOf(final String argument) {
        try {
            return UUID.fromString(argument);
        } catch (final IllegalArgumentException notAnId) {
            return null;
        }
    }

    private static ClientState.Arrears arrearsAt(final String argument) {
        // The limit of 3 keeps a world name that itself holds colons in one piece. "12:-40" has no
        // world and matches arrears in any dimension.
        final String[] parts = argument.split(":", 3);
        if (parts.length < 2) {
            return null;
        }
        final String world = parts.length < 3 ? "" : parts[2];
        try {
            final int blockX = Integer.parseInt(parts[0]);
            final int blockZ = Integer.parseInt(parts[1]);
            for (final ClientState.Arrears behind : ClientState.arrears()) {
                if (behind.blockX() == blockX && behind.blockZ() == blockZ
                        && (world.isEmpty() || world.equals(behind.dimension()))) {
                    return behind;
                }
            }
        } catch (final NumberFormatException notANumber) {
            // A coordinate that isn't a number gives null, and the caller falls back to following
            // the link.
            return null;
        }
        return null;
    }

    private boolean follow(final String link) {
        return this.screen.follow(link);
    }

    @Override
    boolean scroll(final double mouseX, final double mouseY, final double amount) {
        if (this.listArea == null || !this.listArea.contains(mouseX, mouseY)) {
            return false;
        }
        return actions ? this.actionRows.scrollBy(amount) : this.rows.scrollBy(amount);
    }

    /** The notices face: the player's announcement history. */
    private void drawActions(final Gfx graphics, final Font font, final int mouseX, final int mouseY) {
        final List<ClientState.Announcement> said = ClientState.history();
        final long now = ClientState.now();
        final Rect inner = this.listArea.inset(1);
        this.actionRows.bind(inner, said, entry -> actionHeight(font, entry, inner.width(), now));
        Skin.well(graphics, this.listArea);
        if (said.isEmpty()) {
            this.screen.drawEmpty(graphics, this.listArea, EmptyState.Spec
                .of(this.screen.sectionIcon(), "polis.ui.notices_none", "polis.ui.notices_none_hint"));
            return;
        }
        graphics.enableScissor(this.listArea.x() + 1, this.listArea.y() + 1,
            this.listArea.right() - 1, this.listArea.bottom() - 1);
        for (int index = 0; index < said.size(); index++) {
            final Rect row = this.actionRows.rowAt(index);
            if (!this.actionRows.showing(row)) {
                continue;
            }
            final ClientState.Announcement answer = said.get(index);
            /* Errors are red, everything else green. */
            final int colour = answer.error() ? -2857905 : -10562642;
            graphics.fill(row.x() + 3, row.y() + 3, row.x() + 3 + 2, row.bottom() - 4, colour);
            Glyphs.draw(graphics, answer.error() ? Glyphs.Mark.CLEAR : Glyphs.Mark.CHECK,
                row.x() + ICON_X + 8, row.y() + ACTION_WORDS_Y + 4, colour);
            final String when = Ui.ago(now, answer.at());
            int lineY = row.y() + ACTION_WORDS_Y;
            // No line cap here. actionHeight counts every line at the same width, so the row
            // height matches.
            for (final String line : Ui.wrap(font, answer.text(), actionTextWidth(font, row.width(), when),
                    Integer.MAX_VALUE)) {
                graphics.text(font, line, row.x() + TEXT_X, lineY,
                    answer.error() ? -856090 : -5856874);
                lineY += LINE_STEP;
            }
            graphics.text(font, when, actionWhenX(font, row, when), row.y() + ACTION_WORDS_Y,
                -7370113);
            graphics.fill(row.x() + 4, row.bottom() - 1, row.right() - 4, row.bottom(), Ui.withAlpha(-12961483, 0x66));
        }
        graphics.disableScissor();
        this.actionRows.drawBar(graphics, mouseX, mouseY);
    }

    /** Where a notice's right-aligned elapsed time starts. */
    private static int actionWhenX(final Font font, final Rect row, final String when) {
        return row.right() - font.width(when) - 6;
    }

    /** Clear of the time it is filed under, so a long line wraps rather than over it. */
    private static int actionTextWidth(final Font font, final int rowWidth, final String when) {
        // With a 300-wide row and a 30-wide time, the time starts at 264 and the text gets 264 - 6
        // - 30 = 228.
        return actionWhenX(font, new Rect(0, 0, rowWidth, ACTION_H), when) - 6 - TEXT_X;
    }

    /** The wrap and the height must agree or the list walks off the row. */
    private static int actionHeight(final Font font, final ClientState.Announcement answer,
                                    final int rowWidth, final long now) {
        final int lines = Math.max(1, Ui.lineCount(font, answer.text(),
            actionTextWidth(font, rowWidth, Ui.ago(now, answer.at()))));
        // Three lines give 17 + 2 * 10 = 37.
        return ACTION_H + (lines - 1) * LINE_STEP;
    }

}
