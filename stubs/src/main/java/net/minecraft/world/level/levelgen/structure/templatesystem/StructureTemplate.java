// Stand-in for Minecraft's StructureTemplate: a saved box of blocks (a structure .nbt), laid into a level turned about a pivot.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private Vec3i size = new Vec3i(0, 0, 0);
    private final List<StructureBlockInfo> blocks = new ArrayList<>();

    /** One block of a template: where (inside the template, or in the world once placed), what, and its block entity data. */
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {}

    public Vec3i getSize() { return size; }

    /** Reads a structure file's tag: size, palette and blocks (the first palette when there are several). */
    public void load(CompoundTag tag) {
        // Entities and the data version go unread here, unlike the game.
        blocks.clear();
        ListTag sizeTag = tag.getList("size", Tag.TAG_INT);
        size = new Vec3i(sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2));
        ListTag palette = tag.contains("palettes") ? (ListTag) tag.getList("palettes", Tag.TAG_LIST).get(0) : tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) states.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK, palette.getCompound(i)));
        ListTag list = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag block = list.getCompound(i);
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)), states.get(block.getInt("state")),
                    block.contains("nbt") ? block.getCompound("nbt") : null));
        }
    }

    /** Lays the blocks at pos, turned about the settings' pivot, after every processor had its say. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        List<StructureBlockInfo> placed = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            BlockPos at = transform(info.pos(), settings.getRotation(), settings.getRotationPivot()).offset(pos.getX(), pos.getY(), pos.getZ());
            placed.add(new StructureBlockInfo(at, info.state().rotate(settings.getRotation()), info.nbt()));
        }
        for (StructureProcessor processor : settings.getProcessors()) placed = processor.finalizeProcessing(level, pos, pivot, blocks, placed, settings);
        // Block entity nbt is not applied here; the game loads it into the placed block's entity.
        for (StructureBlockInfo info : placed) level.setBlock(info.pos(), info.state(), flags);
        return true;
    }

    /** A template position turned about a pivot. */
    public static BlockPos transform(BlockPos local, Rotation rotation, BlockPos pivot) {
        int x = local.getX() - pivot.getX(), z = local.getZ() - pivot.getZ();
        return switch (rotation) {
            case NONE -> local;
            case CLOCKWISE_90 -> new BlockPos(pivot.getX() - z, local.getY(), pivot.getZ() + x);
            case CLOCKWISE_180 -> new BlockPos(pivot.getX() - x, local.getY(), pivot.getZ() - z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(pivot.getX() + z, local.getY(), pivot.getZ() - x);
        };
    }
}
