// Stand-in for Minecraft's BlockEntityType: a kind of block entity and how one is made; the vanilla kinds the stand-in has are registered.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest", ChestBlockEntity::new);
    public static final BlockEntityType<SpawnerBlockEntity> MOB_SPAWNER = register("mob_spawner", SpawnerBlockEntity::new);

    private final BlockEntitySupplier<? extends T> factory;

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, BlockEntitySupplier<T> factory) {
        return net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.register(
                net.minecraft.resources.ResourceLocation.withDefaultNamespace(name), new BlockEntityType<>(factory));
    }

    /** Loads this class, registering the vanilla kinds. */
    public static void bootstrap() {}

    public BlockEntityType(BlockEntitySupplier<? extends T> factory) {
        this.factory = factory;
    }

    public T create(BlockPos pos, BlockState state) { return factory.create(pos, state); }

    /** Makes a block entity at a position. */
    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    /** Builds a block entity type for the blocks that keep it. */
    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;

        private Builder(BlockEntitySupplier<? extends T> factory) {
            this.factory = factory;
        }

        /**
         * The blocks are dropped here; Minecraft keeps them as the blocks this kind may stand in.
         */
        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, net.minecraft.world.level.block.Block... blocks) {
            return new Builder<>(factory);
        }

        /** The data-fixer type is not used by the stand-in (the mods pass null). */
        public BlockEntityType<T> build(Object dataType) { return new BlockEntityType<>(factory); }
    }
}
