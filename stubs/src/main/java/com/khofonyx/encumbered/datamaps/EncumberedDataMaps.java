// Stand-in for Encumbered's EncumberedDataMaps: an item's weight in grams (the mod reads it from a data map; here every item weighs the same).
package com.khofonyx.encumbered.datamaps;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;

public final class EncumberedDataMaps {
    private EncumberedDataMaps() {}

    /** The grams one item weighs. */
    public static final double EACH = 250;

    public static double getWeight(Holder<Item> item) { return EACH; }
}
