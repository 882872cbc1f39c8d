// Stand-in for Minecraft's ChestBlockEntity: a chest's 27 slots, which may wait on a loot table.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends RandomizableContainerBlockEntity implements MenuProvider {
    public static final BlockEntityType<ChestBlockEntity> TYPE = BlockEntityType.CHEST;

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state, 27);
    }

    @Override public Component getDisplayName() { return Component.translatable("container.chest"); }

    /**
     * Unlike Minecraft, no lock is checked first, so any player gets a menu and unpacks the loot.
     */
    @Override public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        unpackLootTable(player);
        return new ChestMenu(containerId, inventory, this);
    }
}
