/*
 * Holds one survey report's contents and two ways to serialize it: CODEC writes the five fields
 * under named keys for saved item data, and STREAM writes the same fields in a fixed order for
 * network packets.
 */
package net.lordedex.atmos.oil;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * What a survey report holds: the seep, its layer, who surveyed it and when.
 */
public record SurveyData(String seepId, int layer, UUID surveyorId, String surveyor, long surveyedAt) {
	/**
	 * Each field uses fieldOf, which makes it required, so saved data missing any of the five keys
	 * fails to decode rather than taking a default.
	 */
	public static final Codec<SurveyData> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.STRING.fieldOf("seep").forGetter(SurveyData::seepId),
			Codec.INT.fieldOf("layer").forGetter(SurveyData::layer),
			UUIDUtil.CODEC.fieldOf("surveyor_id").forGetter(SurveyData::surveyorId),
			Codec.STRING.fieldOf("surveyor").forGetter(SurveyData::surveyor),
			Codec.LONG.fieldOf("surveyed_at").forGetter(SurveyData::surveyedAt)).apply(i, SurveyData::new));

	/**
	 * Fields go on the wire in the listed order; layer and time use variable-length encoding, so
	 * small non-negative values take fewer bytes.
	 */
	public static final StreamCodec<io.netty.buffer.ByteBuf, SurveyData> STREAM = StreamCodec.composite(
			ByteBufCodecs.STRING_UTF8, SurveyData::seepId,
			ByteBufCodecs.VAR_INT, SurveyData::layer,
			UUIDUtil.STREAM_CODEC, SurveyData::surveyorId,
			ByteBufCodecs.STRING_UTF8, SurveyData::surveyor,
			ByteBufCodecs.VAR_LONG, SurveyData::surveyedAt,
			SurveyData::new);
}
