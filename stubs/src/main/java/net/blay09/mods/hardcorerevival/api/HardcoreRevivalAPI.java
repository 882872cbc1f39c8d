// Stand-in for Hardcore Revival's API: who lies knocked out. The mod cancels a player's death and knocks them out
// instead; in the stand-in, whoever plays the mod does that through knockOut (the game knocks no one out by itself).
package net.blay09.mods.hardcorerevival.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

public final class HardcoreRevivalAPI {
    private static final Set<UUID> down = ConcurrentHashMap.newKeySet();

    private HardcoreRevivalAPI() {}

    public static boolean isKnockedOut(Player player) { return down.contains(player.getUUID()); }

    public static void knockOut(Player player) { down.add(player.getUUID()); }

    public static void wakeUp(Player player) { down.remove(player.getUUID()); }
}
