// Stand-in for NeoForge's SleepFinishedTimeEvent: everyone slept; the new time of day may be changed.
package net.neoforged.neoforge.event.level;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.Event;

public class SleepFinishedTimeEvent extends Event {
    private final ServerLevel level;
    private long newTime;

    public SleepFinishedTimeEvent(ServerLevel level, long newTime) {
        this.level = level;
        this.newTime = newTime;
    }

    public ServerLevel getLevel() { return level; }

    public long getNewTime() { return newTime; }

    /** Sets the new time; false when it would run backwards. */
    public boolean setTimeAddition(long newTime) {
        if (newTime < level.getDayTime()) return false;
        this.newTime = newTime;
        return true;
    }
}
