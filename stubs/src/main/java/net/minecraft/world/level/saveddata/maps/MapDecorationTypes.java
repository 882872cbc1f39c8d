// Stand-in for Minecraft's MapDecorationTypes: the vanilla map marks the mods use.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;

public final class MapDecorationTypes {
    private MapDecorationTypes() {}

    public static final Holder<MapDecorationType> RED_X = Holder.direct(new MapDecorationType("red_x"));
}
