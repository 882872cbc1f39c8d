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
        return hand == net.minecraft.world.InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    public GameProfile getGameProfile() { return profile; }

    public Inventory getInventory() { return inventory; }

    @Override public Component getName() { return Component.literal(profile.getName()); }

    public String getScoreboardName() { return profile.getName(); }

    private int menus;

    /** Opens a menu (a chest's): it becomes the open menu, as the game posts it. */
    public void openMenu(net.minecraft.world.MenuProvider provider) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerMenu = provider.createMenu(++menus, inventory, this);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Open(this, containerMenu));
        System.out.println("[game] " + getScoreboardName() + " opened " + provider.getDisplayName().getString());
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

    /** Hunger from effort, unless the player cannot be hurt. */
    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable && !level().isClientSide()) foodData.addExhaustion(exhaustion);
    }

    /** How far the player reaches to hit or use an entity: the game's default of three blocks. */
    public double entityInteractionRange() { return 3.0; }
}
