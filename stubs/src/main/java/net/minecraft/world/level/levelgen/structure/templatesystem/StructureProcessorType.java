// Stand-in for Minecraft's StructureProcessorType: a registered kind of structure processor.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public interface StructureProcessorType<P extends StructureProcessor> {
    StructureProcessorType<StructureProcessor> NOP = new StructureProcessorType<>() {};
}
