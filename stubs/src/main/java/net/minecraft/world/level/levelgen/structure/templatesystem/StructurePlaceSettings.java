// Stand-in for Minecraft's StructurePlaceSettings: how a template is laid: its turn about a pivot and its processors.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;

/**
 * Keeps only rotation, pivot, the entity and shape flags and processors; Minecraft's class also
 * holds mirror, bounding box, random and liquid settings, which this stub lacks.
 */
public class StructurePlaceSettings {
    private Rotation rotation = Rotation.NONE;
    private BlockPos rotationPivot = BlockPos.ZERO;
    private boolean ignoreEntities;
    private boolean knownShape;
    private final List<StructureProcessor> processors = new ArrayList<>();

    public StructurePlaceSettings setRotation(Rotation rotation) { this.rotation = rotation; return this; }

    public StructurePlaceSettings setRotationPivot(BlockPos pivot) { this.rotationPivot = pivot; return this; }

    public StructurePlaceSettings setIgnoreEntities(boolean ignore) { this.ignoreEntities = ignore; return this; }

    public StructurePlaceSettings setKnownShape(boolean known) { this.knownShape = known; return this; }

    public StructurePlaceSettings addProcessor(StructureProcessor processor) { processors.add(processor); return this; }

    public Rotation getRotation() { return rotation; }

    public BlockPos getRotationPivot() { return rotationPivot; }

    public boolean isIgnoreEntities() { return ignoreEntities; }

    public boolean getKnownShape() { return knownShape; }

    public List<StructureProcessor> getProcessors() { return processors; }
}
