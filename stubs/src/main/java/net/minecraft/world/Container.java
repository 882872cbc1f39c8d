// Stand-in for Minecraft's Container: numbered slots of stacks.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    default boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    /**
     * A no-op default here; in the game every container must implement it.
     */
    default void setChanged() {}

    default int getMaxStackSize() { return 99; }

    default boolean stillValid(net.minecraft.world.entity.player.Player player) { return true; }

    default void startOpen(net.minecraft.world.entity.player.Player player) {}

    default void stopOpen(net.minecraft.world.entity.player.Player player) {}

    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }

    /** Takes up to count from a slot; answers what was taken. */
    default ItemStack removeItem(int slot, int count) {
        ItemStack here = getItem(slot);
        if (here.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = here.copyWithCount(Math.min(count, here.getCount()));
        here.shrink(taken.getCount());
        if (here.isEmpty()) setItem(slot, ItemStack.EMPTY);
        setChanged();
        return taken;
    }

    /** A block entity's container is usable while it stands and the player is within eight blocks of it. */
    static boolean stillValidBlockEntity(net.minecraft.world.level.block.entity.BlockEntity entity, net.minecraft.world.entity.player.Player player) {
        var level = entity.getLevel();
        var pos = entity.getBlockPos();
        return level != null && level.getBlockEntity(pos) == entity
                && player.position().distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(pos)) <= 64.0;
    }
}
