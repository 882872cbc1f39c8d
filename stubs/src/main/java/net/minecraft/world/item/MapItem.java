// Stand-in for Minecraft's MapItem: a filled map, centred where it was made.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.level.Level;

public class MapItem extends Item {
    /** Where a map is centred and its scale. */
    public record Centre(BlockPos centre, byte scale) {}

    public static final DataComponentType<Centre> CENTRE = new DataComponentType<>("minecraft:map_id");

    public MapItem(Properties properties) {
        super(properties);
    }

    /**
     * Ignores the tracking flags and saves no map data, unlike Minecraft.
     */
    public static ItemStack create(Level level, int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking) {
        ItemStack map = new ItemStack(Items.FILLED_MAP);
        map.set(CENTRE, new Centre(new BlockPos(x, 0, z), scale));
        return map;
    }

    /** Draws the land's biomes on the map; the stand-in keeps no map pixels. */
    public static void renderBiomePreviewMap(net.minecraft.server.level.ServerLevel level, ItemStack map) {}
}
