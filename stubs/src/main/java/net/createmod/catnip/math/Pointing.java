// Stand-in for Catnip's Pointing: which way an arrow on screen points.
package net.createmod.catnip.math;

public enum Pointing { UP, LEFT, DOWN, RIGHT }
