// Stand-in for Lootr's ILootrInventory: one team's copy of a personal-loot container.
package noobanidus.mods.lootr.common.api.data.inventory;

import net.minecraft.world.Container;
import noobanidus.mods.lootr.common.api.data.ILootrInfo;

public interface ILootrInventory extends Container {
    ILootrInfo getInfo();
}
