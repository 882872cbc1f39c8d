package net.lordedex.atmos.weather;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.lordedex.api.SeepSeason;
import net.lordedex.atmos.AtmosConfig;

/**
 * {@code /polis_atmos weather} — the coming week's fronts as a table: the layer each is born in, the
 * layer it dies in, and the day and hour it starts and ends, followed by the shape's pace.
 */
public final class WeatherCommand {

	private WeatherCommand() {}

	public static void register(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.literal("polis_atmos")
				.then(Commands.literal("weather").executes(c -> table(c.getSource()))));
	}

	private static int table(CommandSourceStack source) {
		long now = System.currentTimeMillis();
		// Seven days from now, read from the held week's rule.
		List<FrontRule.Front> fronts = Weather.between(now, now + DAYS * DAY_MILLIS);
		FrontRule.Shape shape = AtmosConfig.frontShape();
		if (fronts.isEmpty()) {
			source.sendSuccess(() -> Component.translatable("polis_atmos.weather.none"), false);
			// Zero fronts gives a command result of 0; otherwise the result is the row count.
			return 0;
		}
		source.sendSuccess(() -> Component.translatable("polis_atmos.weather.title").withStyle(ChatFormatting.GOLD), false);
		for (FrontRule.Front front : fronts) {
			MutableComponent row = Component.translatable("polis_atmos.weather.row",
					Component.translatable(SeepSeason.dayKey(front.start())), clock(front.start()),
					layer(front.born()), layer(front.dies()),
					Component.translatable(SeepSeason.dayKey(front.end(shape))), clock(front.end(shape)));
			// Red marks fronts passing at the moment the command runs.
			source.sendSuccess(() -> row.withStyle(front.lives(shape, now) ? ChatFormatting.RED : ChatFormatting.GRAY),
					false);
		}
		// The width share prints as a whole percent: 0.25 gives 25.
		source.sendSuccess(() -> Component.translatable("polis_atmos.weather.pace",
				figure(shape.hoursPerLayer()), (int) Math.round(shape.widthShare() * 100)).withStyle(ChatFormatting.DARK_GRAY), false);
		return fronts.size();
	}

	/** A layer, named by its band — {@code polis.ui.dark_band_<layer>}. */
	private static Component layer(int layer) {
		return Component.translatable("polis.ui.dark_band_" + layer);
	}

	/** The hour and minute of day, UTC, of a real-time instant. */
	private static String clock(long millis) {
		// floorMod keeps instants before the epoch inside the day. For example, 90_061_000 ms
		// leaves 3_661_000, which is 61 minutes and prints "01:01".
		long minutes = Math.floorMod(millis, DAY_MILLIS) / 60_000L;
		return String.format(Locale.ROOT, "%02d:%02d", minutes / 60L, minutes % 60L);
	}

	/** A figure as it was set down — a whole number prints whole. */
	private static String figure(double value) {
		// For example, 3.0 prints "3" and 2.5 prints "2.50".
		return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.2f", value);
	}

	private static final long DAYS = 7L;
	private static final long DAY_MILLIS = 86_400_000L;
}
