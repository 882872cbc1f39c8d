// Stand-in for Lootr's ILootrSavedData: the copies of one container, one per team (here, per player).
package noobanidus.mods.lootr.common.api.data;

import java.util.UUID;

import noobanidus.mods.lootr.common.api.data.inventory.ILootrInventory;

public interface ILootrSavedData {
    /** The copy a team holds, or null when it has none yet. */
    ILootrInventory getInventory(UUID team);

    /** Drops the team's copy; true when there was one. */
    boolean clearInventories(UUID team);
}
