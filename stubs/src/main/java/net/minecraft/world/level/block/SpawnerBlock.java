// Stand-in for Minecraft's SpawnerBlock: a monster spawner, keeping a SpawnerBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's SpawnerBlock, this stub gives no ticker, so spawners never run.
 */
public class SpawnerBlock extends Block implements EntityBlock {
    public SpawnerBlock(Properties properties) {
        super(properties);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new SpawnerBlockEntity(pos, state); }
}
