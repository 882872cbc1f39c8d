package net.lordedex.land;

import net.lordedex.api.BoxRolls;
import net.lordedex.api.DarkZone;

/**
 * The rule deciding which loot is kept at a layer of the dark zone, asked through tags.
 */
public final class ZoneLoot {

	/**
	 * The tag groups the rule asks about.
	 */
	public enum Group {
		/** What the safe place keeps. */
		SAFE("loot/safe"),
		/** Vanilla items kept in the dark. */
		DARK_VANILLA("loot/dark_vanilla"),
		/** Items refused in the dark. */
		JUNK("loot/junk"),
		/** Items refused everywhere. */
		NEVER("loot/never");

		private final String path;

		Group(String path) {
			this.path = path;
		}

		/** The tag path of the group. */
		public String path() {
			return path;
		}
	}

	/**
	 * The tag questions the rule asks, without anything of a game behind them.
	 */
	public interface Tags<T> {
		/** Whether the thing stands in the group. */
		boolean in(T thing, Group group);

		/** Whether the thing is vanilla's. */
		boolean vanilla(T thing);

		/** Whether the thing belongs deeper than the layer. */
		boolean deeper(T thing, int layer);
	}

	/**
	 * Prefix of the tags naming what belongs deeper than a place.
	 */
	public static final String DEEPER = "loot/deeper_than/";

	/** The place name of layer -1. */
	public static final String SAFE_PLACE = "safe";

	private ZoneLoot() { }

	/**
	 * Whether a loot table is judged by the rule at all.
	 */
	public static boolean judged(String path) {
		return BoxRolls.box(path);
	}

	/**
	 * The name of a layer: the safe place for -1, otherwise the layer's word.
	 */
	public static String place(int layer) {
		// -1 is the safe place; every other layer indexes LAYER_WORDS directly.
		return layer == -1 ? SAFE_PLACE : DarkZone.LAYER_WORDS.get(layer);
	}

	/**
	 * Whether the rule keeps the thing at a layer. NEVER and what belongs deeper are refused everywhere; the safe place keeps only SAFE; in the dark, DARK_VANILLA is kept and otherwise only non-vanilla things outside JUNK.
	 */
	public static <T> boolean keeps(T thing, Tags<T> tags, int layer) {
		// NEVER and the deeper-than check come first, so they refuse a thing even when it is in
		// SAFE or DARK_VANILLA.
		if (tags.in(thing, Group.NEVER) || tags.deeper(thing, layer)) {
			return false;
		}
		if (layer == -1) {
			return tags.in(thing, Group.SAFE);
		}
		// DARK_VANILLA wins over JUNK and over the vanilla test.
		if (tags.in(thing, Group.DARK_VANILLA)) {
			return true;
		}
		// In the dark, a vanilla thing outside DARK_VANILLA is always refused.
		return !tags.vanilla(thing) && !tags.in(thing, Group.JUNK);
	}
}
