package net.lordedex.atmos.record;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.lordedex.api.SiteReport;

/**
 * What a site report records about a sealed room: its keeper, who wrote it, the
 * layer, the room's size, its unrated faces, whether it is frozen, the filter
 * rate and when it was written.
 *
 * <p>The per-hour rate is stored as whole hundredths.
 */
public record SiteReportData(UUID keeper, String writer, int layer, int cells, int unratedFaces,
        boolean frozen, int perHourHundredths, long writtenAt) {

    private static final double HUNDRED = 100.0;

    /**
     * These field names are the keys saved on item stacks; renaming one stops older reports from
     * loading. Stacks only merge when every field matches, so reports with different writtenAt
     * values never stack.
     */
    public static final Codec<SiteReportData> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("keeper").forGetter(SiteReportData::keeper),
            Codec.STRING.fieldOf("writer").forGetter(SiteReportData::writer),
            Codec.INT.fieldOf("layer").forGetter(SiteReportData::layer),
            Codec.INT.fieldOf("cells").forGetter(SiteReportData::cells),
            Codec.INT.fieldOf("unrated_faces").forGetter(SiteReportData::unratedFaces),
            Codec.BOOL.fieldOf("frozen").forGetter(SiteReportData::frozen),
            Codec.INT.fieldOf("per_hour_hundredths").forGetter(SiteReportData::perHourHundredths),
            Codec.LONG.fieldOf("written_at").forGetter(SiteReportData::writtenAt)
    ).apply(i, SiteReportData::new));

    /**
     * The network codec is built from the save codec, so clients always receive the same fields in
     * the same form.
     */
    public static final StreamCodec<ByteBuf, SiteReportData> STREAM = ByteBufCodecs.fromCodec(CODEC);

    /** Whole hundredths of a rate, the unit the component stores it in. */
    public static int hundredths(double perHour) {
        // Negative rates become zero before rounding to the nearest hundredth. For example, 2.5
        // becomes 250 and -1.0 becomes 0.
        return (int) Math.round(Math.max(0.0, perHour) * HUNDRED);
    }

    /** Back to filters per hour, as shown in the tooltip. */
    public double filtersPerHour() {
        // This undoes hundredths(), so 250 becomes 2.5. Anything finer than a hundredth was
        // already lost when the report was written.
        return perHourHundredths / HUNDRED;
    }

    /** Unwrap to the neutral payload for the ledger. */
    public SiteReport report() {
        // The ledger receives the rounded rate, the same figure the tooltip shows.
        return new SiteReport(keeper, writer, layer, cells, unratedFaces, frozen,
                filtersPerHour(), writtenAt);
    }
}
