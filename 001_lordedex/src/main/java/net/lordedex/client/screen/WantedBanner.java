package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * A banner of stance rows inside a sunken well. Each row is a thin coloured side rail,
 * a picture, a headline with an optional detail under it, and at most one right-hand
 * close (an action pill or a bare big figure), plus an optional small tile beside it.
 *
 * <p>{@link #place} fixes the geometry once, and {@link #build} and {@link #draw} both
 * read it, so the reserved space and the painted rows cannot disagree.
 */
final class WantedBanner {
	/** The panel width from which the banner is laid out tall (rows with their detail lines). */
	static final int TALL_FROM = 280;

	/** Most lines the headline wraps to. */
	private static final int HEAD_LINES = 2;
	/** Most lines the detail wraps to. */
	private static final int DETAIL_LINES = 2;
	/** The row picture's side. */
	private static final int PICTURE = 16;
	/**
	 * The side rail's width, the rule between rows, and the well's rim inset on every side.
	 */
	private static final int RAIL = 2;
	private static final int RULE = 2;
	private static final int RIM = 1;
	/** rail + gap + the picture + gap: where every text edge sits. */
	private static final int LEAD = RAIL + 6 + PICTURE + 7;

	/** The sample a bare figure's slot is sized by. */
	private static final String FIGURE_SAMPLE = "0:00";

	private WantedBanner() {
	}

	/**
	 * One row: a sprite, a rail colour, a headline and a detail, and at most one close.
	 * The close is either an {@code action + actionLabel} pill or a bare live figure
	 * ({@link Stance#withFigure}), never both.
	 *
	 * @param actionLabel the action pill's word; {@code null} = none
	 * @param figure the live figure; a supplier of {@code null} = none
	 * @param figureTip the figure's hover text (a lang key); empty = none
	 * @param tile a small pill placed left of the right slot; {@code null} = none
	 */
	record Stance(
			String sprite, int rail,
			Supplier<String> headline, Supplier<String> detail,
			String actionLabel, Function<Rect, PolisButton> action,
			Supplier<String> figure, String figureTip,
			Function<Rect, PolisButton> tile) {

		/**
		 * No close and no tile: the figure supplier gives null and the tip is empty, so place
		 * reserves no right slot.
		 */
		static Stance of(String sprite, int rail, Supplier<String> headline, Supplier<String> detail) {
			return new Stance(sprite, rail, headline, detail, null, null, () -> null, "", null);
		}

		Stance withAction(String label, Function<Rect, PolisButton> act) {
			return new Stance(sprite, rail, headline, detail, label, act, figure, figureTip, tile);
		}

		Stance withFigure(Supplier<String> value, String tooltip) {
			return new Stance(sprite, rail, headline, detail, actionLabel, action, value, tooltip, tile);
		}

		Stance withTile(Function<Rect, PolisButton> pill) {
			return new Stance(sprite, rail, headline, detail, actionLabel, action, figure, figureTip, pill);
		}
	}

	/**
	 * Where one row, its text block and its right-hand slots sit.
	 *
	 * @param tile the tile's slot; {@code null} when the row has none
	 */
	record Row(Stance stance, Rect rect, Rect text, Rect right, Rect tile, int headLines, int detailLines) {
	}

	/** The whole banner as placed: its area, its rows, and whether it was laid out tall. */
	record Placed(Rect area, List<Row> rows, boolean tall) {
		int height() {
			return area.height();
		}
	}

	/** Panel height for a row whose text is {@code lines} tall, never shorter than the picture. */
	static int rowHeight(int lines) {
		// Lines sit 10px apart and the last needs no trailing gap, so 1 line gives 6 + max(16, 9)
		// = 22 and 3 lines give 6 + 29 = 35.
		return 6 + Math.max(PICTURE, lines * 10 - 1);
	}

	/** Fix the banner's rows into {@code area} (full-width); it grows downward from {@code area.y}. */
	static Placed place(Font f, Rect area, List<Stance> rows, boolean tall) {
		var placed = new ArrayList<Row>();
		int w = area.width();
		int y = area.y() + RIM;
		for (int i = 0; i < rows.size(); i++) {
			Stance s = rows.get(i);
			// A row closes on an action pill or on a bare figure, never both.
			boolean pill = s.action() != null && s.actionLabel() != null;
			// The figure is read once here, so a figure that turns null later keeps its slot;
			// drawFigure then paints nothing there.
			boolean fitsFigure = !pill && s.figure().get() != null;
			int rw = pill
					? Ui.buttonWidth(f, s.actionLabel())
					: fitsFigure ? Gfx.bigWidth(f, FIGURE_SAMPLE, 2) : 0;
			// The right slot is capped at half the banner, so a long label cannot take the whole
			// text column.
			rw = Math.min(rw, Math.max(0, w / 2));
			int tw = s.tile() != null ? 18 : 0;
			// What is left for text after the lead, each slot with its 6px gap, and the right
			// margin and rim: at w = 300 with a 60px pill and a tile, 300 - 31 - 66 - 24 - 7 =
			// 172. Clamped at 0.
			int tx = Math.max(0, w - LEAD - (rw > 0 ? rw + 6 : 0)
					- (tw > 0 ? tw + 6 : 0) - 6 - 1);
			// An empty headline still takes one line, so every row keeps a text block.
			int head = Math.max(1, Ui.wrap(f, s.headline().get(), tx, HEAD_LINES).size());
			// The detail lines only take room in a tall banner.
			int detail = tall ? Ui.wrap(f, s.detail().get(), tx, DETAIL_LINES).size() : 0;
			int lines = head + detail;
			int h = rowHeight(lines);
			int textH = lines * 10 - 1;
			Rect row = new Rect(area.x() + RIM, y, w - RIM * 2, h);
			// The text block is centred in the row: at h = 22 and one line (textH = 9), it starts
			// 6px down.
			Rect text = new Rect(area.x() + LEAD, y + (h - textH) / 2, tx, textH);
			Rect right = null;
			if (rw > 0) {
				// A pill takes the button's height; a figure slot is a fixed 18.
				int rh = pill ? PolisButton.H : 18;
				right = new Rect(area.right() - RIM - 6 - rw, y + (h - rh) / 2, rw, rh);
			}
			Rect tile = null;
			if (tw > 0) {
				// The tile sits 6px left of the right slot, or against the right edge when there
				// is no slot.
				int right0 = right != null ? right.x() - 6 : area.right() - RIM - 6;
				tile = new Rect(right0 - tw, y + (h - PolisButton.H) / 2, tw, PolisButton.H);
			}
			placed.add(new Row(s, row, text, right, tile, head, detail));
			y += h;
			// Rules go only between rows, matching draw, which paints no rule under the last row.
			if (i < rows.size() - 1) {
				y += RULE;
			}
		}
		// The height runs from the top through the last row and adds the bottom rim.
		return new Placed(new Rect(area.x(), area.y(), area.width(), y + RIM - area.y()), placed, tall);
	}

	/** Materialise the row buttons into {@code screen}. */
	static void build(PolisScreen screen, Placed banner) {
		for (Row row : banner.rows()) {
			if (row.right() != null && row.stance().action() != null) {
				// The widget takes the same rect place reserved, so the button and the painted
				// slot line up.
				screen.addWidget(row.stance().action().apply(row.right()));
			}
			if (row.tile() != null) {
				screen.addWidget(row.stance().tile().apply(row.tile()));
			}
		}
	}

	/** Paint the banner: the well, then each row's rail, picture, text, figure and rule. */
	static void draw(Gfx g, Font f, Placed banner, int mouseX, int mouseY) {
		Skin.well(g, banner.area());
		List<Row> rows = banner.rows();
		for (int i = 0; i < rows.size(); i++) {
			Row b = rows.get(i);
			Rect rect = b.rect();
			Stance s = b.stance();
			g.fill(rect.x(), rect.y(), rect.x() + RAIL, rect.bottom(), s.rail()); // the side rail carries the accent
			g.icon(s.sprite(), rect.x() + RAIL + 6, rect.y() + (rect.height() - PICTURE) / 2);

			String headline = s.headline().get();
			String detail = s.detail().get();
			// The headline reads bright, the detail muted.
			var col = new Ui.Column(b.text());
			// The line counts fixed by place cap the painting, so the rows drawn fit the height
			// place reserved.
			for (String line : Ui.wrap(f, headline, b.text().width(), b.headLines())) {
				g.text(f, line, b.text().x(), col.row(10).y(), -856090);
			}
			for (String line : Ui.wrap(f, detail, b.text().width(), b.detailLines())) {
				g.text(f, line, b.text().x(), col.row(10).y(), -5856874);
			}

			// The close, painted after the text.
			drawFigure(g, f, b, mouseX, mouseY);

			if (i < rows.size() - 1) {
				Skin.rule(g, rect.x() + RAIL, rect.bottom(), rect.right());
			}
			// Text the wrapped lines could not show is offered whole on a hover card.
			boolean truncated = Ui.lineCount(f, headline, b.text().width()) > b.headLines()
					|| Ui.lineCount(f, detail, b.text().width()) > b.detailLines();
			// The hover area is the row up to its first right-hand slot.
			Rect hover = new Rect(rect.x(), rect.y(),
					(b.tile() != null ? b.tile().x() : b.right() == null ? rect.right() : b.right().x()) - rect.x(),
					rect.height());
			if (truncated && hover.contains(mouseX, mouseY)) {
				HoverCard.of(headline).text(detail).offer(g, mouseX, mouseY);
			}
		}
	}

	/** A bare figure close, right-aligned in the right slot, with its own tooltip when it has one. */
	private static void drawFigure(Gfx g, Font f, Row b, int mouseX, int mouseY) {
		Stance s = b.stance();
		if (b.right() == null || s.action() != null) {
			return; // no slot, or the slot holds an action pill
		}
		String value = s.figure().get();
		if (value == null) {
			return;
		}
		Rect right = b.right();
		// The figure is measured by its real value, not the "0:00" sample, so a wider value
		// reaches left past the slot.
		int width = Gfx.bigWidth(f, value, 2);
		g.bigText(f, value, right.right() - width, right.y(), -2857905, 2);
		// The tip shows only over the slot, and only when a key is set.
		if (right.contains(mouseX, mouseY) && !s.figureTip().isEmpty()) {
			g.setTooltipForNextFrame(Component.translatable(s.figureTip()), mouseX, mouseY);
		}
	}
}
