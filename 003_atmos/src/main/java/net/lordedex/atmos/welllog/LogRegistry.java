/*
 * Deferred registers under the "polis_atmos" namespace for the well log block, its item and block
 * entity type, the extract data component and the extract item. Each entry is built by its
 * supplier when the registry fires, not when this class loads. The block item and the block entity
 * type call WELL_LOG.get() inside their suppliers, which works because blocks register before
 * items and block entity types.
 */
package net.lordedex.atmos.welllog;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registration for the well's log: its block, block item and block entity, the log extract data
 * component and the log extract item.
 */
public final class LogRegistry {

	/** Strength of the well log block. */
	private static final float HARDNESS = 2.5F;

	/**
	 * All four registers share one namespace, so ids such as "well_log" become
	 * polis_atmos:well_log in each registry.
	 */
	private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("polis_atmos");
	private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("polis_atmos");
	private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "polis_atmos");
	private static final DeferredRegister.DataComponents COMPONENTS =
			DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "polis_atmos");

	/**
	 * noOcclusion keeps the block from hiding the faces of its neighbours.
	 */
	public static final DeferredBlock<WellLogBlock> WELL_LOG = BLOCKS.register("well_log", () -> new WellLogBlock(
			BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BROWN)
					.strength(HARDNESS).sound(SoundType.COPPER).noOcclusion()));
	public static final DeferredItem<BlockItem> WELL_LOG_ITEM = ITEMS.register("well_log",
			() -> new BlockItem(WELL_LOG.get(), new Item.Properties()));
	/**
	 * The null passed to build means the block entity type has no data-fixer type.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WellLogBlockEntity>> WELL_LOG_BE =
			BLOCK_ENTITIES.register("well_log", () -> BlockEntityType.Builder.of(WellLogBlockEntity::new, WELL_LOG.get()).build(null));

	/** The extract carried on a log extract stack; saved and synced to clients. */
	public static final Supplier<DataComponentType<LogExtractData>> LOG_EXTRACT =
			COMPONENTS.registerComponentType("log_extract", builder -> builder
					.persistent(LogExtractData.CODEC).networkSynchronized(LogExtractData.STREAM));
	/**
	 * One extract per stack, so filing or refusing changes exactly one extract.
	 */
	public static final DeferredItem<LogExtractItem> LOG_EXTRACT_ITEM = ITEMS.registerItem("log_extract",
			LogExtractItem::new, new Item.Properties().stacksTo(1));

	private LogRegistry() {}

	/**
	 * Must be called once with the mod event bus during mod construction; otherwise none of these
	 * entries are created and every get() on them fails.
	 */
	public static void register(IEventBus modBus) {
		BLOCKS.register(modBus);
		ITEMS.register(modBus);
		BLOCK_ENTITIES.register(modBus);
		COMPONENTS.register(modBus);
	}
}
