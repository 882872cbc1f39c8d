// Stand-in for Create's IHaveGoggleInformation: a block entity that adds lines to the goggles' tooltip.
package com.simibubi.create.api.equipment.goggles;

import java.util.List;

import net.minecraft.network.chat.Component;

public interface IHaveGoggleInformation {
    /** Adds lines; true when it added any. */
    default boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) { return false; }
}
