// Stand-in for Create's BacktankBlock: a backtank set down, charged by a shaft from below; broken, it gives back its item
// with the air it holds.
package com.simibubi.create.content.equipment.armor;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BacktankBlock extends KineticBlock implements IBE<BacktankBlockEntity> {
    public BacktankBlock(Properties properties) {
        super(properties);
    }

    @Override public Direction.Axis getRotationAxis(BlockState state) { return Direction.Axis.Y; }

    @Override public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) { return face == Direction.DOWN; }

    @Override public Class<BacktankBlockEntity> getBlockEntityClass() { return BacktankBlockEntity.class; }

    @Override public BlockEntityType<? extends BacktankBlockEntity> getBlockEntityType() { return AllBlocks.BACKTANK_BE; }

    /** The backtank's item, with its air, for whoever breaks it (nothing for a creative player). */
    @Override public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide && !player.isCreative() && level.getBlockEntity(pos) instanceof BacktankBlockEntity tank) {
            ItemStack item = new ItemStack(asItem());
            if (tank.getAirLevel() > 0) item.set(BacktankUtil.BACKTANK_AIR, tank.getAirLevel());
            popResource(level, pos, item);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
