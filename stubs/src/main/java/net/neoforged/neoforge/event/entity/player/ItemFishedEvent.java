// Stand-in for NeoForge's ItemFishedEvent: a player reeled in a catch.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;

import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

public class ItemFishedEvent extends PlayerEvent implements ICancellableEvent {
    private final List<ItemStack> drops;
    private final FishingHook hook;
    private int rodDamage;

    public ItemFishedEvent(List<ItemStack> drops, int rodDamage, FishingHook hook) {
        // Takes a hook without a player owner here, unlike NeoForge, whose constructor throws for
        // one.
        super(hook.getPlayerOwner());
        this.drops = drops;
        this.rodDamage = rodDamage;
        this.hook = hook;
    }

    public List<ItemStack> getDrops() { return drops; }

    public FishingHook getHookEntity() { return hook; }

    public int getRodDamage() { return rodDamage; }

    public void damageRodBy(int damage) { this.rodDamage = damage; }
}
