package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.lordedex.client.ClientState;
import net.lordedex.market.EnergyPrice;
import net.lordedex.market.Order;
import net.lordedex.market.OrderSide;
import net.lordedex.money.Currency;
import net.lordedex.server.Inventories;

/** The market screen's oil board: rows folded from the {@code ;}-separated
    {@code oil_index} answer, showing the goods with the live book of each one,
    the line and its pipelines, the seeps report and weekly chart, and the
    energy prices. */
final class OilBoard {
    private static final int ROW_H = 22;

    private final PolisScreen screen;
    private final Font font;
    /**
     * Null until the first draw, and set again on every draw.
     */
    private Rect area;

    private final ScrollList<OilLine> oilRows = new ScrollList<>(ROW_H);
    /**
     * Holds the revision seen at the last ask, and is set by askOilIndex.
     */
    private long oilAskedRevision = -1;
    private long oilAskedAt;

    OilBoard(PolisScreen screen) {
        this.screen = screen;
        this.font = screen.font();
    }

    /** What the board puts in the well: the asking line before the answer has
        been heard, "no goods" once it has and the index names none, nothing
        once there is something to list. */
    EmptyState.Spec emptySpec(String icon) {
        if (!ClientState.oilIndexHeard()) {
            return new EmptyState.Spec(null, null, "polis.ui.oil_asking", null, null);
        }
        // The index is folded again from the client state on each call.
        return OilRows.of(ClientState.oilIndex()).goods().isEmpty()
                ? EmptyState.Spec.of(icon, "polis.ui.oil_no_goods", "polis.ui.oil_no_goods_hint")
                : null;
    }

    /** The board's scroll list. */
    ScrollList<?> rows() {
        return oilRows;
    }

    /** The tab just shown: forget the answer and ask it again. */
    void open() {
        oilRows.reset();
        // The old answer is dropped so the asking state shows until the fresh answer arrives,
        // instead of a stale list.
        ClientState.forgetOilIndex();
        askOilIndex();
    }

    /** Back to the top of the list. */
    void reset() {
        oilRows.reset();
    }

    /** A number off the wire, or the fallback when it doesn't parse. */
    private static int parseIntOr(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException notANumber) {
            return fallback;
        }
    }

    /** One line of the board: its kind, the fields it reads, and for a note the
        lines it has already been wrapped into. */
    private record OilLine(String kind, String[] row, List<String> lines, int colour) {
        static OilLine of(String kind, String[] row) {
            return new OilLine(kind, row, List.of(), -856090);
        }

        int height() {
            return switch (kind) {
                case "head" -> OIL_HEAD_H;
                case "chart" -> OIL_CHART_H;
                case "energy" -> OIL_FACT_H;
                case "mint" -> OIL_FACT_H;
                case "drum" -> OIL_FACT_H;
                // A note is never shorter than one line, even when wrapping gives none. Two
                // wrapped lines give 2 * 10 + 3 = 23.
                case "note" -> Math.max(1, lines.size()) * OIL_NOTE_STRIDE + OIL_NOTE_LINES;
                default -> ROW_H;
            };
        }
    }

    /** The index answer folded into its parts in one pass over the
        {@code ;}-separated rows; rows too short for their kind are skipped. */
    private record OilRows(
            String benchmark,
            List<String[]> weeks,
            List<String[]> goods,
            String[] line,
            List<String[]> pipes,
            long nextTurn,
            String[] season,
            List<String[]> energy,
            String[] mint
    ) {
        static OilRows of(List<String> rows) {
            String benchmark = "";
            List<String[]> weeks = new ArrayList<>();
            List<String[]> goods = new ArrayList<>();
            String[] line = null;
            List<String[]> pipes = new ArrayList<>();
            long nextTurn = -1;
            String[] season = null;
            List<String[]> energy = new ArrayList<>();
            String[] mint = null;
            for (String raw : rows) {
                // String.split drops trailing empty fields, so a row whose last fields are empty
                // counts as shorter. It can then fail the length checks below.
                String[] parts = raw.split(";");
                switch (parts[0]) {
                    // For single-valued rows (bench, line, turn, season, mint), a later row
                    // overrides an earlier one. Listed rows keep the order they arrive in.
                    case "bench" -> benchmark = parts.length > 1 ? parts[1] : "";
                    // Each minimum length covers the fields read later without a check. A week
                    // needs fields up to 6, and fields 7 to 11 are read only behind their own
                    // length tests.
                    case "week" -> { if (parts.length >= 7) weeks.add(parts); }
                    // A good needs fields 1 to 3. Field 5 is read only when sinceReport has seen
                    // at least 7 fields.
                    case "good" -> { if (parts.length >= 5) goods.add(parts); }
                    // For the line, the "out" row needs a third field and the by-train figure
                    // needs a fourth. Both are checked where the line rows are built or drawn.
                    case "line" -> { if (parts.length >= 2) line = parts; }
                    case "pipe" -> { if (parts.length >= 7) pipes.add(parts); }
                    // An unparseable turn becomes 0, which sinceReport and the report treat the
                    // same as no turn.
                    case "turn" -> { if (parts.length >= 2) nextTurn = parseLongOr(parts[1]); }
                    case "season" -> { if (parts.length >= 4) season = parts; }
                    case "energy" -> { if (parts.length >= 3) energy.add(parts); }
                    case "mint" -> { if (parts.length >= 5) mint = parts; }
                    default -> { }
                }
            }
            return new OilRows(benchmark, weeks, goods, line, pipes, nextTurn, season, energy, mint);
        }

        /** The newest week, or null before there is any. */
        String[] lastWeek() {
            return weeks.isEmpty() ? null : weeks.get(weeks.size() - 1);
        }

        /** The newest week if it reported a draw, else null. */
        String[] lastReport() {
            String[] last = lastWeek();
            // Field 4 is the week's draw count. A count of 0, or one that does not parse, counts
            // as no report.
            return last != null && parseIntOr(last[4], 0) > 0 ? last : null;
        }

        /** Whether any listed week reported a draw. */
        boolean anyReport() {
            for (String[] week : weeks) {
                if (parseIntOr(week[4], 0) > 0) return true;
            }
            return false;
        }

        /** Whether the season row says there are no seeps. */
        boolean noSeeps() {
            // With no season row this is false, so the report row shows rather than "no seeps".
            return season != null && parseIntOr(season[3], 0) <= 0;
        }

        /** Whether a good's sales can be told since the last report: the next
            turn is known and the row carries the count. */
        boolean sinceReport(String[] good) {
            // nextTurn of 0 or below, from no turn row or a bad one, means the since-report count
            // is not used.
            return nextTurn > 0 && good.length >= 7;
        }

        /** Whole coins off the mint row for a drum, 0 without one. */
        int drumCoins() {
            return mint == null ? 0 : parseIntOr(mint[3], 0);
        }

        /** Whether the mint row is flagged thin. */
        boolean thin() {
            return mint != null && "1".equals(mint[4]);
        }
    }

    /** Height of a section heading row. */
    private static final int OIL_HEAD_H = 19;

    /** How tall a fact line is. */
    private static final int OIL_FACT_H = 13;

    /** The most lines a note wraps into. */
    private static final int OIL_NOTE_LINES = 3;

    /** Vertical step per wrapped note line. */
    private static final int OIL_NOTE_STRIDE = 10;

    /** Text indent past an item icon. */
    private static final int OIL_ICON_TEXT = 25;

    /** The least time between two asks for the index. */
    private static final long OIL_REASK_MILLIS = 5_000;

    /** Height of the chart row. */
    private static final int OIL_CHART_H = 34;

    /** Height of the chart's bar area. */
    private static final int OIL_BARS_H = 20;

    private static final int OIL_WEEKS = 12;

    /** Item shown as the icon of a pipeline row. */
    private static final String PIPELINE_METER = "polis_atmos:pipeline_meter";

    /** Lines and heights for {@link #oilRows}, folded in from the index reply. */
    private List<OilLine> oilLines(OilRows index, int width) {
        List<OilLine> lines = new ArrayList<>();
        // The note width stays at least 1 for a very narrow board.
        int noteWidth = Math.max(1, width - 12);
        // The market: goods and who is buying them.
        lines.add(OilLine.of("head", new String[] {"polis.ui.oil_section_market"}));
        for (String[] good : index.goods()) lines.add(OilLine.of("good", good));
        // The line and its pipelines.
        if (index.line() != null || !index.pipes().isEmpty()) {
            lines.add(OilLine.of("head", new String[] {"polis.ui.oil_section_wall"}));
        }
        if (index.line() != null) {
            lines.add(OilLine.of("home", index.line()));
            if (index.line().length >= 3) {
                lines.add(OilLine.of("out", index.line()));
            }
        }
        for (String[] pipe : index.pipes()) lines.add(OilLine.of("pipe", pipe));
        // Seeps: the report and the weekly chart.
        lines.add(OilLine.of("head", new String[] {"polis.ui.oil_section_seeps"}));
        // A reported draw outranks the season row: "no seeps" shows only when
        // the newest week reported nothing either.
        if (index.noSeeps() && index.lastReport() == null) {
            lines.add(note(I18n.get("polis.ui.oil_no_seeps"), noteWidth, -7370113));
        } else {
            lines.add(OilLine.of("report", new String[] {"report"}));
        }
        // The chart shows only when some listed week reported a draw.
        if (index.anyReport()) lines.add(OilLine.of("chart", new String[] {"chart"}));
        // Energy: the drum, each energy source and the mint.
        if (index.mint() != null || !index.energy().isEmpty()) {
            // Priced is read before any rows are added. With energy sources but no mint, drumCoins
            // is 0 and the wait note shows.
            boolean priced = index.drumCoins() > 0;
            // The drum and mint lines need both a benchmark and a mint row. Energy sources still
            // list without them.
            if (!index.benchmark().isEmpty() && index.mint() != null) {
                lines.add(OilLine.of("drum", index.mint()));
            }
            for (String[] energy : index.energy()) lines.add(OilLine.of("energy", energy));
            if (!index.benchmark().isEmpty() && index.mint() != null) {
                lines.add(OilLine.of("mint", index.mint()));
            }
            if (!priced) {
                lines.add(note(I18n.get("polis.ui.energy_wait"), noteWidth, -7370113));
            } else if (index.thin()) {
                lines.add(note(I18n.get("polis.ui.energy_thin"), noteWidth, -7370113));
            }
        }
        return lines;
    }

    /** A note wrapped now, against the drawn width, for the height and the paint alike. */
    private OilLine note(String text, int width, int colour) {
        return new OilLine("note", new String[] {text},
                Ui.wrap(font, text, width, OIL_NOTE_LINES), colour);
    }

    /** Paints the board into the given area. */
    void draw(Gfx g, Rect area, int mouseX, int mouseY) {
        this.area = area;
        // This runs on every frame. The throttle in reaskOilIndex keeps it to at most one ask per
        // 5 seconds.
        reaskOilIndex();
        Skin.well(g, area);
        if (!ClientState.oilIndexHeard()) {
            screen.drawEmpty(g, area, emptySpec(screen.sectionIcon()));
            return;
        }
        OilRows index = OilRows.of(ClientState.oilIndex());
        Rect content = area.inset(1);
        List<OilLine> lines = oilLines(index, content.width());
        // The list is bound before the empty check, so the scroll list always holds the rows of
        // the current answer.
        oilRows.bind(content, lines, OilLine::height);
        if (index.goods().isEmpty()) {
            screen.drawEmpty(g, area, emptySpec(screen.sectionIcon()));
            return;
        }
        Map<String, OilBook> books = OilBook.of(ClientState.orders());
        String benchmarkName = index.benchmark().isEmpty()
                ? ""
                : new ItemStack(Inventories.item(index.benchmark())).getHoverName().getString();
        boolean hovered = area.contains(mouseX, mouseY);
        // The scissor is inset by 1 so rows never paint over the well's border.
        g.enableScissor(area.x() + 1, area.y() + 1, area.right() - 1, area.bottom() - 1);
        for (int row = 0; row < lines.size(); row++) {
            Rect r = oilRows.rowAt(row);
            if (!oilRows.showing(r)) continue;
            OilLine line = lines.get(row);
            boolean hot = hovered && oilRows.indexAt(mouseX, mouseY) == row;
            switch (line.kind()) {
                case "head" -> Ui.heading(g, font, r.bottom(10).withHeight(9), I18n.get(line.row()[0]));
                // The book is null for a good with no standing orders. drawOilGood then shows
                // nobody selling and nobody buying.
                case "good" -> drawOilGood(g, r, line.row(), books.get(line.row()[1]),
                        index.sinceReport(line.row()), hot);
                case "home" -> drawOilHome(g, r, line.row(), index);
                case "out" -> drawOilOut(g, r, line.row(), index);
                case "pipe" -> drawPipeline(g, r, line.row());
                case "report" -> drawOilReport(g, r, index);
                case "chart" -> drawOilChart(g, r, index, benchmarkName, hovered, mouseX, mouseY);
                case "drum" -> drawOilDrum(g, r, index, benchmarkName);
                case "energy" -> drawOilEnergy(g, r, line.row());
                case "mint" -> drawOilMint(g, r, line.row());
                case "note" -> drawOilNote(g, r, line);
                default -> { }
            }
        }
        g.disableScissor();
        oilRows.drawBar(g, mouseX, mouseY);
    }

    /** Asks the oil answer. */
    void askOilIndex() {
        // The revision is taken at the time of asking, so an answer arriving under this same
        // revision does not trigger another ask.
        oilAskedRevision = ClientState.revision();
        oilAskedAt = Util.getMillis();
        screen.sendSimple("oil_index", "");
    }

    /** Asks again once the revision has moved since the last ask, at most once
        per {@link #OIL_REASK_MILLIS}. */
    private void reaskOilIndex() {
        // Both conditions must hold. The revision must have moved since the last ask and 5 seconds
        // must have passed. The first draw after open does not ask again because open already
        // recorded the revision.
        if (ClientState.revision() == oilAskedRevision) return;
        if (Util.getMillis() - oilAskedAt < OIL_REASK_MILLIS) return;
        askOilIndex();
    }

    /** The newest week's report, or when the next one is due, and the season's caps. */
    private void drawOilReport(Gfx g, Rect r, OilRows index) {
        int left = r.x() + 6;
        // The width is held at zero or above so a very narrow row cannot pass a negative width.
        int wide = Math.max(0, r.right() - 6 - left);
        String[] report = index.lastReport();
        String fact = report != null
                ? Plural.get("polis.ui.oil_week", report[4], parseLongOr(report[2]), parseLongOr(report[3]), report[4])
                : index.nextTurn() > 0
                ? I18n.get("polis.ui.oil_next_report", Ui.duration(index.nextTurn() - ClientState.now()))
                : I18n.get("polis.ui.oil_no_week");
        Ui.fitted(g, font, fact, left, r.y() + 2, wide,
                report != null ? -856090 : -7370113);
        String[] season = index.season();
        // The cap line shows only when the season row lists seeps.
        if (season == null || parseIntOr(season[3], 0) <= 0) return;
        long now = parseLongOr(season[1]);
        // A cap that begins with a minus sign means there is no next cap. A bare "-" would parse
        // to 0 and show a next cap of 0, so the sign is tested on the text.
        long next = season[2].strip().startsWith("-") ? -1 : parseLongOr(season[2]);
        String caps = Plural.get("polis.ui.oil_cap_now", now, now);
        if (next >= 0) caps += " \u00B7 " + I18n.get("polis.ui.oil_cap_next", next);
        Ui.fitted(g, font, caps, left, r.y() + 12, wide, -7370113);
    }

    /** The weekly drawn chart: the newest weeks, each against its cap, the newest on the right. */
    private void drawOilChart(Gfx g, Rect r, OilRows index, String benchmarkName,
            boolean hovered, int mouseX, int mouseY) {
        Ui.fitted(g, font, I18n.get("polis.ui.oil_history"), r.x() + 6, r.y() + 1,
                Math.max(0, r.width() - 12), -7370113);
        // The bars start 13 below the row top and are 20 tall. They end at 33, inside the 34-high
        // chart row.
        Rect bars = new Rect(r.x() + 3, r.y() + 1 + 9 + 3,
                Math.max(0, r.width() - 6), OIL_BARS_H);
        Skin.well(g, bars, -16316665, -15987701);
        int slots = OIL_WEEKS;
        int inner = bars.width() - 2;
        // Twelve bars share the inner width with 11 one-pixel gaps. A 100-wide chart has 98
        // inside, giving (98 - 11) / 12 = 7 per bar. Bars are never narrower than 1.
        int barW = Math.max(1, (inner - (slots - 1)) / slots);
        List<String[]> weeks = index.weeks();
        int first = Math.max(0, weeks.size() - slots);
        for (int i = first; i < weeks.size(); i++) {
            String[] w = weeks.get(i);
            int slot = slots - (weeks.size() - i);
            int x = bars.x() + 1 + slot * (barW + 1);
            long drawn = parseLongOr(w[2]);
            long cap = parseLongOr(w[3]);
            int maxH = bars.height() - 2;
            // A week with no cap draws no bar. Drawing past the cap is clamped to full height.
            // With maxH 18, drawn 30 and cap 40, the bar is round(13.5) = 14.
            int h = cap <= 0 ? 0 : (int) Math.round(maxH * Math.min(1.0, drawn / (double) cap));
            Rect bar = new Rect(x, bars.y() + 1, barW, maxH);
            boolean sel = hovered && bar.contains(mouseX, mouseY);
            g.fill(x, bar.bottom() - h, x + barW, bar.bottom(), sel ? -609188 : -2063318);
            if (sel) {
                g.setTooltipForNextFrame(
                        Component.translatable("polis.ui.oil_week_of",
                                Ui.ago(ClientState.now(), parseLongOr(w[1]))),
                        Component.literal(weekFacts(w, benchmarkName)), mouseX, mouseY);
            }
        }
    }

    /** The hover facts of one week, joined into a single line. */
    private static String weekFacts(String[] w, String benchmarkName) {
        List<String> facts = new ArrayList<>();
        facts.add(parseIntOr(w[4], 0) <= 0
                ? I18n.get("polis.ui.oil_week_quiet")
                : I18n.get("polis.ui.oil_week_drawn", parseLongOr(w[2]), parseLongOr(w[3])));
        int median = parseIntOr(w[5], 0);
        facts.add(median <= 0 || benchmarkName.isEmpty()
                ? I18n.get("polis.ui.oil_no_price")
                : I18n.get("polis.ui.oil_median", benchmarkName, Currency.format(median), w[6]));
        // The mean across is optional field 8. When it is absent the fact is left out.
        int across = w.length < 9 ? 0 : parseIntOr(w[8], 0);
        if (across > 0) {
            facts.add(Plural.get("polis.ui.oil_mean", 4, Currency.format(across), 4));
        }
        // The thin flag is shown only under a live median.
        if (w.length >= 10 && "1".equals(w[9]) && median > 0) {
            facts.add(I18n.get("polis.ui.oil_thin", 3, 32L));
        }
        if (w.length >= 8) {
            facts.add(Plural.get("polis.ui.oil_week_crossed", parseLongOr(w[7]), w[7]));
        }
        if (w.length >= 12) {
            facts.add(Plural.get("polis.ui.oil_week_by_train", parseLongOr(w[11]), w[11]));
            facts.add(Plural.get("polis.ui.oil_week_out", parseLongOr(w[10]), w[10]));
        }
        return String.join(" \u00B7 ", facts);
    }

    /** One good: its best ask and bid on the right, its name, last sale and
        how much sold on the left. */
    private void drawOilGood(Gfx g, Rect r, String[] good, OilBook book, boolean drawn, boolean hot) {
        ItemStack stack = new ItemStack(Inventories.item(good[1]));
        g.item(stack, r.x() + 3, r.y() + 3);
        int left = r.x() + OIL_ICON_TEXT;
        int right = r.right() - 6;
        boolean hasAsk = book != null && book.ask() > 0;
        boolean hasBid = book != null && book.bid() > 0;
        String askLine = hasAsk
                ? I18n.get("polis.ui.oil_buy_at", book.askUnits(), Currency.format(book.ask()))
                : I18n.get("polis.ui.oil_nobody_selling");
        String bidLine = hasBid
                ? I18n.get("polis.ui.oil_sell_at", book.bidUnits(), Currency.format(book.bid()))
                : I18n.get("polis.ui.oil_nobody_buying");
        int lastSale = parseIntOr(good[2], 0);
        String lastLine = lastSale <= 0
                ? I18n.get("polis.ui.oil_unsold")
                : I18n.get("polis.ui.oil_last_sale", Currency.format(lastSale)) + " \u00B7 "
                + soldOf(good, drawn);
        // The figures are drawn first because their widths decide how much of the name and
        // last-sale text fits.
        int askRoom = oilFigure(g, askLine, left, right, r.y() + 2,
                hasAsk ? -856090 : -7370113);
        int bidRoom = oilFigure(g, bidLine, left, right, r.y() + 12,
                hasBid ? -856090 : -7370113);
        Ui.fitted(g, font, stack.getHoverName().getString(), left, r.y() + 2, askRoom,
                hot ? -609188 : -856090);
        Ui.fitted(g, font, lastLine, left, r.y() + 12, bidRoom, -7370113);
    }

    /** How much one good sold: since the last report where that is known,
        over the last seven days where it is not. */
    private static String soldOf(String[] good, boolean drawn) {
        if (drawn) {
            return Plural.get("polis.ui.oil_sold_since", good[5], good[5]);
        }
        // Without a since-report count, the sold figure is the seven-day count from field 3.
        return Plural.get("polis.ui.oil_sold_days", 7, good[3], 7);
    }

    /** One right-aligned figure; the room left for the words beside it comes
        back, because the words cut at whatever the figure left of them. */
    private int oilFigure(Gfx g, String figure, int left, int right, int y, int colour) {
        int wide = Math.max(0, right - left);
        // The figure never takes more than two thirds of the width. The words get what remains
        // less a 6 gap. With 150 wide and a 60-wide figure, the words get 84.
        int figWidth = Math.min(font.width(figure), wide * 2 / 3);
        Ui.fitted(g, font, figure, right - figWidth, y, figWidth, colour);
        return Math.max(0, wide - figWidth - 6);
    }

    /** The line's crossing now and by train, against last week's crossing. */
    private void drawOilHome(Gfx g, Rect r, String[] crossed, OilRows index) {
        ItemStack stack = new ItemStack(Inventories.item(index.benchmark()));
        g.item(stack, r.x() + 3, r.y() + 3);
        int left = r.x() + OIL_ICON_TEXT;
        int right = r.right() - 6;
        long now = parseLongOr(crossed[1]);
        int room = oilFigure(g, Plural.get("polis.ui.oil_buckets", now, now), left, right, r.y() + 2,
                now <= 0 ? -7370113 : -856090);
        Ui.fitted(g, font, I18n.get("polis.ui.oil_line"), left, r.y() + 2, room, -856090);
        String[] last = index.lastWeek();
        // Last week's crossing is field 7 of the newest week, and 0 when that field is absent.
        long before = last != null && last.length >= 8 ? parseLongOr(last[7]) : 0;
        int lastRoom = Math.max(0, right - left);
        if (crossed.length >= 4) {
            long byTrain = parseLongOr(crossed[3]);
            lastRoom = oilFigure(g, Plural.get("polis.ui.oil_by_train", byTrain, byTrain), left, right,
                    r.y() + 12, byTrain <= 0 ? -7370113 : -856090);
        }
        Ui.fitted(g, font, Plural.get("polis.ui.oil_line_last", before, before),
                left, r.y() + 12, lastRoom, -7370113);
    }

    /** What went out over the line now, against last week's. */
    private void drawOilOut(Gfx g, Rect r, String[] crossed, OilRows index) {
        ItemStack stack = new ItemStack(Inventories.item(index.benchmark()));
        g.item(stack, r.x() + 3, r.y() + 3);
        int left = r.x() + OIL_ICON_TEXT;
        int right = r.right() - 6;
        long out = parseLongOr(crossed[2]);
        int room = oilFigure(g, Plural.get("polis.ui.oil_buckets", out, out), left, right, r.y() + 2,
                out <= 0 ? -7370113 : -856090);
        Ui.fitted(g, font, I18n.get("polis.ui.oil_out"), left, r.y() + 2, room, -856090);
        String[] last = index.lastWeek();
        // Last week's outflow is field 10 of the newest week, and 0 when that field is absent.
        long before = last != null && last.length >= 11 ? parseLongOr(last[10]) : 0;
        Ui.fitted(g, font, Plural.get("polis.ui.oil_line_last", before, before),
                left, r.y() + 12, Math.max(0, right - left), -7370113);
    }

    /** One pipeline: its title and last reading, with the week's figure on the right. */
    private void drawPipeline(Gfx g, Rect r, String[] pipe) {
        ItemStack stack = new ItemStack(Inventories.item(PIPELINE_METER));
        g.item(stack, r.x() + 3, r.y() + 3);
        int left = r.x() + OIL_ICON_TEXT;
        String figure = I18n.get("polis.ui.pipe_week", pipe[3], pipe[4]);
        // The pipeline figure is not capped. A wide figure can leave room 0, and then the title
        // and reading are cut away entirely.
        int figLeft = r.right() - 6 - font.width(figure);
        int room = Math.max(0, figLeft - left - 6);
        Ui.fitted(g, font, I18n.get("polis.ui.pipe_title", pipe[1], pipe[2]),
                left, r.y() + 2, room, -856090);
        Ui.fitted(g, font, I18n.get("polis.ui.pipe_last", pipe[5], pipe[6]),
                left, r.y() + 12, room, -7370113);
        g.text(font, figure, figLeft, r.y() + 2, -856090);
    }

    /** A fact line: the words on the left, the figure right-aligned. */
    private void drawOilFact(Gfx g, Rect r, String label, String figure, int figureColour) {
        int left = r.x() + 6;
        int room = oilFigure(g, figure, left, r.right() - 6, r.y() + 2, figureColour);
        Ui.fitted(g, font, label, left, r.y() + 2, room, -856090);
    }

    /** The drum line: the coins the mint row sets for a drum of the benchmark. */
    private void drawOilDrum(Gfx g, Rect r, OilRows index, String benchmarkName) {
        int coins = index.drumCoins();
        drawOilFact(g, r, I18n.get("polis.ui.energy_drum", benchmarkName),
                coins > 0 ? Currency.format(coins) : I18n.get("polis.ui.energy_no_price"),
                coins > 0 && !index.thin() ? -856090 : -7370113);
    }

    /** One energy source and what it costs. */
    private void drawOilEnergy(Gfx g, Rect r, String[] line) {
        String key = "polis.ui.energy." + line[1];
        // A source with no translation shows its id with underscores turned to spaces.
        String label = I18n.exists(key) ? I18n.get(key) : line[1].replace('_', ' ');
        int price = parseIntOr(line[2], 0);
        boolean thin = line.length >= 4 && "1".equals(line[3]);
        drawOilFact(g, r, label,
                price > 0 ? I18n.get("polis.ui.energy_cost", Currency.format(price)) : I18n.get("polis.ui.energy_no_price"),
                price > 0 && !thin ? -856090 : -7370113);
    }

    /** The mint's own line: its price in bars. */
    private void drawOilMint(Gfx g, Rect r, String[] line) {
        // The mint's first field is read as tenths through EnergyPrice. Zero or below shows as no
        // price.
        long mintTenths = EnergyPrice.parseTenths(line[1]);
        drawOilFact(g, r, I18n.get("polis.ui.oil_mint"),
                mintTenths > 0
                        ? I18n.get("polis.ui.oil_mint_bars", EnergyPrice.tenths(mintTenths))
                        : I18n.get("polis.ui.energy_no_price"),
                mintTenths > 0 ? -856090 : -7370113);
    }

    /** A note, one already-wrapped line per stride. */
    private void drawOilNote(Gfx g, Rect r, OilLine line) {
        int left = r.x() + 6;
        int wide = Math.max(0, r.right() - 6 - left);
        for (int row = 0; row < line.lines().size(); row++) {
            Ui.fitted(g, font, line.lines().get(row), left, r.y() + 2 + row * OIL_NOTE_STRIDE,
                    wide, line.colour());
        }
    }

    /** Which good a click lands on, or null off the board. */
    String click(int mouseX, int mouseY) {
        // Before the first draw the area is null, so clicks return null.
        if (area == null || !area.contains(mouseX, mouseY)) return null;
        OilLine line = oilRows.at(oilRows.indexAt(mouseX, mouseY));
        // Only good rows answer a click, and they return the item id from field 1.
        return line != null && "good".equals(line.kind()) ? line.row()[1] : null;
    }

    /** A long off the wire, or 0 when it doesn't parse. */
    private static long parseLongOr(String text) {
        try {
            // Surrounding whitespace is stripped before parsing.
            return Long.parseLong(text.strip());
        } catch (NumberFormatException notANumber) {
            return 0;
        }
    }

    /** What the book asks and bids on one good, each with the units standing
        at the price (summed over the orders tied at the level). */
    private record OilBook(int ask, int askUnits, int bid, int bidUnits) {
        /** Per good, from the orders: ask is the cheapest standing sell,
            bid the richest standing buy, units the total at that price. */
        static Map<String, OilBook> of(List<Order> orders) {
            Map<String, int[]> best = new HashMap<>(); // [ask, askUnits, bid, bidUnits]
            for (Order o : orders) {
                int price = o.pricePerUnit();
                int units = o.remaining();
                // Orders with no price or nothing remaining never count. They would otherwise
                // clear the 0 "none" sentinel.
                if (price <= 0 || units <= 0) continue;
                int[] book = best.computeIfAbsent(o.itemId(), k -> new int[4]);
                // Every side other than SELL is filed as a buy, in slots 2 and 3.
                int at = o.side() == OrderSide.SELL ? 0 : 2;
                boolean sell = at == 0;
                if (book[at] == 0 || (sell ? price < book[at] : price > book[at])) {
                    book[at] = price; book[at + 1] = units;
                } else if (price == book[at]) {
                    // Orders tied at the best price add their units. The sum is done in long and
                    // clamped to Integer.MAX_VALUE, so many large orders cannot wrap negative.
                    book[at + 1] = (int) Math.min(Integer.MAX_VALUE, (long) book[at + 1] + units);
                }
            }
            Map<String, OilBook> out = new HashMap<>();
            for (Map.Entry<String, int[]> e : best.entrySet()) {
                int[] book = e.getValue();
                out.put(e.getKey(), new OilBook(book[0], book[1], book[2], book[3]));
            }
            return out;
        }
    }
}
