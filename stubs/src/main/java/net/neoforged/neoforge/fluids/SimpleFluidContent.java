// Stand-in for NeoForge's SimpleFluidContent: a fluid kept as an item's data.
package net.neoforged.neoforge.fluids;

import com.mojang.serialization.Codec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Equality here is identity only; NeoForge's class compares the held fluid stacks.
 */
public final class SimpleFluidContent {
    public static final SimpleFluidContent EMPTY = new SimpleFluidContent(FluidStack.EMPTY);
    /**
     * Encodes only the fluid id and amount, so data components are lost; NeoForge encodes the full
     * fluid stack.
     */
    public static final Codec<SimpleFluidContent> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(SimpleFluidContent::id),
            Codec.INT.fieldOf("amount").forGetter(SimpleFluidContent::getAmount)).apply(i, SimpleFluidContent::of));
    public static final StreamCodec<RegistryFriendlyByteBuf, SimpleFluidContent> STREAM_CODEC = StreamCodec.composite(
            net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8, SimpleFluidContent::id,
            net.minecraft.network.codec.ByteBufCodecs.VAR_INT, SimpleFluidContent::getAmount, SimpleFluidContent::of);

    private final FluidStack fluid;

    private SimpleFluidContent(FluidStack fluid) {
        this.fluid = fluid;
    }

    private String id() { return String.valueOf(net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(fluid.getFluid())); }

    private static SimpleFluidContent of(String id, int amount) {
        var fluid = net.minecraft.core.registries.BuiltInRegistries.FLUID.get(net.minecraft.resources.ResourceLocation.tryParse(id));
        return fluid == null ? EMPTY : copyOf(new FluidStack(fluid, amount));
    }

    public static SimpleFluidContent copyOf(FluidStack fluid) { return fluid.isEmpty() ? EMPTY : new SimpleFluidContent(fluid.copy()); }

    public FluidStack copy() { return fluid.copy(); }

    public boolean isEmpty() { return fluid.isEmpty(); }

    public int getAmount() { return fluid.getAmount(); }

    public net.minecraft.world.level.material.Fluid getFluid() { return fluid.getFluid(); }
}
