/*
 * Registers the oil terminal and the pipeline meter, each as a block, a block item and a block
 * entity type, along with the meter reading data component and its item, all under the
 * "polis_atmos" namespace. Nothing is created when the class loads: each supplier runs only once
 * its deferred register fires on the mod bus. That happens when register is called during mod
 * setup. The capability listener that register adds then exposes the meter's fluid tank to
 * neighbours, face by face.
 */
package net.lordedex.atmos.line;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the oil terminal, the pipeline meter with its fluid capability, and the meter reading
 * component and item.
 */
public final class LineRegistry {

    /** Hardness of the metal blocks here. */
    private static final float METAL_HARDNESS = 3.5f;

    /**
     * Each of the four registers writes to its own registry, so the same id, such as
     * "oil_terminal", can appear in the block, item and block entity registries without clashing.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("polis_atmos");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("polis_atmos");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "polis_atmos");
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "polis_atmos");

    // The oil terminal.

    public static final DeferredBlock<OilTerminalBlock> OIL_TERMINAL =
            BLOCKS.register("oil_terminal", () -> new OilTerminalBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(METAL_HARDNESS)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()));

    /**
     * The supplier calls OIL_TERMINAL.get(), which only works once the block registry has fired;
     * blocks are registered before items, so the block exists by the time this runs.
     */
    public static final DeferredItem<BlockItem> OIL_TERMINAL_ITEM =
            ITEMS.register("oil_terminal", () -> new BlockItem(OIL_TERMINAL.get(), new Item.Properties()));

    /**
     * This type accepts block entities only on the oil terminal block; build(null) attaches no
     * data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OilTerminalBlockEntity>> OIL_TERMINAL_BE =
            BLOCK_ENTITIES.register("oil_terminal", () -> BlockEntityType.Builder.of(OilTerminalBlockEntity::make, OIL_TERMINAL.get())
                    .build(null));

    // The pipeline meter.

    public static final DeferredBlock<PipelineMeterBlock> PIPELINE_METER =
            BLOCKS.register("pipeline_meter", () -> new PipelineMeterBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_ORANGE)
                    .strength(METAL_HARDNESS)
                    .sound(SoundType.COPPER)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()));

    public static final DeferredItem<BlockItem> PIPELINE_METER_ITEM =
            ITEMS.register("pipeline_meter", () -> new BlockItem(PIPELINE_METER.get(), new Item.Properties()));

    /**
     * This type is tied to the pipeline meter block alone, so the capability registered below
     * applies only where that block's entity sits.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PipelineMeterBlockEntity>> PIPELINE_METER_BE =
            BLOCK_ENTITIES.register("pipeline_meter", () -> BlockEntityType.Builder.of(PipelineMeterBlockEntity::new, PIPELINE_METER.get())
                    .build(null));

    // The meter reading.

    /** The data a meter reading item carries, saved and synced to clients. */
    public static final Supplier<DataComponentType<MeterReadingData>> METER_READING =
            COMPONENTS.registerComponentType("meter_reading", builder -> builder
                    .persistent(MeterReadingData.CODEC)
                    .networkSynchronized(MeterReadingData.STREAM));

    /** A reading taken at a meter; stacks to one. */
    public static final DeferredItem<MeterReadingItem> METER_READING_ITEM =
            ITEMS.registerItem("meter_reading", MeterReadingItem::new, new Item.Properties().stacksTo(1));

    private LineRegistry() {
    }

    /** Hooks the deferred registers and the capability registration onto the mod bus. */
    public static void register(IEventBus modBus) {
        // If any of these four registers is left out, its entries are never bound and every get()
        // on them fails.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        COMPONENTS.register(modBus);
        // Capability registration needs PIPELINE_METER_BE already resolved, which is why it is
        // hooked as a listener rather than run here directly.
        modBus.addListener(LineRegistry::capabilities);
    }

    /**
     * The provider runs on each lookup; returning null tells the caller that no fluid handler is
     * exposed on that face, so only the faces opensTo accepts can reach the tank.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        // The meter exposes its tank only on the faces it opens to.
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                PIPELINE_METER_BE.get(),
                (meter, face) -> PipelineMeterBlock.opensTo(meter.getBlockState(), face)
                        ? meter.tank()
                        : null);
    }
}
