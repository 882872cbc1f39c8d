// Stand-in for NeoForge's BlockCapability: a capability blocks give, looked up by the block entity's type.
package net.neoforged.neoforge.capabilities;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<? super BlockEntity, C, T>>> providers = new IdentityHashMap<>();

    private BlockCapability(ResourceLocation name) {
        this.name = name;
    }

    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> type, Class<C> context) { return new BlockCapability<>(name); }

    /** One with a side (a Direction, or null for none). */
    public static <T> BlockCapability<T, net.minecraft.core.Direction> createSided(ResourceLocation name, Class<T> type) { return new BlockCapability<>(name); }

    public ResourceLocation name() { return name; }

    @SuppressWarnings("unchecked")
    <E extends BlockEntity> void register(BlockEntityType<E> type, ICapabilityProvider<? super E, C, T> provider) {
        providers.computeIfAbsent(type, t -> new java.util.ArrayList<>()).add((ICapabilityProvider<? super BlockEntity, C, T>) provider);
    }

    /** The first non-null answer of the providers for the block entity standing at the position. */
    public T getCapability(Level level, BlockPos pos, C context) {
        BlockEntity entity = level.getBlockEntity(pos);
        // No block entity gives null; NeoForge also asks providers registered for blocks.
        if (entity == null) return null;
        for (var provider : providers.getOrDefault(entity.getType(), List.of())) {
            T found = provider.getCapability(entity, context);
            if (found != null) return found;
        }
        return null;
    }
}
