// Stand-in for Minecraft's DamageSources: makes the damage sources of the vanilla damage types.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.player.Player;

public class DamageSources {
    /** A player's own melee blow. */
    public DamageSource playerAttack(Player attacker) { return new DamageSource("player_attack", attacker, attacker); }
}
