// Stand-in for NeoForge's RegisterCapabilitiesEvent: posted on the mod bus for mods to give their capabilities.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    public <T, C, E extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability, BlockEntityType<E> type,
            ICapabilityProvider<? super E, C, T> provider) {
        // Here the provider is keyed by block entity type, while NeoForge registers it under each
        // of the type's valid blocks.
        capability.register(type, provider);
    }

    public <T, C> void registerItem(ItemCapability<T, C> capability, ICapabilityProvider<ItemStack, C, T> provider, ItemLike... items) {
        for (ItemLike item : items) capability.register(item.asItem(), provider);
    }
}
