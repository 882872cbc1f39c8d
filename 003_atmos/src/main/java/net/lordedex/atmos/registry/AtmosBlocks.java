/*
 * Declares the mod's blocks, block items and block entity types on three deferred registers in the
 * polis_atmos namespace, all attached to the mod bus by register. Each block entity type is built
 * from its block's supplier, so it can only be created once that block exists. The sulphurbloom,
 * valve, heart valve, heart charge and oil seep get no block item here. Shared strength constants
 * make the valve, oil seep and wellhead unbreakable in survival, and give the seep and wellhead
 * bedrock's blast resistance.
 */
package net.lordedex.atmos.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.lordedex.atmos.block.AirGaugeBlock;
import net.lordedex.atmos.block.AirGaugeBlockEntity;
import net.lordedex.atmos.freight.ConsignmentChestBlock;
import net.lordedex.atmos.freight.ConsignmentChestBlockEntity;
import net.lordedex.atmos.heart.HeartChargeBlock;
import net.lordedex.atmos.heart.HeartChargeBlockEntity;
import net.lordedex.atmos.heart.StabiliserShardBlock;
import net.lordedex.atmos.heart.ValveBlock;
import net.lordedex.atmos.life.SulphurbloomBlock;
import net.lordedex.atmos.tap.WellheadBlock;
import net.lordedex.atmos.tap.WellheadBlockEntity;

/**
 * The mod's blocks, their items and block entities. The valve cannot be mined
 * and does not occlude.
 */
public final class AtmosBlocks {

    /**
     * The same hardness vanilla gives stone.
     */
    private static final float GAUGE_HARDNESS = 1.5f;
    /**
     * A hardness of -1 stops players in survival from breaking a block at all; the valve, oil seep
     * and wellhead all use it.
     */
    private static final float UNMINEABLE = -1.0f;
    /**
     * Hardness 3 and blast resistance 6 for the heart valve, which also needs the correct tool
     * before its loot drops.
     */
    private static final float TROPHY_HARDNESS = 3.0f;
    private static final float TROPHY_RESISTANCE = 6.0f;
    /**
     * The blast resistance vanilla gives bedrock, high enough that no explosion removes the seep
     * or the wellhead.
     */
    private static final float BEDROCK_RESISTANCE = 3_600_000f;

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("polis_atmos");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("polis_atmos");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "polis_atmos");

    /**
     * noOcclusion stops the gauge from culling neighbouring faces or blocking light the way a full
     * opaque cube would.
     */
    public static final DeferredBlock<AirGaugeBlock> AIR_GAUGE = BLOCKS.register("air_gauge",
            () -> new AirGaugeBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_ORANGE)
                    .strength(GAUGE_HARDNESS)
                    .sound(SoundType.COPPER)
                    .noOcclusion()));
    public static final DeferredItem<BlockItem> AIR_GAUGE_ITEM = ITEMS.register("air_gauge",
            () -> new BlockItem(AIR_GAUGE.get(), new Item.Properties()));
    /**
     * Building with null passes no data fixer type, and the type is valid only for the air gauge
     * block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AirGaugeBlockEntity>> AIR_GAUGE_BE =
            BLOCK_ENTITIES.register("air_gauge",
                    () -> BlockEntityType.Builder.of(AirGaugeBlockEntity::new, AIR_GAUGE.get()).build(null));

    /**
     * Starts from a full copy of wheat's properties, so the bloom keeps the crop's breaking, sound
     * and collision behaviour and only changes its map colour.
     */
    public static final DeferredBlock<SulphurbloomBlock> SULPHURBLOOM = BLOCKS.registerBlock("sulphurbloom",
            SulphurbloomBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.WHEAT).mapColor(MapColor.COLOR_YELLOW));

    /**
     * Hardness -1 blocks mining, the second value sets its blast resistance to 0, and noLootTable
     * leaves it with no drops at all.
     */
    public static final DeferredBlock<ValveBlock> VALVE = BLOCKS.registerBlock("valve",
            ValveBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(UNMINEABLE, 0f)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .noLootTable()
                    .noOcclusion());

    /**
     * Unlike the valve, the heart valve can be mined; requiresCorrectToolForDrops means breaking
     * it with the wrong tool yields nothing.
     */
    public static final DeferredBlock<StabiliserShardBlock> HEART_VALVE = BLOCKS.registerBlock("heart_valve",
            StabiliserShardBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_RED)
                    .strength(TROPHY_HARDNESS, TROPHY_RESISTANCE)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .noOcclusion());

    // The charge breaks instantly and never conducts redstone.
    public static final DeferredBlock<HeartChargeBlock> HEART_CHARGE = BLOCKS.register("heart_charge",
            () -> new HeartChargeBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_ORANGE)
                    .instabreak()
                    .sound(SoundType.GRASS)
                    .noOcclusion()
                    .isRedstoneConductor((state, level, pos) -> false)));
    /**
     * The charge's block entity type is tied to the heart charge block alone, so it exists only
     * where that block is placed.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HeartChargeBlockEntity>> HEART_CHARGE_BE =
            BLOCK_ENTITIES.register("heart_charge",
                    () -> BlockEntityType.Builder.of(HeartChargeBlockEntity::new, HEART_CHARGE.get()).build(null));

    /**
     * Copies the barrel's properties wholesale, so the chest breaks and sounds like a barrel.
     */
    public static final DeferredBlock<ConsignmentChestBlock> CONSIGNMENT_CHEST = BLOCKS.register("consignment_chest",
            () -> new ConsignmentChestBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.BARREL)));
    public static final DeferredItem<BlockItem> CONSIGNMENT_CHEST_ITEM = ITEMS.register("consignment_chest",
            () -> new BlockItem(CONSIGNMENT_CHEST.get(), new Item.Properties()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ConsignmentChestBlockEntity>>
            CONSIGNMENT_CHEST_BE = BLOCK_ENTITIES.register("consignment_chest",
                    () -> BlockEntityType.Builder.of(ConsignmentChestBlockEntity::new, CONSIGNMENT_CHEST.get()).build(null));

    // The oil seep and the wellhead: unmineable, bedrock-resistant, immovable
    // by pistons, and no mob spawns on them.
    public static final DeferredBlock<Block> OIL_SEEP = BLOCKS.registerSimpleBlock("oil_seep",
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(UNMINEABLE, BEDROCK_RESISTANCE)
                    .sound(SoundType.STONE)
                    .noLootTable()
                    .isValidSpawn((state, world, pos, type) -> false)
                    .pushReaction(PushReaction.BLOCK));
    /**
     * Shares the oil seep's hardness, resistance, spawn and piston rules, and additionally lets
     * light and neighbouring faces show through its model.
     */
    public static final DeferredBlock<WellheadBlock> WELLHEAD = BLOCKS.register("wellhead",
            () -> new WellheadBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY)
                    .strength(UNMINEABLE, BEDROCK_RESISTANCE)
                    .sound(SoundType.NETHERITE_BLOCK)
                    .noOcclusion()
                    .isValidSpawn((state, world, pos, type) -> false)
                    .pushReaction(PushReaction.BLOCK)));
    public static final DeferredItem<BlockItem> WELLHEAD_ITEM = ITEMS.register("wellhead",
            () -> new BlockItem(WELLHEAD.get(), new Item.Properties()));
    /**
     * The builder makes each wellhead block entity through WellheadBlockEntity::make, passing the
     * position and block state.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WellheadBlockEntity>> WELLHEAD_BE =
            BLOCK_ENTITIES.register("wellhead",
                    () -> BlockEntityType.Builder.of(WellheadBlockEntity::make, WELLHEAD.get()).build(null));

    // Cracked glass: glass that drops nothing when broken.
    public static final DeferredBlock<TransparentBlock> CRACKED_GLASS = BLOCKS.register("cracked_glass",
            () -> new TransparentBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS).noLootTable()));
    /**
     * The item lets players hold and place cracked glass even though the block itself drops
     * nothing when broken.
     */
    public static final DeferredItem<BlockItem> CRACKED_GLASS_ITEM = ITEMS.register("cracked_glass",
            () -> new BlockItem(CRACKED_GLASS.get(), new Item.Properties()));

    private AtmosBlocks() {
    }

    /**
     * Attaches all three registers to the mod bus; a register left out here would leave every
     * holder it declares unresolved.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
    }
}
