package net.lordedex.server;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.lordedex.Vanilla;

/**
 * Helpers over vanilla player inventories.
 *
 * <p>Only plain stacks in the main inventory are counted or taken; items
 * given back may join a stack in the off hand.</p>
 */
public final class Inventories {

  private Inventories() {
  }

  /** air for a malformed id. **/
  public static Item item(String id) {
    // A malformed id gives null here and becomes air, and an unknown but well-formed id also
    // resolves to the registry's default, air.
    ResourceLocation identifier = ResourceLocation.tryParse(id);
    return identifier == null ? Items.AIR : BuiltInRegistries.ITEM.get(identifier);
  }

  public static String idOf(Item item) {
    return BuiltInRegistries.ITEM.getKey(item).toString();
  }

  /**
   * Whether a stack is plain, as {@link Vanilla#plain} decides; other stacks
   * are left out of every count.
   */
  public static boolean isPlain(ItemStack stack) {
    return Vanilla.plain(stack);
  }

  /** plain items of a kind across the main inventory. **/
  public static int count(Player player, Item item) {
    Inventory inventory = player.getInventory();
    int total = 0;
    // Armour and off-hand slots are never counted.
    for (int slot = 0; slot < mainSlots(inventory); slot++) {
      ItemStack stack = inventory.getItem(slot);
      if (!stack.isEmpty() && stack.getItem() == item && isPlain(stack)) {
        total += stack.getCount();
      }
    }
    return total;
  }

  /** the main inventory only: neither armour nor offhand. **/
  private static int mainSlots(Inventory inventory) {
    return inventory.items.size();
  }

  /**
   * True when the kind is present but none of it is plain.
   */
  public static boolean holdsOnlyModified(Player player, Item item) {
    // Stops at the first plain stack; false also when the kind is absent entirely.
    Inventory inventory = player.getInventory();
    boolean modified = false;
    for (int slot = 0; slot < mainSlots(inventory); slot++) {
      ItemStack stack = inventory.getItem(slot);
      if (stack.isEmpty() || stack.getItem() != item) {
        continue;
      }
      if (isPlain(stack)) {
        return false;
      }
      modified = true;
    }
    return modified;
  }

  /** false for a player who is dead or dying. **/
  public static boolean hands(Player player) {
    return !player.isDeadOrDying();
  }

  /** removes up to {@code amount} plain items, returning how many were actually taken. **/
  public static int take(ServerPlayer player, Item item, int amount) {
    Inventory inventory = player.getInventory();
    // May take less than asked when too few plain items are held, so callers must use the returned
    // count.
    int left = amount;
    for (int slot = 0; slot < mainSlots(inventory) && left > 0; slot++) {
      ItemStack stack = inventory.getItem(slot);
      if (!stack.isEmpty() && stack.getItem() == item && isPlain(stack)) {
        int taken = Math.min(left, stack.getCount());
        stack.setCount(stack.getCount() - taken);
        if (stack.getCount() <= 0) {
          // An emptied slot is replaced with the shared empty stack.
          inventory.setItem(slot, ItemStack.EMPTY);
        }
        left -= taken;
      }
    }
    return amount - left;
  }

  /**
   * Gives a stack back; true only when all of it arrived.
   */
  public static boolean fitStack(ServerPlayer player, ItemStack stack) {
    if (stack.isEmpty() || !hands(player)) {
      return false;
    }
    // Inventory.add shrinks the given stack by what it placed, so an empty stack afterwards means
    // everything fit.
    player.getInventory().add(stack);
    return stack.isEmpty();
  }

  /**
   * Gives items back in stack-sized chunks and returns how many did not fit.
   */
  public static int fit(ServerPlayer player, Item item, int amount) {
    // A negative amount is treated as zero.
    int left = Math.max(0, amount);
    if (!hands(player)) {
      return left; // no hands, no hold
    }
    while (left > 0) {
      // Each chunk is capped at the item's stack size, so 100 items of a 64-stack kind go as 64
      // then 36.
      int chunk = Math.min(left, Vanilla.maxStack(item));
      ItemStack stack = new ItemStack(item, chunk);
      player.getInventory().add(stack);
      // What remains in the stack is what did not fit.
      int moved = chunk - stack.getCount();
      if (moved <= 0) {
        // inventory full: report the rest.
        return left;
      }
      left -= moved;
    }
    return 0;
  }
}
