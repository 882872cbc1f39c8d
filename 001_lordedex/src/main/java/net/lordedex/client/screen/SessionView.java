package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;
import net.lordedex.net.PolisPayloads;
import net.lordedex.watch.LogRows;

/** A stay, opened into its own pane: its runs, each with its figure and a go, and the actions a case has.
 *  Two shapes come down: the server's digest for one's own sessions, and the frozen transcript for a
 *  verdict's evidence. */
final class SessionView {

	/**
	 * chunks holds one {chunkX, chunkZ} pair per entry; label is the caption the map shows with
	 * them.
	 */
	record Overlay(String dimension, List<long[]> chunks, String label) {}

	/** What the view asks of its owner. */
	interface Host {
		void showOnMap(Overlay overlay);
		/** Centre the map on a block position. */
		void goTo(int x, int z, String dimension);
		/**
		 * Optional for owners: by default a restore request does nothing.
		 */
		default void restore(String sessionId, String name) {}
	}

	private static final int RUN_H = 19, FIGURE = 30, GO = 13, LEFT = 63, RUN_LINES = 3,
			WHO_H = 16, FACT_H = 10;
	static final int HEAD_H = 55;

	private final PolisScreen screen;
	private final Host host;
	private SessionCard.Card card;
	private String sessionId, dimension = "";
	private long visitId;
	/** One selector for rows and clicks alike — its offset moves both, so a clicked entry is the drawn one. */
	private final ScrollList<Integer> rows = new ScrollList<>(RUN_H, 19);
	private List<LogRows.Run> runs = List.of();
	/** Each run's wrapped lines, measured once per pass and read back by both the geometry closure and
	 *  the draw — one truth for where a run stops. */
	private List<RunLine> lines = List.of();
	private Rect list, page;
	private final List<Rect> goRects = new ArrayList<>();
	private final List<LogRows.Run> goRuns = new ArrayList<>();
	private EntityChip headChip;

	SessionView(PolisScreen screen, Host host) {
		this.screen = screen;
		this.host = host;
	}

	/** Asks the server for the session unless its answer is already held. */
	void openStay(SessionCard.Card card, String dimension) {
		this.card = card;
		this.sessionId = card.key();
		this.visitId = 0L;
		this.dimension = dimension;
		rows.reset();
		PolisPayloads.LogSession held = ClientState.logSession();
		// An answer already held for this same session is reused; anything else held (none, or
		// another session's) triggers a fresh request.
		if (held == null || !held.sessionId().equals(sessionId)) screen.sendSimple("log_session", sessionId);
	}

	/** A verdict's evidence, fetched unless already held for this visit. */
	void openVisit(SessionCard.Card card, long visitId, String dimension) {
		this.card = card;
		this.sessionId = null;
		this.visitId = visitId;
		this.dimension = dimension;
		rows.reset();
		if (!ClientState.hasEvidence(visitId)) {
			// Whatever evidence is held belongs to another visit, so it is dropped before the new
			// request goes out.
			ClientState.forgetEvidence();
			screen.sendSimple("evidence", String.valueOf(visitId));
		}
	}

	/** True when the pane shows a verdict's frozen transcript rather than a live session. */
	boolean frozen() {
		// A visitId of 0 marks the live mode, so a visit numbered 0 could never be shown frozen.
		return visitId != 0L;
	}

	String sessionId() {
		return sessionId;
	}

	SessionCard.Card card() {
		return card;
	}

	/** A count that moves whenever either kind of answer arrives. */
	long revision() {
		return ClientState.logRevision() + ClientState.evidenceRevision();
	}

	private PolisPayloads.LogSession answer() {
		PolisPayloads.LogSession held = ClientState.logSession();
		// The held answer counts only when it is for this pane's session; in frozen mode sessionId
		// is null, so this is always null there.
		return sessionId != null && held != null && held.sessionId().equals(sessionId) ? held : null;
	}

	private boolean answered() {
		return frozen() ? ClientState.hasEvidence(visitId) : answer() != null;
	}

	private boolean mayRead() {
		// A live pane with no answer yet counts as readable, so draw shows the waiting line rather
		// than the denial.
		return frozen() ? ClientState.mayReadEvidence() : answer() == null || answer().mayRead();
	}

	/** One card's acts, whichever shape they arrived in. */
	private List<LogRows.Run> readRuns() {
		List<LogRows.Run> out = new ArrayList<>();
		if (frozen()) {
			if (ClientState.hasEvidence(visitId)) out.addAll(LogRows.foldEvidence(ClientState.evidenceActs(), 60L));
		} else {
			PolisPayloads.LogSession held = answer();
			if (held != null) for (String row : held.runs()) {
				LogRows.Run run = LogRows.run(row);
				// Rows that don't parse are skipped rather than shown.
				if (run != null) out.add(run);
			}
		}
		return out;
	}

	/** The head the server measured, once it answers; the card as clicked until then. */
	private SessionCard.Card head() {
		PolisPayloads.LogSession held = answer();
		// Falls back to the clicked card when the head is empty or doesn't parse.
		if (held == null || held.head().isEmpty()) return card;
		LogRows.Stay stay = LogRows.stay(held.head());
		return stay == null ? card : SessionCard.of(stay);
	}

	void build(Rect rect) {
		page = rect;
		String[] labels = frozen() ? new String[] {"polis.ui.log_show_map"}
				: new String[] {"polis.ui.log_show_map", "polis.ui.log_more"};
		Ui.Buttons act = screen.buttonsFor(rect.width(), 18, labels);
		Rect actRow = rect.bottom(act.height());
		// The list stops above the buttons, with a small gap.
		list = rect.aboveBottom(act.height() + 6);
		Rect[] cells = act.into(actRow);
		screen.addWidget(new PolisButton(cells[0], Component.translatable(labels[0]),
				PolisButton.Style.SECONDARY, this::showOnMap));
		// Frozen panes get only the map button, so there is no second cell.
		if (cells.length > 1) {
			Rect more = cells[1];
			screen.addWidget(new PolisButton(more, Component.translatable(labels[1]),
					PolisButton.Style.SECONDARY, () -> openMore(more)));
		}
	}

	private record RunLine(String clock, List<String> words, int height) {}

	/** Wrapped once against the list's usable width, the result reused both for the row's height and for
	 *  its drawing. */
	private RunLine lineOf(Font font, LogRows.Run run, int width) {
		String clock = LogText.span(run.from(), run.to());
		String words = LogText.act(run.kind(), run.what())
				+ (run.restored() ? " · " + I18n.get("polis.ui.log_restored") : "");
		// The words get what is left after the left column, the clock, its 6px gap, the go and
		// 2px. E.g. width 300 with a 40px clock: 300-63-40-6-13-2 = 176. Never below 1.
		int room = Math.max(1, width - LEFT - font.width(clock) - 6 - GO - 2);
		List<String> wrapped = Ui.wrap(font, words, room, RUN_LINES);
		// One line fits in RUN_H; each extra wrapped line adds FACT_H. Three lines: 19 + 2*10 =
		// 39.
		return new RunLine(clock, wrapped, RUN_H + Math.max(0, wrapped.size() - 1) * FACT_H);
	}

	void draw(Gfx g, Font font, int mx, int my) {
		goRects.clear();
		goRuns.clear();
		headChip = null;
		if (list == null || card == null) return;
		runs = readRuns();
		int width = list.width() - 3 - 3;
		// Rows are measured once here and read back by both the height function and the draw below.
		List<RunLine> measured = new ArrayList<>(runs.size());
		List<Integer> items = new ArrayList<>(runs.size() + 1);
		// Item -1 is the head, HEAD_H tall; every other item indexes into runs and lines.
		items.add(-1);
		for (int i = 0; i < runs.size(); i++) {
			measured.add(lineOf(font, runs.get(i), width));
			items.add(i);
		}
		lines = measured;
		// The height closure reads the field, so lines must be replaced before the bind.
		rows.bind(list, items, index -> index < 0 ? HEAD_H : lines.get(index).height());
		g.enableScissor(list.x(), list.y(), list.right(), list.bottom());
		for (int i = 0; i < items.size(); i++) {
			Rect row = rows.rowAt(i).withWidth(width);
			if (!rows.showing(row)) continue;
			int item = items.get(i);
			if (item < 0) drawHead(g, font, row, mx, my);
			else drawRun(g, font, row, runs.get(item), lines.get(item), mx, my);
		}
		g.disableScissor();
		rows.drawBar(g, mx, my);
		if (!answered()) {
			Ui.text(g, font, rows.rowAt(0).belowTop(HEAD_H).withHeight(13),
					I18n.get("polis.ui.deeds_waiting"), -7370113);
		}
		else if (!mayRead()) Ui.text(g, font, rows.rowAt(0).belowTop(HEAD_H).withHeight(13),
				I18n.get("polis.ui.evidence_denied"), -7370113);
		else if (runs.isEmpty()) Ui.text(g, font, rows.rowAt(0).belowTop(HEAD_H).withHeight(13),
				I18n.get(frozen() ? "polis.ui.evidence_none" : "polis.ui.log_page_empty"),
				-7370113);
		int dropped = frozen() ? ClientState.evidenceDropped()
				: answer() == null ? 0 : answer().dropped();
		// The dropped-acts notice is drawn only if its line and margin fit below the last row
		// inside the list.
		if (dropped > 0 && rows.rowAt(items.size() - 1).bottom() + 9 + 4 <= list.bottom())
			Ui.text(g, font, new Rect(list.x(), rows.rowAt(items.size() - 1).bottom() + 2, width, 11),
					Plural.get("polis.ui.evidence_more", dropped), -7370113);
	}

	private void drawHead(Gfx g, Font font, Rect head, int mx, int my) {
		SessionCard.Card card = head();
		// This local column shadows the scroll list field of the same name.
		Ui.Column rows = new Ui.Column(head);
		// Who, then when, then where, then the spans of the acts.
		Rect name = rows.row(WHO_H);
		String kind = LogText.relation(card.relation(), card.person(), card.actorKind(), card.holder());
		int chip = kind.isEmpty() ? 0 : Ui.badgeWidth(font, kind) + 6;
		int nameWidth = Math.max(0, name.width() - chip);
		int nameRight;
		// A clickable chip only when the person's profile is known; otherwise the name is drawn as
		// plain fitted text.
		if (card.person() != null && ClientState.profileOf(card.person()) != null) {
			headChip = new EntityChip(card.person(), card.name());
			nameRight = headChip.draw(g, font, name.x() - 1, name.y() + 2, nameWidth).right();
		} else {
			Ui.fitted(g, font, card.name(), name.x(), name.y() + 4, nameWidth, -856090);
			nameRight = name.x() + Math.min(nameWidth, font.width(card.name()));
		}
		if (!kind.isEmpty()) Skin.pill(g, font, nameRight + 6, name.y() + 4, kind,
				LogText.relationColour(card.relation()));
		String when = LogText.heading(LogText.day(card.from())) + " · " + LogText.span(card.from(), card.to())
				+ " · " + Ui.duration(Math.max(0L, card.to() - card.from()) * 1000L);
		Ui.fitted(g, font, when, head.x(), rows.row(FACT_H).y(), head.width(), -5856874);
		Set<Long> chunks = chunks();
		int[] near = near();
		String where = Plural.get("polis.ui.log_place", chunks.size(), Worlds.name(dimension),
				chunks.size(), near[0], near[1]);
		if (card.points() > 0) where += " · "
				+ Plural.get("polis.ui.recorded_points", card.points());
		Ui.fitted(g, font, where, head.x(), rows.row(FACT_H).y(), head.width(), -5856874);
		rows.gap(3);
		// The spans of the acts themselves, severity-coloured; the stay's whole span when there are none.
		List<SpanBar.Mark> marks = new ArrayList<>();
		// runs was refreshed by draw just before the head is drawn, so these marks match the rows
		// below.
		for (LogRows.Run run : runs)
			marks.add(new SpanBar.Mark(run.from(), run.to(), Palette.of(run.kind().severity())));
		if (marks.isEmpty())
			marks.add(new SpanBar.Mark(card.from(), card.to(), Palette.of(card.severity())));
		SpanBar.draw(g, font, rows.row(13), marks);
	}

	/** One run: severity bar, item glyph, the figure in an aligned column, the words, the clock, and a go
	 *  that centres the map where this happened; the coordinates show in the row's tooltip. */
	private void drawRun(Gfx g, Font font, Rect row, LogRows.Run run, RunLine laid, int mx, int my) {
		boolean hover = row.contains(mx, my) && list.contains(mx, my);
		if (hover) g.gradient(row.x(), row.y(), row.right(), row.bottom(), -14737635, -15132392);
		g.fill(row.x(), row.y(), row.x() + 2, row.bottom(), Palette.of(run.kind().severity()));
		int x = row.x() + 2 + 6, mid = row.y() + 1;
		net.minecraft.world.item.ItemStack glyph = LogText.stackOf(run.what());
		if (glyph != null) g.item(glyph, x, mid);
		x += 16 + 3;
		String count = LogText.signed(run.sign(), run.count());
		// The figure takes the act's severity colour, grey when the act carries none.
		int figure = run.kind().severity() == net.lordedex.law.OffenceKind.Severity.NONE ? -5856874
				: Palette.of(run.kind().severity());
		g.text(font, count, x + FIGURE - font.width(count), row.y() + 5, figure);
		x += FIGURE + 6;
		int wordY = row.y() + 5;
		for (String line : laid.words()) {
			g.text(font, line, x, wordY, run.restored() ? -7370113
					: hover ? -609188 : -856090);
			wordY += FACT_H;
		}
		Rect bin = new Rect(row.right() - GO, row.y() + 3, GO, GO);
		// The clock sits just left of the go.
		int clock = bin.x() - 6 - font.width(laid.clock());
		g.text(font, laid.clock(), clock, row.y() + 5, -7370113);
		boolean aim = bin.contains(mx, my);
		// The hover key is built from the run's start and position, so its fade follows the same
		// run from frame to frame.
		float lit = screen.hover("log-go:" + run.from() + ":" + run.x() + ":" + run.z(), aim);
		Skin.plate(g, bin, lit);
		Glyphs.draw(g, Glyphs.Mark.GOTO, bin.centerX(), bin.y() + bin.height() / 2,
				Skin.mix(-5856874, -609188, lit));
		// The whole row is registered as the go target, not only the plate.
		goRects.add(row);
		goRuns.add(run);
		if (hover) g.setTooltipForNextFrame(
				Component.translatable("polis.ui.log_run_goto", run.x(), run.y(), run.z()), mx, my);
	}

	/** Chunks stood in — the server's list for one's own stay, the stay's width retraced from the acts
	 *  for evidence that came without it. */
	private Set<Long> chunks() {
		Set<Long> chunks = new LinkedHashSet<>();
		PolisPayloads.LogSession held = answer();
		if (held != null) for (String pair : held.chunks()) {
			String[] f = pair.split(",");
			try {
				// A pair without a comma or with a non-number is skipped.
				chunks.add(packed(Integer.parseInt(f[0]), Integer.parseInt(f[1])));
			} catch (RuntimeException ignored) {
			}
		}
		if (chunks.isEmpty()) for (LogRows.Run run : runs)
			chunks.add(packed(Math.floorDiv(run.x(), 16), Math.floorDiv(run.z(), 16)));
		return chunks;
	}

	private int[] near() {
		// First run's position, else the head's anchor, else 0,0.
		if (!runs.isEmpty()) return new int[] {runs.get(0).x(), runs.get(0).z()};
		PolisPayloads.LogSession held = answer();
		LogRows.Stay stay = held == null ? null : LogRows.stay(held.head());
		return stay == null ? new int[] {0, 0} : new int[] {stay.anchorX(), stay.anchorZ()};
	}

	private static long packed(int cx, int cz) {
		// cx fills the high 32 bits; masking cz stops its sign from overwriting them. cx=1, cz=-1
		// gives 0x00000001FFFFFFFF.
		return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
	}

	boolean click(int mx, int my) {
		// Clicks outside the list are left for the rest of the screen.
		if (list == null || !list.contains(mx, my)) return false;
		// The subject's chip is tried first.
		if (headChip != null && headChip.click(mx, my, screen::follow)) return true;
		// goRects is filled during draw, so a click acts on the rows last drawn; forget clears
		// them.
		for (int i = 0; i < goRects.size(); i++) if (goRects.get(i).contains(mx, my)) {
			LogRows.Run run = goRuns.get(i);
			host.goTo(run.x(), run.z(), dimension);
			return true;
		}
		// The click is consumed as long as it lands on the list.
		return true;
	}

	boolean scroll(double mx, double my, double amount) {
		return list != null && list.contains(mx, my) && rows.scrollBy(amount);
	}

	boolean contains(double x, double y) {
		return page != null && page.contains(x, y);
	}

	void forget() {
		list = null;
		page = null;
		goRects.clear();
		goRuns.clear();
		headChip = null;
	}

	private void showOnMap() {
		List<long[]> chunks = new ArrayList<>();
		// Unpacks packed(): the arithmetic shift keeps cx's sign, the int cast keeps cz's.
		for (long key : chunks()) chunks.add(new long[] {(int) (key >> 32), (int) key});
		// Only possible with no server chunks and no runs; falls back to the chunk around near().
		if (chunks.isEmpty()) {
			int[] near = near();
			chunks.add(new long[] {Math.floorDiv(near[0], 16), Math.floorDiv(near[1], 16)});
		}
		SessionCard.Card card = head();
		host.showOnMap(new Overlay(dimension, chunks, card.name() + ", " + LogText.span(card.from(), card.to())));
	}

	private void openMore(Rect anchor) {
		SessionCard.Card card = head();
		List<Popover.Item> items = new ArrayList<>();
		UUID who = card.person(), self = ClientState.selfId();
		// Filing a case needs another person, a holder the player may bind, and that person among
		// the court's accusable entries.
		if (who != null && !who.equals(self) && ClientState.bindable(card.holder())
				&& CourtPane.accusable().stream().anyMatch(o -> o.value().equals(who.toString()))) {
			items.add(new Popover.Item(Component.translatable("polis.ui.file_case"), () ->
					screen.confirmComplaint(card.name(),
							() -> screen.sendSimple("case_file", who.toString()))));
		}
		if (mayRestore(card)) items.add(new Popover.Item(Component.translatable("polis.ui.log_restore"),
				() -> host.restore(sessionId, card.name())));
		if (who != null && !who.equals(self) && ClientState.catchable().containsKey(who))
			items.add(new Popover.Item(Component.translatable("polis.ui.fund_bounty"),
					() -> screen.fundBountyOn(who)));
		if (who != null && !who.equals(self))
			items.add(new Popover.Item(Component.translatable("polis.ui.new_contract"), screen::draftContract));
		// The nothing-to-do header appears only when no action qualified.
		List<String> header = items.isEmpty()
				? List.of(I18n.get("polis.ui.log_nothing_to_do")) : List.of();
		screen.openPopover(new Popover(card.name(), header, items, anchor.x(), anchor.bottom()));
	}

	private static final java.util.Set<net.lordedex.law.OffenceKind> RESTORABLE = java.util.EnumSet.of(
			net.lordedex.law.OffenceKind.BLOCK_BROKEN, net.lordedex.law.OffenceKind.BLOCK_PLACED,
			net.lordedex.law.OffenceKind.BLOCK_EXPLODED, net.lordedex.law.OffenceKind.BLOCK_CHANGED,
			net.lordedex.law.OffenceKind.BLOCK_BURNT, net.lordedex.law.OffenceKind.FLOWED_OVER);

	/** Only a live session not yet wholly restored, with a restorable act left, can be restored. A frozen
	 *  transcript carries no session. */
	private boolean mayRestore(SessionCard.Card card) {
		if (frozen() || sessionId == null || !ClientState.restoresLog() || card.whollyRestored()) return false;
		for (LogRows.Run run : runs) if (RESTORABLE.contains(run.kind()) && !run.restored()) return true;
		// Slots on the card can offer a restorable act even when no loaded run does.
		for (SessionCard.Slot slot : card.slots())
			if (RESTORABLE.contains(slot.kind())) return true;
		return false;
	}
}
