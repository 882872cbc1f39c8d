// Stand-in for NeoForge's CanContinueSleepingEvent: whether a sleeper stays asleep, and the problem if not.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

public class CanContinueSleepingEvent extends LivingEvent {
    private final Player.BedSleepingProblem problem;
    private boolean continueSleeping;

    public CanContinueSleepingEvent(LivingEntity sleeper, Player.BedSleepingProblem problem) {
        super(sleeper);
        this.problem = problem;
        this.continueSleeping = problem == null;
    }

    public Player.BedSleepingProblem getProblem() { return problem; }

    public boolean mayContinueSleeping() { return continueSleeping; }

    public void setContinueSleeping(boolean sleeping) { this.continueSleeping = sleeping; }
}
