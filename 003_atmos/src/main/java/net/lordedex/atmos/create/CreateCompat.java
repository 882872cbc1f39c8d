/*
 * Declares and registers the Create-backed content under the polis_atmos namespace: seven blocks
 * with their items, six block entity types and one menu type, all made lazily through deferred
 * registers. register(modBus) must run before registration events fire, as any DeferredRegister
 * requires. It attaches the registers and the setup and capability listeners to the mod bus, and
 * the cot and train handlers to the game bus. Common setup then gives four machines a stress
 * impact per RPM. Capability registration exposes the item and fluid handlers of the scrubber and
 * decon chamber block entities. wearingGoggles falls back to a head-slot item test if Create's own
 * check throws.
 */
package net.lordedex.atmos.create;

import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.equipment.goggles.GogglesItem;

import java.util.function.DoubleSupplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BedItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.air.ExposureFactors;
import net.lordedex.atmos.seal.SealSettings;

/**
 * Create-backed equipment: blocks, items, block entities, menus, stress impacts and
 * capabilities.
 */
public final class CreateCompat {

    /**
     * Break strength for the metal machines, the scrubber and decon chamber, which also need the
     * correct tool to drop.
     */
    private static final float HARDNESS = 3.0f;
    /**
     * Softer strength shared by the depot board, lung pump, grow lamp, cot and barometer.
     */
    private static final float BOARD_HARDNESS = 1.5f;

    /**
     * Grow lamp stress impact per RPM. Create scales impact by speed, so at 64 RPM the lamp draws
     * 128 stress units.
     */
    private static final double LAMP_STRESS_PER_RPM = 2.0;

    /**
     * Item namespace in which any head-slot item counts as goggles in the fallback check.
     */
    private static final String GOGGLE_HELMETS = "creategoggles";

    /**
     * Set once Create's goggle check has thrown. It is volatile, so a switch made on one thread is
     * seen on others. It is never reset, so the fallback stays for the rest of the run.
     */
    private static volatile boolean gogglePredicatesBroken;

    /**
     * All four registers share one namespace, so the same path, such as scrubber, can be reused
     * across registries of different kinds.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("polis_atmos");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("polis_atmos");
    private static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "polis_atmos");
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "polis_atmos");

    /**
     * noOcclusion keeps the scrubber from hiding neighbouring faces. It needs the correct tool to
     * drop.
     */
    public static final DeferredBlock<ScrubberBlock> SCRUBBER =
            BLOCKS.register("scrubber", () -> new ScrubberBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(HARDNESS)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()));

    /**
     * The block is fetched inside the supplier because get() is only valid once blocks are
     * registered. Item registration runs after block registration, so the call succeeds there.
     */
    public static final DeferredItem<BlockItem> SCRUBBER_ITEM =
            ITEMS.register("scrubber", () -> new BlockItem(SCRUBBER.get(), new Item.Properties()));

    /**
     * The factory calls SCRUBBER_BE.get() only when a block entity is made, so the holder can
     * refer to itself. build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ScrubberBlockEntity>> SCRUBBER_BE =
            TYPES.register("scrubber", () -> BlockEntityType.Builder
                    .of((pos, state) -> new ScrubberBlockEntity(CreateCompat.SCRUBBER_BE.get(), pos, state), SCRUBBER.get())
                    .build(null));

    /**
     * Wooden block with the softer strength and no correct-tool requirement, unlike the metal
     * machines.
     */
    public static final DeferredBlock<DepotBoardBlock> DEPOT_BOARD =
            BLOCKS.register("depot_board", () -> new DepotBoardBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(BOARD_HARDNESS)
                    .sound(SoundType.WOOD)
                    .noOcclusion()));

    public static final DeferredItem<BlockItem> DEPOT_BOARD_ITEM =
            ITEMS.register("depot_board", () -> new BlockItem(DEPOT_BOARD.get(), new Item.Properties()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DepotBoardBlockEntity>> DEPOT_BOARD_BE =
            TYPES.register("depot_board", () -> BlockEntityType.Builder
                    .of((pos, state) -> new DepotBoardBlockEntity(CreateCompat.DEPOT_BOARD_BE.get(), pos, state), DEPOT_BOARD.get())
                    .build(null));

    /**
     * Its block entity class also supplies the recovery function that register passes to
     * ExposureFactors.
     */
    public static final DeferredBlock<LungPumpBlock> LUNG_PUMP =
            BLOCKS.register("lung_pump", () -> new LungPumpBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_ORANGE)
                    .strength(BOARD_HARDNESS)
                    .sound(SoundType.COPPER)
                    .noOcclusion()));

    public static final DeferredItem<BlockItem> LUNG_PUMP_ITEM =
            ITEMS.register("lung_pump", () -> new BlockItem(LUNG_PUMP.get(), new Item.Properties()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LungPumpBlockEntity>> LUNG_PUMP_BE =
            TYPES.register("lung_pump", () -> BlockEntityType.Builder
                    .of((pos, state) -> new LungPumpBlockEntity(CreateCompat.LUNG_PUMP_BE.get(), pos, state), LUNG_PUMP.get())
                    .build(null));

    /**
     * Light level is computed per block state by GrowLampBlock.light, so brightness can follow the
     * lamp's state.
     */
    public static final DeferredBlock<GrowLampBlock> GROW_LAMP =
            BLOCKS.register("grow_lamp", () -> new GrowLampBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_YELLOW)
                    .strength(BOARD_HARDNESS)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(GrowLampBlock::light)));

    public static final DeferredItem<BlockItem> GROW_LAMP_ITEM =
            ITEMS.register("grow_lamp", () -> new BlockItem(GROW_LAMP.get(), new Item.Properties()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GrowLampBlockEntity>> GROW_LAMP_BE =
            TYPES.register("grow_lamp", () -> BlockEntityType.Builder
                    .of((pos, state) -> new GrowLampBlockEntity(CreateCompat.GROW_LAMP_BE.get(), pos, state), GROW_LAMP.get())
                    .build(null));

    /**
     * With PushReaction.DESTROY, a piston breaks the cot instead of moving one of its halves. No
     * block entity type is registered for the cot.
     */
    public static final DeferredBlock<CotBlock> COT = BLOCKS.register("cot", () -> new CotBlock(
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOL)
                    .strength(BOARD_HARDNESS)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
                    .pushReaction(PushReaction.DESTROY)));

    /**
     * BedItem places both halves on use, and stacking is capped at one, as with vanilla beds.
     */
    public static final DeferredItem<BedItem> COT_ITEM =
            ITEMS.register("cot", () -> new BedItem(
                    COT.get(), new Item.Properties().stacksTo(1)));

    public static final DeferredBlock<BarometerBlock> BAROMETER =
            BLOCKS.register("barometer", () -> new BarometerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_ORANGE)
                    .strength(BOARD_HARDNESS)
                    .sound(SoundType.COPPER)
                    .noOcclusion()));

    public static final DeferredItem<BlockItem> BAROMETER_ITEM =
            ITEMS.register("barometer", () -> new BlockItem(BAROMETER.get(), new Item.Properties()));

    /**
     * BarometerBlockEntity's own type, obtained lazily through BAROMETER_BE.get() in the same
     * self-referencing way as the other types.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BarometerBlockEntity>> BAROMETER_BE =
            TYPES.register("barometer", () -> BlockEntityType.Builder
                    .of((pos, state) -> new BarometerBlockEntity(CreateCompat.BAROMETER_BE.get(), pos, state), BAROMETER.get())
                    .build(null));

    public static final DeferredBlock<DeconChamberBlock> DECON_CHAMBER =
            BLOCKS.register("decon_chamber", () -> new DeconChamberBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(HARDNESS)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()));

    public static final DeferredItem<BlockItem> DECON_CHAMBER_ITEM =
            ITEMS.register("decon_chamber", () -> new BlockItem(DECON_CHAMBER.get(), new Item.Properties()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DeconChamberBlockEntity>> DECON_CHAMBER_BE =
            TYPES.register("decon_chamber", () -> BlockEntityType.Builder
                    .of((pos, state) -> new DeconChamberBlockEntity(CreateCompat.DECON_CHAMBER_BE.get(), pos, state),
                            DECON_CHAMBER.get())
                    .build(null));

    /**
     * The menu type is built from DeconChamberMenu's constructor with only the vanilla feature set
     * required, so it is always enabled. CreateClientCompat binds its screen.
     */
    public static final DeferredHolder<MenuType<?>,
            MenuType<DeconChamberMenu>> DECON_MENU =
            MENUS.register("decon_chamber", () -> new MenuType<>(
                    DeconChamberMenu::new, FeatureFlags.VANILLA_SET));

    private CreateCompat() {
    }

    /**
     * Asks Create first. If that check throws IllegalStateException, the flag is set and this and
     * every later call use the head-slot test. For example, a helmet from the creategoggles
     * namespace then counts even though it is not a GogglesItem.
     */
    public static boolean wearingGoggles(Player player) {
        if (!gogglePredicatesBroken) {
            try {
                return GogglesItem.isWearingGoggles(player);
            } catch (IllegalStateException clientConfigOnServer) {
                // Goggle predicates are unusable here: use the item check from now on.
                gogglePredicatesBroken = true;
            }
        }
        // An empty head slot gives false: air is neither a GogglesItem nor in the creategoggles
        // namespace.
        ItemStack head = player.getItemBySlot(EquipmentSlot.HEAD);
        return head.getItem() instanceof GogglesItem
                || GOGGLE_HELMETS.equals(BuiltInRegistries.ITEM.getKey(head.getItem()).getNamespace());
    }

    public static void register(IEventBus modBus) {
        // Attaches each deferred register, so its entries are created when that registry's event
        // fires.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        MENUS.register(modBus);
        modBus.addListener(CreateCompat::capabilities);
        modBus.addListener(CreateCompat::setup);
        // Sleep events fire on the game bus, not the mod bus, so the cot handlers go there.
        NeoForge.EVENT_BUS
                .addListener(CotBlock::onContinueSleeping);
        NeoForge.EVENT_BUS
                .addListener(CotBlock::onSleepFinished);
        // Registered once here, during mod construction, together with the other listeners.
        ExposureFactors.registerRecovery(LungPumpBlockEntity::recovery);
        NeoForge.EVENT_BUS
                .addListener(TrainHauls::onServerTick);
    }

    private static void setup(FMLCommonSetupEvent event) {
        // Deferred to the main thread. By this time, get() on the registered blocks is valid.
        event.enqueueWork(() -> {
            // The lambda calls SealSettings.loaded() each time the supplier is asked, so the
            // scrubber impact follows the current settings.
            BlockStressValues.IMPACTS.register(SCRUBBER.get(),
                    (DoubleSupplier) () -> SealSettings.loaded().stressPerRpm());
            // Fixed at 4.0 per RPM, twice the grow lamp's impact.
            BlockStressValues.IMPACTS.register(LUNG_PUMP.get(),
                    (DoubleSupplier) () -> 4.0);
            BlockStressValues.IMPACTS.register(GROW_LAMP.get(),
                    (DoubleSupplier) () -> LAMP_STRESS_PER_RPM);
            // Read from the config on each call, like the scrubber's impact.
            BlockStressValues.IMPACTS.register(DECON_CHAMBER.get(),
                    (DoubleSupplier) AtmosConfig::deconStressPerRpm);
        });
    }

    /**
     * Each cast holds because each provider is tied to its own class's block entity type. The side
     * argument is ignored, so every face exposes the same handler.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, SCRUBBER_BE.get(),
                (be, side) -> ((ScrubberBlockEntity) be).automation());
        // The scrubber exposes fluids through outlets(), while the decon chamber's fluid
        // capability is its water inlet.
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, SCRUBBER_BE.get(),
                (be, side) -> ((ScrubberBlockEntity) be).outlets());
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, DECON_CHAMBER_BE.get(),
                (be, side) -> ((DeconChamberBlockEntity) be).automation());
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, DECON_CHAMBER_BE.get(),
                (be, side) -> ((DeconChamberBlockEntity) be).waterInlet());
    }
}
