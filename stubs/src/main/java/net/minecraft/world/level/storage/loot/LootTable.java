// Stand-in for Minecraft's LootTable: a data pack's loot table.
package net.minecraft.world.level.storage.loot;

public class LootTable {
}
