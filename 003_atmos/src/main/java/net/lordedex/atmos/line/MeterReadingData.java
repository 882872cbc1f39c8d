/*
 * Holds one pipeline meter reading as an immutable record that can sit on an item stack and cross
 * the network. CODEC maps each component to a named field for saving, and STREAM reuses that codec
 * for byte buffers, so both share one field layout. reading() joins the stored values with whoever
 * carries the sheet to build the PipelineReading sent to the ledger. refuse() returns a copy with
 * the refused flag set.
 */
package net.lordedex.atmos.line;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.lordedex.api.PipelineReading;

/**
 * A pipeline meter reading carried on paper until it is filed. The serial
 * identifies the reading.
 */
public record MeterReadingData(String pipeline,
                               UUID owner,
                               String ownerName,
                               String dimension,
                               int x,
                               int y,
                               int z,
                               long millibuckets,
                               long serial,
                               long takenAt,
                               boolean refused) {

    /**
     * Every field is required except "refused", which defaults to false, so data saved without
     * that field decodes as an unrefused reading.
     */
    public static final Codec<MeterReadingData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("pipeline").forGetter(MeterReadingData::pipeline),
            UUIDUtil.CODEC.fieldOf("owner").forGetter(MeterReadingData::owner),
            Codec.STRING.fieldOf("owner_name").forGetter(MeterReadingData::ownerName),
            Codec.STRING.fieldOf("dimension").forGetter(MeterReadingData::dimension),
            Codec.INT.fieldOf("x").forGetter(MeterReadingData::x),
            Codec.INT.fieldOf("y").forGetter(MeterReadingData::y),
            Codec.INT.fieldOf("z").forGetter(MeterReadingData::z),
            Codec.LONG.fieldOf("millibuckets").forGetter(MeterReadingData::millibuckets),
            Codec.LONG.fieldOf("serial").forGetter(MeterReadingData::serial),
            Codec.LONG.fieldOf("taken_at").forGetter(MeterReadingData::takenAt),
            Codec.BOOL.optionalFieldOf("refused", false).forGetter(MeterReadingData::refused))
            .apply(i, MeterReadingData::new));

    /**
     * Derived from CODEC rather than written field by field, so the network form can never drift
     * out of step with the saved form.
     */
    public static final StreamCodec<ByteBuf, MeterReadingData> STREAM =
            ByteBufCodecs.fromCodec(CODEC);

    /**
     * The bearer comes from the caller and is not stored here; the refused flag is not passed on,
     * since PipelineReading takes no such value.
     */
    public PipelineReading reading(UUID bearer, String bearerName) {
        return new PipelineReading(pipeline, owner, ownerName, bearer, bearerName,
                dimension, x, y, z, millibuckets, serial, takenAt);
    }

    /** The same reading, marked as refused. */
    public MeterReadingData refuse() {
        // Every other component is copied unchanged, so the refused copy keeps the same serial,
        // amount and position.
        return new MeterReadingData(pipeline, owner, ownerName, dimension, x, y, z,
                millibuckets, serial, takenAt, true);
    }
}
