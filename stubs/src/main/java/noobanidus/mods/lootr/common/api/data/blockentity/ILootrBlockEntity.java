// Stand-in for Lootr's ILootrBlockEntity: a personal-loot block entity.
package noobanidus.mods.lootr.common.api.data.blockentity;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;
import noobanidus.mods.lootr.common.api.data.ILootrInfoProvider;

public interface ILootrBlockEntity extends ILootrInfoProvider {
    void setLootTableInternal(ResourceKey<LootTable> table, long seed);

    void performUpdate();

    void performRefresh();

    void performClose();
}
