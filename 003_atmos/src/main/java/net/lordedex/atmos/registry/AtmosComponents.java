/*
 * Registers the item data components under polis_atmos, each with a codec for saving stacks and a
 * stream codec for syncing them to clients. Record types such as journals, waybills, surveys and
 * site reports supply their own codec pair, the two fluid components use NeoForge's
 * SimpleFluidContent codecs, and register must attach the list to the mod bus before any supplier
 * can be read.
 */
package net.lordedex.atmos.registry;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Unit;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.lordedex.atmos.freight.WaybillData;
import net.lordedex.atmos.oil.SurveyData;
import net.lordedex.atmos.record.JournalData;
import net.lordedex.atmos.record.SiteReportData;

/**
 * Each supplier resolves only after the COMPONENTS register has been attached to the mod bus.
 */
public final class AtmosComponents {

    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "polis_atmos");

    /**
     * A unit component carries no value, so only its presence or absence on a stack has meaning;
     * the stream codec sends nothing beyond that presence.
     */
    public static final Supplier<DataComponentType<Unit>> TAINTED = COMPONENTS.registerComponentType(
            "tainted",
            builder -> builder.persistent(Unit.CODEC).networkSynchronized(StreamCodec.unit(Unit.INSTANCE)));

    /** Contamination level, from 0 to 6. */
    public static final Supplier<DataComponentType<Integer>> CONTAMINATED = COMPONENTS.registerComponentType(
            "contaminated",
            builder -> builder.persistent(Codec.intRange(0, 6)).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * The journal record provides both its saved codec and its network codec.
     */
    public static final Supplier<DataComponentType<JournalData>> JOURNAL = COMPONENTS.registerComponentType(
            "journal",
            builder -> builder.persistent(JournalData.CODEC).networkSynchronized(JournalData.STREAM));

    /**
     * A plain integer with no range check, unlike the contamination level; it travels as a
     * variable-length integer, so small values take fewer bytes on the wire.
     */
    public static final Supplier<DataComponentType<Integer>> CHARGE_EXPOSURE = COMPONENTS.registerComponentType(
            "charge_exposure",
            builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    public static final Supplier<DataComponentType<WaybillData>> WAYBILL = COMPONENTS.registerComponentType(
            "waybill",
            builder -> builder.persistent(WaybillData.CODEC).networkSynchronized(WaybillData.STREAM));

    /**
     * SurveyReports counts stacks carrying this component to tell a player how many surveys they
     * hold.
     */
    public static final Supplier<DataComponentType<SurveyData>> SURVEY = COMPONENTS.registerComponentType(
            "survey",
            builder -> builder.persistent(SurveyData.CODEC)
                    .networkSynchronized(SurveyData.STREAM));

    /** A site report's findings about a sealed room. */
    public static final Supplier<DataComponentType<SiteReportData>> SITE =
            COMPONENTS.registerComponentType("site",
                    builder -> builder.persistent(SiteReportData.CODEC)
                            .networkSynchronized(SiteReportData.STREAM));

    /**
     * Grease and torch gas share the same fluid content type, so each stack holds a single fluid
     * together with its amount.
     */
    public static final Supplier<DataComponentType<SimpleFluidContent>> GREASE =
            COMPONENTS.registerComponentType("grease",
                    builder -> builder.persistent(SimpleFluidContent.CODEC)
                            .networkSynchronized(SimpleFluidContent.STREAM_CODEC));

    public static final Supplier<DataComponentType<SimpleFluidContent>> TORCH_GAS =
            COMPONENTS.registerComponentType("torch_gas",
                    builder -> builder.persistent(SimpleFluidContent.CODEC)
                            .networkSynchronized(SimpleFluidContent.STREAM_CODEC));

    private AtmosComponents() {
    }

    /**
     * Must be called with the mod event bus during setup, before any stack reads or writes these
     * components.
     */
    public static void register(IEventBus modBus) {
        COMPONENTS.register(modBus);
    }
}
