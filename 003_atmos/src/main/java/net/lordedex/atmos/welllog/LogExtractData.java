package net.lordedex.atmos.welllog;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.lordedex.api.WellLog;

/**
 * An extract of a well's log as carried on an item stack: where the well stands, its keeper, a serial,
 * the lines taken, and whether it has been filed or refused.
 */
public record LogExtractData(String seepId, String dimension, int x, int y, int z, UUID keeper,
		String keeperName, long serial, List<WellLog.Line> lines, boolean filed, boolean refused) {

	/**
	 * These field names are what saved stacks hold; renaming one stops older extracts from
	 * loading.
	 */
	private static final Codec<WellLog.Line> LINE = RecordCodecBuilder.create(i -> i.group(
			Codec.LONG.fieldOf("at").forGetter(WellLog.Line::at),
			Codec.STRING.fieldOf("actor").forGetter(WellLog.Line::actor),
			Codec.STRING.fieldOf("kind").forGetter(WellLog.Line::kind),
			Codec.STRING.fieldOf("what").forGetter(WellLog.Line::what),
			Codec.INT.fieldOf("count").forGetter(WellLog.Line::count))
			.apply(i, WellLog.Line::new));
	public static final Codec<LogExtractData> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.STRING.fieldOf("seep").forGetter(LogExtractData::seepId),
			Codec.STRING.fieldOf("dimension").forGetter(LogExtractData::dimension),
			Codec.INT.fieldOf("x").forGetter(LogExtractData::x),
			Codec.INT.fieldOf("y").forGetter(LogExtractData::y),
			Codec.INT.fieldOf("z").forGetter(LogExtractData::z),
			UUIDUtil.CODEC.fieldOf("keeper").forGetter(LogExtractData::keeper),
			Codec.STRING.fieldOf("keeper_name").forGetter(LogExtractData::keeperName),
			Codec.LONG.fieldOf("serial").forGetter(LogExtractData::serial),
			LINE.listOf().fieldOf("lines").forGetter(LogExtractData::lines),
			Codec.BOOL.optionalFieldOf("filed", false).forGetter(LogExtractData::filed),
			Codec.BOOL.optionalFieldOf("refused", false).forGetter(LogExtractData::refused))
			.apply(i, LogExtractData::new));
	/**
	 * The network form is the same codec, so clients get the same fields.
	 */
	public static final StreamCodec<ByteBuf, LogExtractData> STREAM = ByteBufCodecs.fromCodec(CODEC);

	public LogExtractData {
		// A null list becomes empty. List.copyOf gives an unmodifiable copy and rejects null
		// lines.
		lines = lines == null ? List.of() : List.copyOf(lines);
	}

	/** The extract as a well log record. */
	public WellLog log() {
		return new WellLog(seepId, dimension, x, y, z, keeper, keeperName, serial, lines);
	}

	/** Neither filed nor refused yet. */
	public boolean open() {
		return !filed && !refused;
	}

	/** The same extract, marked filed. */
	public LogExtractData file() {
		// Filing clears `refused` and refusing clears `filed`, so these two never leave both set.
		return new LogExtractData(seepId, dimension, x, y, z, keeper, keeperName, serial, lines, true, false);
	}

	/** The same extract, marked refused. */
	public LogExtractData refuse() {
		return new LogExtractData(seepId, dimension, x, y, z, keeper, keeperName, serial, lines, false, true);
	}
}
