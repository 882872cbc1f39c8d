/*
 * Remembers the last reading payload sent to each player by UUID; push sends only when it differs,
 * and after forget the next push always goes out.
 */
package net.lordedex.atmos.air;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.lordedex.api.ZoneReading;
import net.lordedex.atmos.net.AtmosNet;
import net.lordedex.atmos.net.AtmosPayloads;

/**
 * The readings already sent, so a payload only goes out when it changes.
 */
public final class Readings {

    private static final Map<UUID, AtmosPayloads.Reading> SENT = new ConcurrentHashMap<>();

    private Readings() {
    }

    public static void push(ServerPlayer player, ZoneReading reading, int fogFar, int tint, int percent) {
        AtmosPayloads.Reading now = new AtmosPayloads.Reading(reading, fogFar, tint, percent);
        // put stores the new payload first and returns the old one, null on a player's first push,
        // which never equals it.
        if (now.equals(SENT.put(player.getUUID(), now))) {
            return;
        }
        AtmosNet.toPlayer(player, now);
    }

    public static ZoneReading last(java.util.UUID player) {
        AtmosPayloads.Reading sent = SENT.get(player);
        return sent == null ? ZoneReading.ABSENT : sent.reading();
    }

    public static void forget(java.util.UUID player) {
        SENT.remove(player);
    }
}
