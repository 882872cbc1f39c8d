package net.lordedex.client.screen;

import net.lordedex.client.ClientState;
import net.lordedex.land.Title;

/**
 * The map's washes: each a legend word, a base colour, the fill alpha, and how it is
 * drawn ({@link Form}). {@link #of} picks a plot's wash, most specific first.
 */
public enum Wash {
	/** A corridor plot. */
	CORRIDOR("polis.ui.legend_corridor", 0xFFCC79A7, 0x8C),

	/** Ground the viewer is barred from. */
	SHUT("polis.ui.legend_shut", 0xFFD4644F, 0x99),

	/** Derelict ground. */
	DERELICT("polis.ui.legend_derelict", 0xFFF6B45C, 0x88),

	/** Ground the viewer can bind. */
	YOURS("polis.ui.legend_yours", 0xFF5ED3AE, 0x4C),

	/** Anything else. */
	OTHER("polis.ui.legend_other", 0xFF7B786F, 0x3C),

	/** A way, drawn hatched. */
	WAY("polis.ui.legend_way", 0xFF7CC7EF, 0xCC, Form.HATCH),

	/** A toll way, drawn hatched. */
	WAY_TOLL("polis.ui.legend_way_toll", 0xFF8A7DFF, 0xCC, Form.HATCH),

	/** For sale, drawn as a frame. */
	FOR_SALE("polis.ui.legend_sale", 0xFFF2EFE6, 0xCC, Form.FRAME);

	/** How a wash is drawn: a fill, a hatch, or a frame. */
	public enum Form {
		FILL, HATCH, FRAME
	}

	/** The wash's legend word (a lang key). */
	private final String label;
	private final int base;
	private final int colour;
	private final Form form;

	/**
	 * Washes without a form are plain fills.
	 */
	Wash(String label, int colour, int alpha) {
		this(label, colour, alpha, Form.FILL);
	}

	Wash(String label, int colour, int alpha, Form form) {
		this.label = label;
		this.base = colour;
		// The alpha is applied once here; base keeps the opaque colour for legend swatches.
		this.colour = Ui.withAlpha(colour, alpha);
		this.form = form;
	}

	/** How the wash is drawn (see {@link Form}). */
	public Form form() {
		return form;
	}

	/** The legend word's lang key. */
	public String label() {
		return label;
	}

	/** The ARGB fill: the base at the wash's alpha. */
	public int colour() {
		return colour;
	}

	/** The full-opacity base colour. */
	public int base() {
		return base;
	}

	/**
	 * True only for the hatched form; frames and fills are both false.
	 */
	public boolean hatched() {
		return form == Form.HATCH;
	}

	/** The plot's wash; {@link #OTHER} when there is no title. */
	public static Wash of(Title title) {
		if (title == null) {
			return OTHER;
		}
		// Order matters: a corridor wins over barred, barred over derelict, derelict over
		// bindable. The way and sale washes are never returned here.
		if (ClientState.onCorridor(title)) {
			return CORRIDOR;
		}
		if (ClientState.barredFrom(title)) {
			return SHUT;
		}
		if (title.derelict()) {
			return DERELICT;
		}
		return ClientState.bindable(title) ? YOURS : OTHER;
	}
}
