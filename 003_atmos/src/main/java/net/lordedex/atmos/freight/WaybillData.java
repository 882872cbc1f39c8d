/*
 * An immutable record stored on a waybill stack as an item component. CODEC saves it with the
 * stack and STREAM sends it to clients, built from that same codec. payload rebuilds the string
 * the signature covers, bill turns it into the API's Waybill with a custody the caller supplies,
 * and refuse returns a flagged copy.
 */
package net.lordedex.atmos.freight;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.lordedex.api.Waybill;

/**
 * A waybill's contents as an item component. Nothing here is secret; the signature is an HMAC over
 * {@link #payload()}.
 */
public record WaybillData(
        String termId,
        String itemId,
        int count,
        String dimension,
        int x, int y, int z,
        long serial,
        long issuedAt,
        String signature,
        boolean refused
) {
    /**
     * Every field is required except refused, which defaults to false, so a stack saved without it
     * decodes as not refused.
     */
    public static final Codec<WaybillData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("term").forGetter(WaybillData::termId),
            Codec.STRING.fieldOf("item").forGetter(WaybillData::itemId),
            Codec.INT.fieldOf("count").forGetter(WaybillData::count),
            Codec.STRING.fieldOf("dimension").forGetter(WaybillData::dimension),
            Codec.INT.fieldOf("x").forGetter(WaybillData::x),
            Codec.INT.fieldOf("y").forGetter(WaybillData::y),
            Codec.INT.fieldOf("z").forGetter(WaybillData::z),
            Codec.LONG.fieldOf("serial").forGetter(WaybillData::serial),
            Codec.LONG.fieldOf("issued_at").forGetter(WaybillData::issuedAt),
            Codec.STRING.fieldOf("signature").forGetter(WaybillData::signature),
            Codec.BOOL.optionalFieldOf("refused", false).forGetter(WaybillData::refused)
    ).apply(instance, WaybillData::new));

    public static final StreamCodec<ByteBuf, WaybillData> STREAM = ByteBufCodecs.fromCodec(CODEC);

    /**
     * The signature and refused flag are left out of the signed string, so a refused copy still
     * verifies against its signature.
     */
    public String payload() {
        return WaybillSeal.payload(termId, itemId, count, dimension, x, y, z, serial, issuedAt);
    }

    /**
     * Custody is not stored on the stack; fileCarried passes the value WaybillSeal.custody worked
     * out from the seal and the ledger.
     */
    public Waybill bill(int custody) {
        return new Waybill(termId, itemId, count, dimension, x, y, z, serial, custody, issuedAt);
    }

    /** The same waybill, marked as refused. */
    public WaybillData refuse() {
        return new WaybillData(termId, itemId, count, dimension, x, y, z, serial, issuedAt, signature, true);
    }
}
