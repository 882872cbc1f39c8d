// Stand-in for Minecraft's StructureProcessor: changes the blocks a template lays, before they are set.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class StructureProcessor {
    protected abstract StructureProcessorType<?> getType();

    /** Sees the whole list at once: the template's own infos and the ones about to be placed; answers what is placed. */
    public List<StructureTemplate.StructureBlockInfo> finalizeProcessing(ServerLevelAccessor level, BlockPos offset, BlockPos pos,
            List<StructureTemplate.StructureBlockInfo> original, List<StructureTemplate.StructureBlockInfo> processed,
            StructurePlaceSettings settings) {
        return processed;
    }
}
