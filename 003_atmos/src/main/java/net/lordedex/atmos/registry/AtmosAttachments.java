/*
 * Registers the mod's entity data attachments under polis_atmos through one deferred register,
 * which register must attach to the mod event bus before any supplier here can be resolved.
 * Exposure and nerve data are built from their own constructors and save themselves. The bag is
 * given a network codec but no serializer, so it is synced to clients but not saved. The well
 * flags, the owed pieces and the respirator draw are saved through codecs, with the flags and
 * pieces skipped while they hold their defaults.
 */
package net.lordedex.atmos.registry;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.lordedex.atmos.air.ExposureData;
import net.lordedex.atmos.nerve.NerveData;

/**
 * The mod's data attachments.
 */
public final class AtmosAttachments {

    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "polis_atmos");

    /**
     * The serializable builder needs ExposureData to write and read its own saved form, and a new
     * instance is made through the constructor whenever none is present.
     */
    public static final Supplier<AttachmentType<ExposureData>> EXPOSURE = TYPES.register("exposure",
            () -> AttachmentType.serializable(ExposureData::new).build());

    /** The nerve toll, saved like exposure. */
    public static final Supplier<AttachmentType<NerveData>> NERVE = TYPES.register("nerve",
            () -> AttachmentType.serializable(NerveData::new).build());

    /** The bag, synced to the client. */
    public static final Supplier<AttachmentType<Integer>> BAG = TYPES.register("bag",
            () -> AttachmentType.builder(() -> 0).sync(ByteBufCodecs.VAR_INT).build());

    /** Well flags; each is only saved while set. */
    public static final Supplier<AttachmentType<Boolean>> WELL_DEALT =
            TYPES.register("well_dealt", () -> AttachmentType.builder(() -> Boolean.FALSE)
                    .serialize(Codec.BOOL, dealt -> dealt).build());

    /**
     * As with the dealt flag, the predicate returns the flag itself, so the default false is left
     * out of saved data and only true is written.
     */
    public static final Supplier<AttachmentType<Boolean>> WELL_MARKED =
            TYPES.register("well_marked", () -> AttachmentType.builder(() -> Boolean.FALSE)
                    .serialize(Codec.BOOL, marked -> marked).build());

    /**
     * The stubbed flag follows the same rule: it is saved only while true.
     */
    public static final Supplier<AttachmentType<Boolean>> WELL_STUBBED =
            TYPES.register("well_stubbed", () -> AttachmentType.builder(() -> Boolean.FALSE)
                    .serialize(Codec.BOOL, done -> done).build());

    /** Pieces still owed; only saved while non-zero. */
    public static final Supplier<AttachmentType<Integer>> WELL_PIECES =
            TYPES.register("well_pieces", () -> AttachmentType.builder(() -> 0)
                    .serialize(Codec.INT, owed -> owed != 0).build());

    /** The beast respirator's draw, persisted. */
    public static final Supplier<AttachmentType<Double>> BEAST_RESPIRATOR =
            TYPES.register("beast_respirator", () -> AttachmentType.builder(() -> 0.0)
                    .serialize(Codec.DOUBLE).build());

    private AtmosAttachments() {
    }

    /**
     * Must be given the mod event bus during setup; until then the attachment suppliers above have
     * nothing registered behind them.
     */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }
}
