// Stand-in for Minecraft's Blocks: the vanilla blocks the mods name, registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers the named vanilla blocks in the block registry under the default namespace while the
 * class initialises; bootstrap() only forces that loading.
 */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", new Block(Block.Properties.of()));
    public static final Block STONE = register("stone", new Block(Block.Properties.of()));
    public static final Block DIRT = register("dirt", new Block(Block.Properties.of()));
    public static final Block CHEST = register("chest", new ChestBlock(Block.Properties.of()));

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
    }

    /** Loads this class, registering its blocks. */
    public static void bootstrap() {}

    public static final Block WATER = register("water", new LiquidBlock(Block.Properties.of()));
    public static final Block LAVA = register("lava", new LiquidBlock(net.minecraft.world.level.material.Fluids.LAVA, Block.Properties.of().lightLevel(state -> 15)));
    public static final Block FIRE = register("fire", new FireBlock(Block.Properties.of().instabreak().noLootTable().lightLevel(state -> 15)));
    /**
     * Snow, barrel, farmland, bubble column, powder snow and torch are plain blocks here, not
     * Minecraft's dedicated block classes.
     */
    public static final Block SNOW = register("snow", new Block(Block.Properties.of()));
    public static final Block BEDROCK = register("bedrock", new Block(Block.Properties.of().strength(-1f, 3600000f).noLootTable()));
    public static final Block GLASS = register("glass", new TransparentBlock(Block.Properties.of().strength(0.3f).noOcclusion()));
    public static final Block BARREL = register("barrel", new Block(Block.Properties.of().strength(2.5f)));
    public static final Block FARMLAND = register("farmland", new Block(Block.Properties.of().strength(0.6f).randomTicks()));
    public static final Block WHEAT = register("wheat", new CropBlock(Block.Properties.of().instabreak().randomTicks()));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(Block.Properties.of().strength(2f).noOcclusion()));
    public static final Block BUBBLE_COLUMN = register("bubble_column", new Block(Block.Properties.of().noLootTable()));
    public static final Block RED_BED = register("red_bed", new BedBlock(net.minecraft.world.item.DyeColor.RED, Block.Properties.of().strength(0.2f).noOcclusion()));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Block.Properties.of().strength(0.25f)));
    public static final Block SPAWNER = register("spawner", new SpawnerBlock(Block.Properties.of().strength(5f)));
    public static final Block TORCH = register("torch", new Block(Block.Properties.of().instabreak().noOcclusion().lightLevel(state -> 14)));
}
