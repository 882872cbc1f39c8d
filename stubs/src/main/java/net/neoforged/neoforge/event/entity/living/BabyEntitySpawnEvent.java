// Stand-in for NeoForge's BabyEntitySpawnEvent: two mobs are about to make a baby.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class BabyEntitySpawnEvent extends Event implements ICancellableEvent {
    private final Mob parentA, parentB;
    private final Player causedBy;
    private Mob child;

    public BabyEntitySpawnEvent(Mob parentA, Mob parentB, Mob child, Player causedBy) {
        this.parentA = parentA;
        this.parentB = parentB;
        this.child = child;
        this.causedBy = causedBy;
    }

    public Mob getParentA() { return parentA; }

    public Mob getParentB() { return parentB; }

    public Player getCausedByPlayer() { return causedBy; }

    public Mob getChild() { return child; }

    public void setChild(Mob child) { this.child = child; }
}
