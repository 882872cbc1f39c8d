// Stand-in for Lootr's ILootrInfo: where a personal-loot container is and its id.
package noobanidus.mods.lootr.common.api.data;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface ILootrInfo {
    BlockPos getInfoPos();

    ResourceKey<Level> getInfoDimension();

    UUID getInfoUUID();
}
