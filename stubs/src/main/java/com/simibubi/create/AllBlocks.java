// Stand-in for Create's AllBlocks: the Create blocks the mods name (the guide's pictures too), and those a player needs to
// turn a kinetic block (a creative motor and shafts), registered under create: with their items.
package com.simibubi.create;

import com.simibubi.create.content.decoration.encasing.EncasedShaftBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;
import com.tterrag.registrate.util.entry.BlockEntry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class AllBlocks {
    private AllBlocks() {}

    public static final BlockEntry<EncasedShaftBlock> ANDESITE_ENCASED_SHAFT = new BlockEntry<>(BuiltInRegistries.BLOCK.register(
            ResourceLocation.fromNamespaceAndPath(Create.ID, "andesite_encased_shaft"), new EncasedShaftBlock(BlockBehaviour.Properties.of().strength(2f))));

    public static final BlockEntry<ShaftBlock> SHAFT = withItem("shaft", new ShaftBlock(BlockBehaviour.Properties.of().strength(0.8f).noOcclusion()));

    public static final BlockEntry<CreativeMotorBlock> CREATIVE_MOTOR = withItem("creative_motor",
            new CreativeMotorBlock(BlockBehaviour.Properties.of().strength(2f).noOcclusion()));

    /**
     * Create keeps its block entity types in AllBlockEntityTypes (this one as MOTOR), not in
     * AllBlocks.
     */
    public static final BlockEntityType<CreativeMotorBlockEntity> CREATIVE_MOTOR_BE =
            BuiltInRegistries.BLOCK_ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath(Create.ID, "motor"),
                    new BlockEntityType<>((pos, state) -> new CreativeMotorBlockEntity(AllBlocks.CREATIVE_MOTOR_BE, pos, state)));

    public static final BlockEntry<com.simibubi.create.content.equipment.armor.BacktankBlock> COPPER_BACKTANK = withItem("copper_backtank",
            new com.simibubi.create.content.equipment.armor.BacktankBlock(BlockBehaviour.Properties.of().strength(1.5f).noOcclusion().noLootTable()),
            new Item.Properties().stacksTo(1));

    public static final BlockEntityType<com.simibubi.create.content.equipment.armor.BacktankBlockEntity> BACKTANK_BE =
            BuiltInRegistries.BLOCK_ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath(Create.ID, "backtank"),
                    new BlockEntityType<>((pos, state) -> new com.simibubi.create.content.equipment.armor.BacktankBlockEntity(AllBlocks.BACKTANK_BE, pos, state)));

    /** Blocks the guide's pictures name, plain: pipes, tanks and trains are not worked by the stand-in. */
    public static final BlockEntry<Block> FLUID_PIPE = withItem("fluid_pipe", new Block(BlockBehaviour.Properties.of().noOcclusion()));
    public static final BlockEntry<Block> FLUID_TANK = withItem("fluid_tank", new Block(BlockBehaviour.Properties.of().noOcclusion()));
    public static final BlockEntry<Block> PORTABLE_FLUID_INTERFACE = withItem("portable_fluid_interface", new Block(BlockBehaviour.Properties.of()));
    public static final BlockEntry<Block> TRACK_STATION = withItem("track_station", new Block(BlockBehaviour.Properties.of()));
    public static final BlockEntry<Block> RAILWAY_CASING = withItem("railway_casing", new Block(BlockBehaviour.Properties.of()));

    /** Create's diving helmets: worn with a filled backtank they breathe from it. */
    public static final com.simibubi.create.content.equipment.armor.DivingHelmetItem COPPER_DIVING_HELMET = helmet("copper_diving_helmet");
    /**
     * Create declares its diving helmets in AllItems, as item entries, not as plain items here.
     */
    public static final com.simibubi.create.content.equipment.armor.DivingHelmetItem NETHERITE_DIVING_HELMET = helmet("netherite_diving_helmet");

    private static com.simibubi.create.content.equipment.armor.DivingHelmetItem helmet(String name) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath(Create.ID, name),
                new com.simibubi.create.content.equipment.armor.DivingHelmetItem(new Item.Properties().stacksTo(1)));
    }

    private static <T extends Block> BlockEntry<T> withItem(String name, T block) {
        return withItem(name, block, new Item.Properties());
    }

    /**
     * Registers directly, while this class loads. Create goes through Registrate, which registers
     * during the registry events.
     */
    private static <T extends Block> BlockEntry<T> withItem(String name, T block, Item.Properties item) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(Create.ID, name);
        BuiltInRegistries.BLOCK.register(id, block);
        BuiltInRegistries.ITEM.register(id, new BlockItem(block, item));
        return new BlockEntry<>(block);
    }

    /** Registers Create's blocks (the stand-in's loader calls this when Create counts as loaded). */
    public static void bootstrap() {}
}
