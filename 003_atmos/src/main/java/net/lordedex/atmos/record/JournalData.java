/*
 * Data stored on a field journal: the dead player's name, layer, depth in hundreds of blocks, a
 * cause translation key and the death time in millis. CODEC saves it with the stack and STREAM
 * sends it over the network.
 */
package net.lordedex.atmos.record;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record JournalData(String dead, int layer, int depthHundreds, String cause, long diedAt) {

    /**
     * These field names are the saved keys. Renaming one stops older saved stacks from decoding.
     */
    public static final Codec<JournalData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("dead").forGetter(JournalData::dead),
            Codec.INT.fieldOf("layer").forGetter(JournalData::layer),
            Codec.INT.fieldOf("depth_hundreds").forGetter(JournalData::depthHundreds),
            Codec.STRING.fieldOf("cause").forGetter(JournalData::cause),
            Codec.LONG.fieldOf("died_at").forGetter(JournalData::diedAt)
    ).apply(i, JournalData::new));

    /**
     * The getters must stay in the same order as the constructor arguments, because composite
     * passes decoded values positionally.
     */
    public static final StreamCodec<ByteBuf, JournalData> STREAM = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, JournalData::dead,
            ByteBufCodecs.VAR_INT, JournalData::layer,
            ByteBufCodecs.VAR_INT, JournalData::depthHundreds,
            ByteBufCodecs.STRING_UTF8, JournalData::cause,
            ByteBufCodecs.VAR_LONG, JournalData::diedAt,
            JournalData::new
    );

    private static final float HUNDRED = 100.0F;

    /**
     * Example: 1250 blocks gives 12.5, which rounds to 13. 149 gives 1. -150 gives -1.5, which
     * Math.round takes to -1.
     */
    public static int hundreds(int blocks) {
        return Math.round(blocks / HUNDRED);
    }
}
