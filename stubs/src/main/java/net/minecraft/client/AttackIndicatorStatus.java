// Stand-in for Minecraft's AttackIndicatorStatus: where the attack cooldown shows.
package net.minecraft.client;

public enum AttackIndicatorStatus { OFF, CROSSHAIR, HOTBAR }
