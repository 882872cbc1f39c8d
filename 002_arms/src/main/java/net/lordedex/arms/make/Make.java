/*
 * Carries a piece's stamp in two forms. CODEC saves it with the stack by field name, and
 * STREAM_CODEC sends it over the network in a fixed order that the reader must match.
 */
package net.lordedex.arms.make;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * A piece's stamp: its grade, the seed its fixed draws come from, and the base durability repairs wear down
 * (before a masterwork's bonus).
 */
public record Make(Grade grade, long seed, int baseMax) {

	/**
	 * Saves the grade by name; a base_max below 1 fails to decode.
	 */
	public static final Codec<Make> CODEC = RecordCodecBuilder.create(i -> i.group(
			Grade.CODEC.fieldOf("grade").forGetter(Make::grade),
			Codec.LONG.fieldOf("seed").forGetter(Make::seed),
			Codec.intRange(1, Integer.MAX_VALUE).fieldOf("base_max").forGetter(Make::baseMax))
		.apply(i, Make::new));

	public static final StreamCodec<RegistryFriendlyByteBuf, Make> STREAM_CODEC = StreamCodec.of(
		(buffer, make) -> {
			// The grade is sent as its ordinal, so reordering Grade changes what a sent number
			// means.
			buffer.writeVarInt(make.grade().ordinal());
			buffer.writeLong(make.seed());
			buffer.writeVarInt(make.baseMax());
		},
		buffer -> {
			int grade = buffer.readVarInt();
			// An ordinal outside the enum, such as 4 with four grades, is rejected before it can
			// index past the array.
			if (grade < 0 || grade >= Grade.values().length) {
				throw new DecoderException("Unknown grade " + grade);
			}
			// Arguments are evaluated left to right, so the seed is read before base_max, matching
			// the write order.
			return new Make(Grade.values()[grade], buffer.readLong(), buffer.readVarInt());
		});
}
