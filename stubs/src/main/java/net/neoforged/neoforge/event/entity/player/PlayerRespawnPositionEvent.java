// Stand-in for NeoForge's PlayerRespawnPositionEvent: where a respawning player will arrive; listeners may send them elsewhere.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.DimensionTransition;

public class PlayerRespawnPositionEvent extends PlayerEvent {
    private DimensionTransition transition;
    private final ServerLevel originalLevel;
    private final boolean fromEndFight;

    public PlayerRespawnPositionEvent(ServerPlayer player, DimensionTransition transition, ServerLevel originalLevel, boolean fromEndFight) {
        super(player);
        this.transition = transition;
        this.originalLevel = originalLevel;
        this.fromEndFight = fromEndFight;
    }

    public DimensionTransition getDimensionTransition() { return transition; }

    public void setDimensionTransition(DimensionTransition transition) { this.transition = transition; }

    public ServerLevel getOriginalRespawnLevel() { return originalLevel; }

    public boolean isFromEndFight() { return fromEndFight; }
}
