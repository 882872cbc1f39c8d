// Stand-in for Minecraft's DyeColor: the sixteen dye colours (the stand-in names the ones used).
package net.minecraft.world.item;

public enum DyeColor { WHITE, RED }
