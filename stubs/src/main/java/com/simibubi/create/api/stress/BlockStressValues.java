// Stand-in for Create's BlockStressValues: stress a block puts on its network per RPM, and capacity a source gives.
package com.simibubi.create.api.stress;

import java.util.function.DoubleSupplier;

import com.simibubi.create.api.registry.SimpleRegistry;

import net.minecraft.world.level.block.Block;

public final class BlockStressValues {
    private BlockStressValues() {}

    public static final SimpleRegistry<Block, DoubleSupplier> IMPACTS = SimpleRegistry.create();
    public static final SimpleRegistry<Block, DoubleSupplier> CAPACITIES = SimpleRegistry.create();

    public static double getImpact(Block block) {
        DoubleSupplier value = IMPACTS.get(block);
        return value == null ? 0 : value.getAsDouble();
    }

    public static double getCapacity(Block block) {
        DoubleSupplier value = CAPACITIES.get(block);
        return value == null ? 0 : value.getAsDouble();
    }
}
