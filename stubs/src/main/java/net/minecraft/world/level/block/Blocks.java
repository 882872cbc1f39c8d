// Stand-in for Minecraft's Blocks: the vanilla blocks the mods name, registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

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
    public static final Block SNOW = register("snow", new Block(Block.Properties.of()));
}
