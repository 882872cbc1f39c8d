// Stand-in for Lootr's chest block: using it opens the player's own copy of its loot.
package noobanidus.mods.lootr.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import noobanidus.mods.lootr.common.api.LootrAPI;
import noobanidus.mods.lootr.common.block.entity.LootrChestBlockEntity;

/**
 * This stub extends plain Block, unlike Lootr, whose chest block extends the vanilla ChestBlock,
 * so none of the vanilla chest's block behaviour comes with it here.
 */
public class LootrChestBlock extends Block implements EntityBlock {
    public LootrChestBlock(Properties properties) {
        super(properties);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new LootrChestBlockEntity(pos, state); }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(player instanceof ServerPlayer who) || !(level.getBlockEntity(pos) instanceof LootrChestBlockEntity box)) return InteractionResult.PASS;
        var copy = LootrAPI.getData(box).open(box, LootrAPI.resolveServerPlayerTeam(who));
        player.openMenu(new MenuProvider() {
            @Override public Component getDisplayName() { return Component.translatable("container.lootr.chest"); }

            @Override public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int id, net.minecraft.world.entity.player.Inventory inventory, Player opener) {
                return new ChestMenu(id, inventory, copy);
            }
        });
        return InteractionResult.CONSUME;
    }
}
