/*
 * Declares the polis_atmos deferred registers for three wooden blocks (the charter post, the
 * muster cot and the service counter). For each block it declares a block item and a block entity
 * type. It also declares a muster kit item that stacks to 16, and two menu types, both built from
 * StallMenu factories. The holders resolve only after register has handed the four registers to
 * the mod event bus. Each block entity type's supplier calls its block's get, so it is valid only
 * for that one block. All three blocks share wood colour or wool, wood sound, the same strength
 * and noOcclusion.
 */
package net.lordedex.atmos.outpost;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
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
 * The outposts' blocks: the charter post, the muster cot and its kits, the service counter; their
 * block entities, and the two stall menus.
 */
public final class OutpostRegistry {

    /**
     * strength with a single value sets both hardness and blast resistance to 2.0.
     */
    private static final float WOOD_HARDNESS = 2.0f;
    /**
     * Caps a stack of muster kits at 16.
     */
    private static final int KIT_STACK = 16;

    /**
     * Blocks, items, block entities and menus share the polis_atmos namespace. The same path, such
     * as muster_cot, can therefore appear in each registry without clashing.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("polis_atmos");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("polis_atmos");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "polis_atmos");
    /**
     * Menu types for the two stalls, registered here so that both client and server know them by
     * id.
     */
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "polis_atmos");

    // The charter post.

    public static final DeferredBlock<CharterPostBlock> CHARTER_POST = BLOCKS.register("charter_post",
            () -> new CharterPostBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(WOOD_HARDNESS)
                    .sound(SoundType.WOOD)
                    .noOcclusion()));
    /**
     * A plain block item with default properties, so it stacks to 64.
     */
    public static final DeferredItem<BlockItem> CHARTER_POST_ITEM = ITEMS.register("charter_post",
            () -> new BlockItem(CHARTER_POST.get(), new Item.Properties()));
    /**
     * build(null) passes no data-fixer type. The type is valid only on CHARTER_POST, so the entity
     * is tied to that block alone.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CharterPostBlockEntity>> CHARTER_POST_BE =
            BLOCK_ENTITIES.register("charter_post",
                    () -> BlockEntityType.Builder.of(CharterPostBlockEntity::new, CHARTER_POST.get()).build(null));

    // The muster cot and the kits it is stocked with.

    public static final DeferredBlock<MusterCotBlock> MUSTER_COT = BLOCKS.register("muster_cot",
            () -> new MusterCotBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOL)
                    .strength(WOOD_HARDNESS)
                    .sound(SoundType.WOOD)
                    .noOcclusion()));
    /**
     * The block item for the muster cot, with default properties.
     */
    public static final DeferredItem<BlockItem> MUSTER_COT_ITEM = ITEMS.register("muster_cot",
            () -> new BlockItem(MUSTER_COT.get(), new Item.Properties()));
    /**
     * Valid only on MUSTER_COT.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MusterCotBlockEntity>> MUSTER_COT_BE =
            BLOCK_ENTITIES.register("muster_cot",
                    () -> BlockEntityType.Builder.of(MusterCotBlockEntity::new, MUSTER_COT.get()).build(null));
    /**
     * A plain item that uses the KIT_STACK limit.
     */
    public static final DeferredItem<Item> MUSTER_KIT = ITEMS.registerSimpleItem("muster_kit",
            new Item.Properties().stacksTo(KIT_STACK));

    // The service counter.

    public static final DeferredBlock<ServiceCounterBlock> SERVICE_COUNTER = BLOCKS.register("service_counter",
            () -> new ServiceCounterBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(WOOD_HARDNESS)
                    .sound(SoundType.WOOD)
                    .noOcclusion()));
    /**
     * The block item for the service counter, with default properties.
     */
    public static final DeferredItem<BlockItem> SERVICE_COUNTER_ITEM = ITEMS.register("service_counter",
            () -> new BlockItem(SERVICE_COUNTER.get(), new Item.Properties()));
    /**
     * Valid only on SERVICE_COUNTER, which creates ServiceCounterBlockEntity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ServiceCounterBlockEntity>> SERVICE_COUNTER_BE =
            BLOCK_ENTITIES.register("service_counter",
                    () -> BlockEntityType.Builder.of(ServiceCounterBlockEntity::new, SERVICE_COUNTER.get()).build(null));

    // The stall menus.

    public static final DeferredHolder<MenuType<?>, MenuType<StallMenu>> COUNTER_MENU =
            MENUS.register("service_counter", () -> new MenuType<>(StallMenu::counter, FeatureFlags.VANILLA_SET));
    /**
     * Shares StallMenu with the counter menu, but builds through its cot factory. VANILLA_SET
     * keeps the menu always enabled.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<StallMenu>> MUSTER_COT_MENU =
            MENUS.register("muster_cot", () -> new MenuType<>(StallMenu::cot, FeatureFlags.VANILLA_SET));

    /**
     * Only static holders are kept, so no instance is ever made.
     */
    private OutpostRegistry() {
    }

    /**
     * Must be called with the mod event bus during mod construction. Until then, calling get on
     * any holder above fails.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
    }
}
