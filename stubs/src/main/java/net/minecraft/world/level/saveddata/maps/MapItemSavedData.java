// Stand-in for Minecraft's MapItemSavedData: adding a target mark to a map item (kept as the stack's decorations).
package net.minecraft.world.level.saveddata.maps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

public final class MapItemSavedData {
    private MapItemSavedData() {}

    /** The marks on a map stack, by name. */
    public static final DataComponentType<Map<String, Mark>> DECORATIONS = new DataComponentType<>("minecraft:map_decorations");

    public record Mark(BlockPos pos, Holder<MapDecorationType> type) {}

    public static void addTargetDecoration(ItemStack map, BlockPos target, String name, Holder<MapDecorationType> type) {
        Map<String, Mark> marks = new LinkedHashMap<>(map.getOrDefault(DECORATIONS, Map.of()));
        marks.put(name, new Mark(target, type));
        map.set(DECORATIONS, Map.copyOf(marks));
    }
}
