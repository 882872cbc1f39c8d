package net.lordedex.atmos.welllog;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.lordedex.api.WellLog;

/**
 * One line of the well's log as text: a UTC stamp and a sentence chosen by the line's kind, with the
 * block's name in place of its id where one is known.
 */
public final class LogLines {

	/**
	 * Month, day and time in UTC, with no year.
	 */
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("MM-dd HH:mm", Locale.ROOT)
			.withZone(ZoneOffset.UTC);

	private LogLines() {}

	public static MutableComponent line(WellLog.Line line) {
		// A "killed" line names its target as written; other kinds name a block.
		Object what = "killed".equals(line.kind()) ? line.what() : blockName(line.what());
		// A blank actor picks the "_unseen" key. The arguments are actor, target and count, in
		// that order.
		MutableComponent said = Component.translatable(key(line.kind(), line.actor().isBlank()), line.actor(), what, line.count());
		return Component.translatable("polis_atmos.log_extract.line", STAMP.format(Instant.ofEpochMilli(line.at())), said);
	}

	private static String key(String kind, boolean unseen) {
		return "polis_atmos.log_extract.kind." + switch (kind) {
			case "blew" -> unseen ? "blew_unseen" : "blew";
			case "cut_started" -> unseen ? "cut_started_unseen" : "cut_started";
			case "cut_done" -> unseen ? "cut_done_unseen" : "cut_done";
			case "fed" -> unseen ? "fed_unseen" : "fed";
			case "killed" -> unseen ? "killed_unseen" : "killed";
			case "broke" -> unseen ? "broke_unseen" : "broke";
			// Any kind not listed above reads as "opened".
			default -> unseen ? "opened_unseen" : "opened";
		};
	}

	private static Object blockName(String id) {
		var key = ResourceLocation.tryParse(id);
		// An id that does not parse, or names no registered block, is shown as raw text.
		if (key != null && BuiltInRegistries.BLOCK.containsKey(key)) return BuiltInRegistries.BLOCK.get(key).getName();
		return id;
	}
}
