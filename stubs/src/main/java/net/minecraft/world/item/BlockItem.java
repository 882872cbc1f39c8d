// Stand-in for Minecraft's BlockItem: an item that places its block.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() { return block; }

    @Override public String getDescriptionId() { return block.getDescriptionId(); }

    @Override public InteractionResult useOn(UseOnContext context) { return place(new BlockPlaceContext(context)); }

    /** Sets the block's placement state where the context points, tells the block who placed it, and uses one item. */
    public InteractionResult place(BlockPlaceContext context) {
        BlockState state = block.getStateForPlacement(context);
        if (state == null || !context.getLevel().getBlockState(context.getClickedPos()).canBeReplaced()) return InteractionResult.FAIL;
        if (!context.getLevel().setBlock(context.getClickedPos(), state, Block.UPDATE_ALL)) return InteractionResult.FAIL;
        ItemStack stack = context.getItemInHand();
        var entity = context.getLevel().getBlockEntity(context.getClickedPos());
        if (entity != null) entity.applyComponentsFromItemStack(stack);
        block.setPlacedBy(context.getLevel(), context.getClickedPos(), state, context.getPlayer(), stack);
        // Unlike Minecraft's BlockItem, this stub plays no placement sound and fires no
        // placed-block advancement trigger for a server player.
        context.getLevel().gameEvent(context.getPlayer(), net.minecraft.world.level.gameevent.GameEvent.BLOCK_PLACE, context.getClickedPos());
        if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide());
    }
}
