// Stand-in for Create's AllBlocks: the Create blocks the mods name, registered under create:.
package com.simibubi.create;

import com.simibubi.create.content.decoration.encasing.EncasedShaftBlock;
import com.tterrag.registrate.util.entry.BlockEntry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class AllBlocks {
    private AllBlocks() {}

    public static final BlockEntry<EncasedShaftBlock> ANDESITE_ENCASED_SHAFT = new BlockEntry<>(BuiltInRegistries.BLOCK.register(
            ResourceLocation.fromNamespaceAndPath(Create.ID, "andesite_encased_shaft"), new EncasedShaftBlock(BlockBehaviour.Properties.of().strength(2f))));
}
