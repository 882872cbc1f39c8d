package net.lordedex.client.screen;

import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.ClientState;
import net.lordedex.client.Faces;
import net.lordedex.client.Standing;
import net.lordedex.law.Hex;
import net.lordedex.law.RenegadeKind;
import net.lordedex.money.Currency;

/**
 * One card on the wanted board: its height, colour, painting, text lines and hover card.
 * Every figure comes from the client's snapshot ({@link ClientState.MarkRow}) and
 * {@link RenegadeKind}'s ladder rather than being derived here.
 */
final class WantedPoster {
	/** The face's side, passed to {@link Avatar}. */
	private static final int FACE = 24;
	/** The bounty and hex pictures' side. */
	private static final int PICTURE = 16;
	/** Ladder pips: side and step. */
	private static final int PIP = 5;
	/**
	 * A 5px pip plus a 2px gap.
	 */
	private static final int PIP_STEP = 7;
	/** The window meter's height and the narrowest it is drawn. */
	private static final int BAR_H = 5;
	private static final int BAR_MIN = 24;
	/** Milliseconds in a second. */
	private static final long SECOND = 1000L;

	private WantedPoster() {
	}

	/** A card's minimum width. */
	static final int CARD_MIN = 200;

	/** The card's padding. */
	private static final int PAD = 4;
	/** Text offsets measured from the card's content top. */
	private static final int NAME_Y = 3;
	private static final int PILL_Y = 15; // under the name
	/**
	 * The pips sit 2px below the pill's top so they read level with it.
	 */
	private static final int PIP_Y = 17;
	/** The bounty side's own rows ({@link #drawBounty}). */
	private static final int OWES_Y = 18;
	/**
	 * Plain rows, used when there is no bounty or the figure is too wide to draw large.
	 */
	private static final int OWES_Y_PLAIN = 15;
	private static final int FIGURE_Y_PLAIN = 5;
	private static final int READING_Y = 4; // inside the 19px hex band

	/** One poster: whose it is, their mark, where they were last seen, and whether it is the viewer's own. */
	record Poster(UUID id, ClientState.MarkRow mark, Reading reading, boolean mine) {
		boolean hot() {
			return mark.hunted();
		}

		/** Hunted at the top rung of the ladder. */
		boolean manhunt() {
			// Any rung at or above the top counts as a manhunt.
			return hot() && mark.rung() >= RenegadeKind.top();
		}

		/** Hunted, but with no running hunt window. */
		boolean paused() {
			// A hunted mark with no end time (0 or less) has no window running.
			return hot() && mark.hotUntil() <= 0L;
		}

		/** The mark stands for a killing (the ladder and its pips apply), not for debt. */
		boolean killing() {
			// A mark with no kind but a victim also counts as a killing.
			return "BLOOD".equals(mark.kind()) || (mark.kind().isEmpty() && !mark.victimName().isEmpty());
		}

		/** Sort order: manhunts first, then the hunted, then the rest. */
		int rank() {
			return manhunt() ? 0 : hot() ? 1 : 2;
		}
	}

	/** Card height: pad + face + 3 + a 10px line + 3 + a 10px line + the hex band when there is a reading + pad. */
	static int height(Poster poster) {
		// The two 10px lines with their 3px gaps are the why and window rows draw steps through;
		// the 19px band is added only when there is a reading to draw.
		return PAD + Avatar.outer(FACE) + 3 + 10 + 3 + 10 + (poster.reading() == null ? 0 : 19) + PAD;
	}

	/** The card's colour: one for paused, one for hunted, one for the rest. */
	static int colour(Poster poster) {
		if (poster.paused()) {
			return -8685457;
		}
		return poster.hot() ? -2857905 : -609188;
	}

	/** The mark's state in words. */
	static String state(Poster poster) {
		// Manhunt is tested before paused, so a paused mark at the top rung still reads as a
		// manhunt.
		return poster.manhunt() ? I18n.get("polis.ui.wanted_state_manhunt")
				: poster.paused() ? I18n.get("polis.ui.wanted_state_paused")
				: I18n.get(poster.hot() ? "polis.ui.wanted_state_hunted" : "polis.ui.wanted_state_debt");
	}

	/**
	 * Paint one card at {@code card}: the face, name, state pill and rung pips, the bounty
	 * on the right, the why line, the window line with its meter, and the last reading.
	 */
	static void draw(Gfx g, Font f, Rect card, Poster poster, float hot) {
		ClientState.MarkRow mark = poster.mark();
		int tint = colour(poster);
		// The card and its side rail in the state's colour.
		Skin.card(g, card, hot, false, tint);
		// A 2px side rail.
		g.fill(card.x(), card.y(), card.x() + 2, card.bottom(), tint);
		// The viewer's own card gets a frame.
		if (poster.mine()) {
			Skin.frame(g, card, -2063318);
		}
		int left = card.x() + PAD;
		int top = card.y() + PAD;
		int width = card.width() - PAD * 2;
		int right = card.right() - PAD;
		Avatar.draw(g, poster.id(), mark.name(), left, top, FACE, Faces.online(poster.id()));
		// The bounty takes at most half the width at the right; the name and state fit what is left.
		int bounty = drawBounty(g, f, poster, right, top, width / 2);
		int nameX = left + Avatar.outer(FACE) + 6;
		// Clamped at 0 so a wide bounty cannot give the name a negative width.
		int nameW = Math.max(0, right - bounty - 6 - nameX);
		Ui.fitted(g, f, mark.name(), nameX, top + NAME_Y, nameW, -856090);
		int pillW = Skin.pill(g, f, nameX, top + PILL_Y, state(poster), tint, nameW);
		if (poster.killing()) {
			// The pips start 6px after the pill and must end inside the name's width, or drawPips
			// draws none.
			drawPips(g, nameX + pillW + 6, top + PIP_Y, nameX + nameW, mark.rung());
		}
		int y = top + Avatar.outer(FACE) + 3;
		Ui.fitted(g, f, why(poster), left, y, width, -5856874);
		y += 13;
		String window = window(poster);
		// A running hunt's window reads bright; everything else muted.
		Ui.fitted(g, f, window, left, y, width,
					poster.hot() && !poster.paused() ? -856090 : -7370113);
		// The meter follows the window words when there is room for it.
		float meter = windowShare(poster);
		// -1 means no meter; see windowShare.
		if (meter >= 0) {
			// The meter starts 6px after the window words; words wider than the card count as the
			// full width.
			int meterX = left + Math.min(f.width(window), width) + 6;
			int mavail = left + width - meterX;
			if (mavail >= BAR_MIN) {
				Skin.meter(g, new Rect(meterX, y + 2, mavail, BAR_H), meter, -2857905);
			}
		}
		// The last reading: a hex picture and where it points.
		Reading reading = poster.reading();
		if (reading != null) {
			y += 13;
			g.icon("hex", left, y);
			Ui.fitted(g, f, where(reading), left + PICTURE + 3, y + READING_Y,
					Math.max(0, width - PICTURE - 3), -856090);
		}
	}

	/**
	 * The bounty, right-anchored at {@code right} and no wider than {@code most}: a
	 * "no bounty" word when the pool is empty, otherwise the bounty picture and figure
	 * (large when it fits), and the owed amount under it when there is one. Returns the
	 * width used.
	 */
	private static int drawBounty(Gfx g, Font f, Poster poster, int right, int y, int most) {
		ClientState.MarkRow mark = poster.mark();
		// Empty when nothing is owed, so its width adds nothing below.
		String owed = mark.owed() > 0 ? I18n.get("polis.ui.wanted_owes", Currency.format(mark.owed())) : "";
		if (mark.pool() <= 0) {
			String card = I18n.get("polis.ui.wanted_no_bounty");
			int w = Math.min(most, Math.max(f.width(card), f.width(owed)));
			Ui.numberRight(g, f, new Rect(right - w, y + NAME_Y, w, 9),
					card, -7370113);
			if (!owed.isEmpty()) {
				Ui.numberRight(g, f, new Rect(right - w, y + OWES_Y_PLAIN, w, 9),
						owed, -5856874);
			}
			return w;
		}
		String figure = Currency.format(mark.pool());
		// Large scale when the picture, gap and big figure fit in {@code most}.
		int block = PICTURE + 3 + Gfx.bigWidth(f, figure, 2);
		// Drawn large only when the picture, gap and doubled figure fit in the half width.
		boolean large = block <= most;
		int fit = large ? block : PICTURE + 3 + f.width(figure);
		int w = Math.min(most, Math.max(fit, f.width(owed)));
		// When the owed line is wider than the figure block, the block still hugs the right edge.
		int x = right - Math.min(fit, w);
		g.icon("hud/bounty", x, y + 1);
		if (large) {
			g.bigText(f, figure, x + PICTURE + 3, y, -856090, 2);
		} else {
			Ui.fitted(g, f, figure, x + PICTURE + 3, y + FIGURE_Y_PLAIN,
					Math.max(0, right - x - PICTURE - 3), -856090);
		}
		if (!owed.isEmpty()) {
			Ui.numberRight(g, f, new Rect(right - w, y + OWES_Y, w, 9), owed, -5856874);
		}
		return w;
	}

	/**
	 * The ladder, one pip per rung: rungs up to {@code rung} filled, the rest outlined.
	 * Nothing is drawn when the pips would run past {@code limit}.
	 */
	private static void drawPips(Gfx g, int x, int y, int limit, int rung) {
		// Rungs run 0 to top, so there are top + 1 pips.
		int count = RenegadeKind.top() + 1;
		// The row spans count * 7 - 2, since the last pip has no trailing gap: 5 pips take 33px.
		if (x + count * PIP_STEP - 2 > limit) {
			return;
		}
		for (int n = 0; n < count; n++) {
			int px = x + n * PIP_STEP;
			// Rung 0 fills the first pip, so the rung's own pip is always filled.
			if (n <= rung) {
				g.fill(px, y, px + PIP, y + PIP, -2857905);
			} else {
				g.outline(px, y, PIP, PIP, -11119281);
			}
		}
	}

	/** Why this player is wanted: the victim when there is one, else the mark's kind, else the killing count. */
	static String why(Poster poster) {
		ClientState.MarkRow mark = poster.mark();
		if (!mark.victimName().isEmpty()) {
			// A victim takes precedence over the kind.
			return Plural.get("polis.ui.wanted_killed", mark.killings(), mark.victimName(), mark.killings());
		}
		if ("OUTLAW".equals(mark.kind())) {
			return I18n.get("polis.ui.wanted_sentenced");
		}
		if ("FLIGHT".equals(mark.kind())) {
			return I18n.get("polis.ui.wanted_fled");
		}
		// Empty when no reason applies, leaving the line blank.
		return mark.killings() > 0 ? Plural.get("polis.ui.wanted_killings", mark.killings()) : "";
	}

	/** The window in words ({@link Ui#duration}): paused, time left on the hunt, time until it lapses, or until paid. */
	static String window(Poster poster) {
		ClientState.MarkRow mark = poster.mark();
		if (poster.paused()) {
			return I18n.get("polis.ui.wanted_window_paused");
		}
		// Both countdowns clamp at zero, so an overdue window reads as no time left instead of a
		// negative span.
		return poster.hot() ? I18n.get("polis.ui.wanted_window_left", Ui.duration(Math.max(0, mark.hotUntil() - ClientState.now())))
				: mark.lapseAt() > 0 ? I18n.get("polis.ui.wanted_lapses", Ui.duration(Math.max(0, mark.lapseAt() - ClientState.now())))
				: I18n.get("polis.ui.wanted_until_paid");
	}

	/**
	 * The share of the hunt window left, against the rung's full window
	 * ({@link RenegadeKind#step}), or {@code -1} when there is no meter to draw
	 * (not a running hunt for a killing, or no window length).
	 */
	private static float windowShare(Poster poster) {
		if (!poster.hot() || poster.paused() || !poster.killing()) {
			return -1.0F;
		}
		// Each rung has its own full window.
		long window = RenegadeKind.step(poster.mark().rung()).window();
		if (window <= 0) {
			return -1.0F;
		}
		long left = Math.max(0, poster.mark().hotUntil() - ClientState.now());
		// Clamped at 1 when more time is left than the rung's window: 30000 ms left of 60000 gives
		// 0.5.
		return Math.min(1.0F, left / (float) window);
	}

	/** Where the reading points (or that it was in another world) and how old it is. */
	static String where(Reading reading) {
		// A direction is given only within the viewer's own dimension.
		String hex = reading.dimension().equals(ClientState.dimension())
				? Standing.toward(reading.cell())
				: I18n.get("polis.ui.wanted_other_world");
		return I18n.get("polis.ui.wanted_reading", hex, reading.ageSeconds());
	}

	/** The hover card: the name and state, then a row per figure, the reading when there is one, and an open hint. */
	static HoverCard card(Poster poster) {
		ClientState.MarkRow mark = poster.mark();
		var card = HoverCard.of(mark.name() + " — " + state(poster));
		if (poster.killing()) {
			card.row(I18n.get("polis.ui.wanted_card_rung"),
					I18n.get("polis.ui.wanted_card_rung_value", mark.rung() + 1, RenegadeKind.top() + 1), -2857905);
		}
		card.row(I18n.get("polis.ui.wanted_card_hunt"), window(poster), -856090);
		if (mark.owed() > 0) {
			card.row(I18n.get("polis.ui.wanted_card_owes"), Currency.format(mark.owed()), -856090);
		}
		card.row(I18n.get("polis.ui.wanted_card_bounty"), Currency.format(mark.pool()), -856090);
		card.row(I18n.get("polis.ui.wanted_card_killings"), String.valueOf(mark.killings()), -856090);
		if (!mark.victimName().isEmpty()) {
			card.row(I18n.get("polis.ui.wanted_card_victim"), mark.victimName(), -856090);
		}
		Reading reading = poster.reading();
		if (reading != null) {
			Hex hex = reading.cell();
			card.row(I18n.get("polis.ui.wanted_card_area"), I18n.get("polis.ui.wanted_card_across", hex.across()), -856090);
			// Seconds back to milliseconds for Ui.duration: 90 s becomes 90000.
			card.row(I18n.get("polis.ui.wanted_card_seen"), I18n.get("polis.ui.wanted_card_ago", Ui.duration(reading.ageSeconds() * SECOND)), -856090);
		}
		return card.text(I18n.get("polis.ui.wanted_card_open"));
	}

	/** Where a player was last seen: the dimension and the hex cell. */
	record Reading(UUID of, String dimension, Hex cell) {
		/** Seconds since the reading was seen, or 0 when it has no time. */
		int ageSeconds() {
			long at = ClientState.readingSeenAt(of);
			// A seen time later than now gives 0, and whole seconds are cut down, not rounded.
			return at <= 0 ? 0 : (int) Math.max(0, (ClientState.now() - at) / SECOND);
		}
	}
}
