package net.lordedex.client.screen;

import net.minecraft.client.resources.language.I18n;

/** The player's word for a dimension. */
final class Worlds {
	private Worlds() {
	}

	/**
	 * A dimension's display name: the three stock worlds are translated, any other
	 * dimension id is shown as it is, and a missing or empty id gives an empty string.
	 */
	static String name(String dimension) {
		// Null and empty ids both give an empty name.
		if (dimension == null || dimension.isEmpty()) {
			return "";
		}
		return switch (dimension) {
			case "minecraft:overworld" -> I18n.get("polis.ui.world_overworld");
			case "minecraft:the_nether" -> I18n.get("polis.ui.world_nether");
			case "minecraft:the_end" -> I18n.get("polis.ui.world_end");
			// Any other id is shown raw, namespace included.
			default -> dimension;
		};
	}
}
