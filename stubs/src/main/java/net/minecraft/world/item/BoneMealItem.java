// Stand-in for Minecraft's BoneMealItem: used on a crop, it grows it, unless BonemealEvent (NeoForge posts it) stops it.
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.CropBlock;

public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) {
        super(properties);
    }

    @Override public InteractionResult useOn(UseOnContext context) {
        var level = context.getLevel();
        var pos = context.getClickedPos();
        var state = level.getBlockState(pos);
        ItemStack stack = context.getItemInHand();
        // Only crops count here; Minecraft's BoneMealItem accepts any bonemealable block and can
        // also grow plants under water.
        boolean valid = state.getBlock() instanceof CropBlock crop && crop.isValidBonemealTarget(level, pos, state);
        var meal = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.BonemealEvent(context.getPlayer(), level, pos, state, stack, valid));
        if (meal.isCanceled()) return meal.isSuccessful() ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        if (!valid) return InteractionResult.PASS;
        if (level instanceof ServerLevel server) ((CropBlock) state.getBlock()).performBonemeal(server, server.getRandom(), pos, state);
        stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
