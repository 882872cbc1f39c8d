// Stand-in for Minecraft's FishingHook: a fishing rod's bobber, owned by the player fishing.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class FishingHook extends Entity {
    private final Player owner;

    public FishingHook(Player owner) {
        super(EntityType.FISHING_BOBBER, owner.level());
        this.owner = owner;
        setPos(owner.getX(), owner.getY(), owner.getZ());
    }

    public Player getPlayerOwner() { return owner; }
}
