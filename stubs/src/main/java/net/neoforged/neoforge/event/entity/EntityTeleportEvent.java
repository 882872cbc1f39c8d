// Stand-in for NeoForge's EntityTeleportEvent: an entity is about to teleport (an ender pearl landing, for one).
package net.neoforged.neoforge.event.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class EntityTeleportEvent extends EntityEvent implements ICancellableEvent {
    /**
     * There are no setters, so a listener can't move the target, unlike NeoForge, whose
     * setTargetX/Y/Z change where the entity lands.
     */
    private double targetX, targetY, targetZ;

    protected EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) {
        super(entity);
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
    }

    public double getTargetX() { return targetX; }

    public double getTargetY() { return targetY; }

    public double getTargetZ() { return targetZ; }

    /** A player's pearl landed. */
    public static class EnderPearl extends EntityTeleportEvent {
        private final ServerPlayer player;

        public EnderPearl(ServerPlayer player, double targetX, double targetY, double targetZ) {
            super(player, targetX, targetY, targetZ);
            this.player = player;
        }

        public ServerPlayer getPlayer() { return player; }
    }
}
