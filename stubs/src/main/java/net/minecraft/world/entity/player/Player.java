// Stand-in for Minecraft's Player: a living entity with a profile, an inventory and an open menu.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        this.uuid = profile.getId();
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    private final Abilities abilities = new Abilities();

    public Abilities getAbilities() { return abilities; }

    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) {
        return hand == net.minecraft.world.InteractionHand.MAIN_HAND ? getInventory().getSelected() : getInventory().offhand.get(0);
    }

    public GameProfile getGameProfile() { return profile; }

    public Inventory getInventory() { return inventory; }

    @Override public Component getName() { return Component.literal(profile.getName()); }

    public String getScoreboardName() { return profile.getName(); }

    private int menus;

    /** Opens a menu (a chest's): it becomes the open menu, as the game posts it; answers its id, none when the provider made none. */
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        if (containerMenu != inventoryMenu) closeContainer();
        var menu = provider.createMenu(++menus, inventory, this);
        if (menu == null) return java.util.OptionalInt.empty();
        containerMenu = menu;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Open(this, containerMenu));
        System.out.println("[game] " + getScoreboardName() + " opened " + provider.getDisplayName().getString());
        return java.util.OptionalInt.of(menu.containerId);
    }

    /** Closes the open menu, back to the inventory. */
    public void closeContainer() {
        if (containerMenu == inventoryMenu) return;
        var closing = containerMenu;
        containerMenu = inventoryMenu;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Close(this, closing));
    }

    /** A line over the hotbar or in chat; the server's and the client's player show it, this base keeps nothing. */
    public void displayClientMessage(Component message, boolean actionBar) {}

    private final net.minecraft.world.item.ItemCooldowns cooldowns = new net.minecraft.world.item.ItemCooldowns(
            () -> getServer() != null ? getServer().getTickCount() : level().getGameTime());

    public net.minecraft.world.item.ItemCooldowns getCooldowns() { return cooldowns; }

    /** Ticks since the last swing, which a full-strength blow waits for. */
    protected int attackStrengthTicker;

    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    private final net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();

    public net.minecraft.world.food.FoodData getFoodData() { return foodData; }

    /** The inventory's stacks by slot (36-39 armour, 40 the off hand), the selected slot, and the food. */
    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        var items = new net.minecraft.nbt.ListTag();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).isEmpty()) continue;
            var item = (net.minecraft.nbt.CompoundTag) inventory.getItem(slot).save(registryAccess());
            item.putByte("Slot", (byte) slot);
            items.add(item);
        }
        tag.put("Inventory", items);
        tag.putInt("SelectedItemSlot", inventory.selected);
        foodData.addAdditionalSaveData(tag);
    }

    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        for (var saved : tag.getList("Inventory", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            var item = (net.minecraft.nbt.CompoundTag) saved;
            inventory.setItem(item.getByte("Slot") & 255, net.minecraft.world.item.ItemStack.parseOptional(registryAccess(), item));
        }
        inventory.selected = tag.getInt("SelectedItemSlot");
        foodData.readAdditionalSaveData(tag);
    }

    /** Hunger from effort, unless the player cannot be hurt. */
    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable && !level().isClientSide()) foodData.addExhaustion(exhaustion);
    }

    /** How far the player reaches to hit or use an entity: the game's default of three blocks. */
    public double entityInteractionRange() { return 3.0; }

    public void setItemInHand(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) {
        if (hand == net.minecraft.world.InteractionHand.MAIN_HAND) getInventory().items.set(getInventory().selected, stack);
        else getInventory().offhand.set(0, stack);
    }

    public net.minecraft.world.item.ItemStack getOffhandItem() { return getItemInHand(net.minecraft.world.InteractionHand.OFF_HAND); }

    /** Throws a stack out in front of the player as an item entity (in a server level). */
    public net.minecraft.world.entity.item.ItemEntity drop(net.minecraft.world.item.ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        // includeThrowerName is ignored, and the item gets no thrower, throw motion or pickup
        // delay, unlike Minecraft, which sets a 40-tick pickup delay.
        var dropped = new net.minecraft.world.entity.item.ItemEntity(level(), getX(), getEyePosition().y - 0.3, getZ(), stack.copy());
        stack.setCount(0);
        if (level() instanceof net.minecraft.server.level.ServerLevel server) server.addFreshEntity(dropped);
        return dropped;
    }

    /** Why a player cannot sleep. */
    public enum BedSleepingProblem { NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, OTHER_PROBLEM, NOT_SAFE }

    /** Each armour piece worn wears by a quarter of the damage, at least one. */
    @Override protected void hurtArmor(net.minecraft.world.damagesource.DamageSource source, float damage) {
        if (damage <= 0.0F) return;
        int wear = (int) Math.max(1.0F, damage / 4.0F);
        for (int i = 0; i < getInventory().armor.size(); i++) {
            var piece = getInventory().armor.get(i);
            if (piece.getItem() instanceof net.minecraft.world.item.ArmorItem) {
                piece.hurtAndBreak(wear, this, net.minecraft.world.entity.EquipmentSlot.values()[2 + i]);
            }
        }
    }

    @Override public net.minecraft.world.item.ItemStack getItemBySlot(net.minecraft.world.entity.EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> getInventory().getSelected();
            case OFFHAND -> getInventory().offhand.get(0);
            case FEET -> getInventory().armor.get(0);
            case LEGS -> getInventory().armor.get(1);
            case CHEST -> getInventory().armor.get(2);
            case HEAD -> getInventory().armor.get(3);
        };
    }

    @Override public void setItemSlot(net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) {
        switch (slot) {
            case MAINHAND -> getInventory().items.set(getInventory().selected, stack);
            case OFFHAND -> getInventory().offhand.set(0, stack);
            case FEET -> getInventory().armor.set(0, stack);
            case LEGS -> getInventory().armor.set(1, stack);
            case CHEST -> getInventory().armor.set(2, stack);
            case HEAD -> getInventory().armor.set(3, stack);
        }
    }

    public boolean isCreative() { return abilities.instabuild; }

    /** Whether this is the client's own player; a server's players are not. */
    public boolean isLocalPlayer() { return false; }

    /** Whether the player uses up materials: creative players do not. */
    public boolean hasInfiniteMaterials() { return isCreative(); }

    /**
     * Always 0 here, unlike Minecraft, which reads the luck attribute.
     */
    public float getLuck() { return 0f; }

    public int experiencePoints;

    /**
     * Only adds to a total here, unlike Minecraft, which also raises the level and progress bar.
     */
    public void giveExperiencePoints(int points) { experiencePoints += points; }

    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    /**
     * How fast this player digs a block: 1 (the stand-in's tools all dig as a hand does), which PlayerEvent.BreakSpeed
     * may change, as the game asks it; -1 when a listener forbids the digging.
     */
    public float getDigSpeed(net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.BlockPos pos) {
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.BreakSpeed(this, state, 1f, pos));
        return event.isCanceled() ? -1f : event.getNewSpeed();
    }
}
