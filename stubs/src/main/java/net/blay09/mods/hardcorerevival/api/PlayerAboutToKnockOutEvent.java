// Stand-in for Hardcore Revival's PlayerAboutToKnockOutEvent: a player is about to be knocked out instead of dying; cancel to let them die.
package net.blay09.mods.hardcorerevival.api;

import net.blay09.mods.balm.api.event.BalmEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

public class PlayerAboutToKnockOutEvent extends BalmEvent {
    private final Player player;
    private final DamageSource source;

    public PlayerAboutToKnockOutEvent(Player player, DamageSource source) {
        this.player = player;
        this.source = source;
    }

    public Player getPlayer() { return player; }

    public DamageSource getDamageSource() { return source; }
}
