package net.lordedex.loot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.lordedex.server.PersonalLoot;

import noobanidus.mods.lootr.common.api.LootrAPI;
import noobanidus.mods.lootr.common.api.data.ILootrInfo;
import noobanidus.mods.lootr.common.api.data.ILootrInfoProvider;
import noobanidus.mods.lootr.common.api.data.ILootrSavedData;
import noobanidus.mods.lootr.common.api.data.blockentity.ILootrBlockEntity;
import noobanidus.mods.lootr.common.api.data.inventory.ILootrInventory;

/**
 * Personal loot backed by Lootr's {@linkplain LootrAPI API}. Lootr minecarts get their position
 * stamped under {@link #ORIGIN} when they join a level, so {@link #boxOf(Entity)} can tell whether
 * a cart is still near where it started.
 */
public final class LootrLoot extends PersonalLoot {

  /** Persistent-data key holding a Lootr cart's starting position. */
  private static final String ORIGIN = "polis_origin";

  /** How far (horizontally, per axis) a cart may be from its origin and still count as home. */
  private static final int CART_WANDER = 32;

  private LootrLoot() {}

  public static void install() {
    PersonalLoot.install(new LootrLoot());
    NeoForge.EVENT_BUS.addListener(LootrLoot::onJoin);
  }

  /** Stamps the position of a Lootr cart the first time it joins a server level. */
  private static void onJoin(EntityJoinLevelEvent event) {
    var entity = event.getEntity();
    // Only server-side joins are stamped.
    if (!(entity instanceof AbstractMinecart cart) || event.getLevel().isClientSide()) {
      return;
    }
    // The origin is written once. A cart that is reloaded after moving keeps its first position. A
    // cart that joins before Lootr is ready is never stamped, and boxOf(Entity) returns null for
    // it.
    if (cart.getPersistentData().contains(ORIGIN)
        || !LootrAPI.isReady()
        || LootrAPI.resolveEntity(cart) == null) {
      return;
    }
    // The position is stored as a packed long. boxOf(Entity) reads it back with BlockPos.of.
    cart.getPersistentData().putLong(ORIGIN, cart.blockPosition().asLong());
  }

  @Override
  public boolean present() {
    return true;
  }

  /**
   * The position and block or entity id of the Lootr container behind {@code menu}. A cart's
   * position is read from the entity when it is in {@code level}; otherwise the block at the
   * recorded position is named.
   */
  @Override
  public PersonalLoot.Copy copyOn(AbstractContainerMenu menu, Level level) {
    var info = infoOn(menu);
    if (info == null) {
      return null;
    }
    var pos = info.getInfoPos();
    String id = null;
    // A container recorded in another dimension falls through to naming the block at the recorded
    // position in this level.
    if (level.dimension().equals(info.getInfoDimension())) {
      // A block entity at the position means a block container. Otherwise the id is looked up as
      // an entity, which is possible only on the server.
      if (level.getBlockEntity(pos) != null) {
        id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString();
      } else if (level instanceof ServerLevel server) {
        var cart = server.getEntity(info.getInfoUUID());
        if (cart != null) {
          pos = cart.blockPosition();
          id = BuiltInRegistries.ENTITY_TYPE.getKey(cart.getType()).toString();
        }
      }
    }
    if (id == null) {
      id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString();
    }
    return new Copy(pos, id);
  }

  @Override
  public boolean isPersonal(BlockEntity box) {
    return lootr(box) != null;
  }

  @Override
  public boolean convert(Level level, BlockPos at) {
    var old = level.getBlockEntity(at);
    // Only randomizable containers that are not already Lootr containers are converted.
    if (!(old instanceof RandomizableContainerBlockEntity box) || lootr(old) != null) {
      return false;
    }
    // A container with no loot table but with items is left alone. An empty one, or one that has a
    // table, is converted.
    if (box.getLootTable() == null && !box.isEmpty()) {
      return false;
    }
    var state = level.getBlockState(at);
    var personal = LootrAPI.replacementBlockState(state);
    if (personal == null) {
      return false;
    }
    // Carry the old block entity's data over to the replacement through an item's components.
    var carried = new ItemStack(state.getBlock());
    old.saveToItem(carried, level.registryAccess());
    // This runs after saveToItem, so the carried components still hold the table.
    box.setLootTable(null);
    // Only clients are notified. No neighbour update flag is set.
    level.setBlock(at, personal, Block.UPDATE_CLIENTS);
    var made = level.getBlockEntity(at);
    // When this returns false, the block has already been replaced.
    if (lootr(made) == null) {
      return false;
    }
    made.applyComponentsFromItemStack(carried);
    made.setChanged();
    return true;
  }

  @Override
  public boolean arm(BlockEntity box, String table, long seed) {
    var personal = lootr(box);
    // A malformed table id makes tryParse return null, and the box is not armed.
    var id = ResourceLocation.tryParse(table);
    if (personal == null || id == null) {
      return false;
    }
    personal.setLootTableInternal(ResourceKey.create(Registries.LOOT_TABLE, id), seed);
    personal.performUpdate();
    return true;
  }

  @Override
  public void refresh(Level level, BlockEntity box) {
    var personal = lootr(box);
    if (personal == null || level.getServer() == null) {
      return;
    }
    var id = personal.getInfoUUID();
    // Close the menus of players viewing this container before refreshing it.
    for (var player : level.getServer().getPlayerList().getPlayers()) {
      var info = infoOn(player.containerMenu);
      if (info != null && id.equals(info.getInfoUUID())) {
        player.closeContainer();
      }
    }
    // The order is refresh, then close, then update, and it runs after viewers' menus are shut.
    personal.performRefresh();
    personal.performClose();
    personal.performUpdate();
  }

  @Override
  public boolean open(ServerPlayer who, BlockPos at, Direction face) {
    // Open through the block's own use handling, as if the player clicked it.
    var level = who.level();
    // A null face defaults to UP. The hit is at the block centre, from outside the block.
    var hit = new BlockHitResult(Vec3.atCenterOf(at), face == null ? Direction.UP : face, at, false);
    return level.getBlockState(at).useWithoutItem(level, who, hit).consumesAction();
  }

  @Override
  public Box boxOf(BlockEntity box) {
    var personal = lootr(box);
    if (personal == null || !(box instanceof RandomizableContainerBlockEntity)) {
      return null;
    }
    var pos = box.getBlockPos();
    // A block container never moves, so its origin and current position are the same and it always
    // counts as home.
    return new Box(personal.getInfoUUID(), pos, pos, personal, true);
  }

  @Override
  public Box boxOf(Entity cart) {
    if (!(cart instanceof AbstractMinecart) || !LootrAPI.isReady()) {
      return null;
    }
    var personal = LootrAPI.resolveEntity(cart);
    if (personal == null
        || !cart.getPersistentData().contains(ORIGIN)) {
      return null;
    }
    var origin = BlockPos.of(cart.getPersistentData().getLong(ORIGIN));
    var at = cart.blockPosition();
    // Only X and Z are compared; height is ignored. Example: with origin x 100, a cart at x 132 is
    // home and one at x 133 is not.
    boolean home =
        Math.abs(origin.getX() - at.getX()) <= CART_WANDER
            && Math.abs(origin.getZ() - at.getZ()) <= CART_WANDER;
    return new Box(personal.getInfoUUID(), origin, at, personal, home);
  }

  @Override
  public boolean holdsCopy(Box box, ServerPlayer who) {
    var data = dataOf(box);
    // Copies are looked up per player through Lootr's team resolution.
    return data != null && data.getInventory(LootrAPI.resolveServerPlayerTeam(who)) != null;
  }

  @Override
  public boolean renew(Box box, ServerPlayer who) {
    var data = dataOf(box);
    return data != null && data.clearInventories(LootrAPI.resolveServerPlayerTeam(who));
  }

  /** Lootr's saved data for the box's handle, or {@code null}. */
  private static ILootrSavedData dataOf(Box box) {
    // The handle must be an ILootrInfoProvider and Lootr must be ready; otherwise the result is
    // null.
    return box.handle() instanceof ILootrInfoProvider provider && LootrAPI.isReady()
        ? LootrAPI.getData(provider)
        : null;
  }

  /** The Lootr info of the first Lootr inventory found among the menu's slots, or {@code null}. */
  private static ILootrInfo infoOn(AbstractContainerMenu menu) {
    if (menu == null) {
      return null;
    }
    // When several slots hold Lootr inventories, the first one found decides.
    for (var it = menu.slots.iterator(); it.hasNext(); ) {
      var slot = it.next();
      if (slot.container instanceof ILootrInventory copy) {
        return copy.getInfo();
      }
    }
    return null;
  }

  /** Lootr's view of this block entity, or {@code null} when it is not a Lootr container. */
  private static ILootrBlockEntity lootr(BlockEntity box) {
    return box == null || !LootrAPI.isReady() ? null : LootrAPI.resolveBlockEntity(box);
  }
}
