// Stand-in for Minecraft's BoneMealItem: bone meal used on a crop (BonemealEvent may refuse it, or say it worked); a crop
// that may take it grows and one is used up.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.BonemealEvent;

public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) {
        super(properties);
    }

    @Override public InteractionResult useOn(UseOnContext context) {
        return applyBonemeal(context.getItemInHand(), context.getLevel(), context.getClickedPos(), context.getPlayer())
                ? InteractionResult.sidedSuccess(context.getLevel().isClientSide) : InteractionResult.PASS;
    }

    public static boolean applyBonemeal(ItemStack stack, Level level, BlockPos pos, Player player) {
        BlockState state = level.getBlockState(pos);
        boolean valid = state.getBlock() instanceof CropBlock crop && crop.isValidBonemealTarget(level, pos, state);
        BonemealEvent event = NeoForge.EVENT_BUS.post(new BonemealEvent(player, level, pos, state, stack, valid));
        if (event.isCanceled()) return event.isSuccessful();
        if (!valid) return false;
        if (level instanceof ServerLevel server) {
            ((CropBlock) state.getBlock()).performBonemeal(server, server.getRandom(), pos, state);
            stack.shrink(1);
        }
        return true;
    }
}
