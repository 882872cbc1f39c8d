package net.lordedex.land;

/**
 * How a way's toll is read off its title.
 */
public final class Ways {

	/** The toll allowed per index step. */
	public static final int MAX_TOLL = 64;

	private Ways() { }

	/**
	 * Whether the title is a way at all.
	 */
	public static boolean isWay(Title title) {
		return title != null && title.way();
	}

	/**
	 * The highest toll allowed at an index: {@link #MAX_TOLL} per step.
	 *
	 * <p>An index below the first reads as the first.
	 */
	public static int maxToll(int index) {
		// Indexes below 1 count as 1: index 0 and index 1 both allow 64, and index 3 allows 192.
		return MAX_TOLL * Math.max(1, index);
	}

	/**
	 * The title's toll; zero for anything that is not a way.
	 */
	public static int tollOf(Title title) {
		return isWay(title) ? title.toll() : 0;
	}

	/**
	 * Whether the title is a way whose toll is no more than the cap.
	 */
	public static boolean tollAtMost(Title title, int cap) {
		// A title that is not a way fails whatever the cap.
		return isWay(title) && tollOf(title) <= cap;
	}
}
