// Stand-in for NeoForge's BonemealEvent: bonemeal is about to be used on a block.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class BonemealEvent extends Event implements ICancellableEvent {
    private final net.minecraft.world.entity.player.Player player;
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;
    private final ItemStack stack;
    private boolean successful;

    public BonemealEvent(net.minecraft.world.entity.player.Player player, Level level, BlockPos pos, BlockState state, ItemStack stack, boolean valid) {
        this.player = player;
        this.level = level;
        this.pos = pos;
        this.state = state;
        this.stack = stack;
        this.successful = valid;
    }

    public net.minecraft.world.entity.player.Player getPlayer() { return player; }

    public Level getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    public BlockState getState() { return state; }

    public ItemStack getStack() { return stack; }

    public boolean isSuccessful() { return successful; }

    public void setSuccessful(boolean successful) { this.successful = successful; }
}
