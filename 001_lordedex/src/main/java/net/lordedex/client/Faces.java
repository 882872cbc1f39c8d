package net.lordedex.client;

import com.mojang.authlib.GameProfile;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.resources.ResourceLocation;
import net.lordedex.Vanilla;
import net.lordedex.client.screen.Gfx;

/** Faces of players by id and name.
 *
 *  <p>Players on this connection are drawn from their player info. Anyone else is looked up as a
 *  profile in the background, one at a time and a second apart; answers are kept up to a bounded
 *  number, and a miss is not asked again for ten minutes. */
public final class Faces {

    private Faces() {}

    /**
     * Ten minutes, as 600,000 ms.
     */
    private static final long RETRY_MILLIS = 10 * 60 * 1000L;
    private static final long SPACING_MILLIS = 1000L;
    private static final int KEPT = 256;
    /** How many lookups may wait at once. */
    private static final int QUEUED = 64;

    /** The skin for a player: from the connection when online, else from a looked-up profile, else the
     *  default skin while the lookup is pending. */
    public static ResourceLocation skin(UUID id, String name) {
        PlayerInfo info = playerInfo(id);
        if (info != null) return Vanilla.skinOf(info);

        Resolved known = RESOLVED.get(id);
        // The skin may still be the default until the profile's texture is ready.
        if (known != null) return known.skin(id);

        // Lookups advance only while skin() is being called, once per draw.
        want(id, name);
        pump();
        return Vanilla.defaultSkin(id);
    }

    /** Whether the player is on this connection. */
    public static boolean online(UUID id) {
        return playerInfo(id) != null;
    }

    /** How many players are on this connection. */
    public static int onlineCount() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection == null ? 0 : connection.getOnlinePlayers().size();
    }

    /** Draws a player's face. */
    public static void draw(Gfx graphics, UUID id, String name, int x, int y, int size) {
        graphics.face(skin(id, name), x, y, size);
    }

    /** The same, for a surface that draws through the vanilla API. */
    public static void draw(GuiGraphics graphics, UUID id, String name, int x, int y, int size) {
        draw(new Gfx(graphics), id, name, x, y, size);
    }

    /** Drops everything learned; answers still in flight are ignored when they arrive. */
    public static void forget() {
        RESOLVED.clear();
        MISSED.clear();
        QUEUE.clear();
        IN_FLIGHT.clear();
        // Answers carry the generation they were asked under. A bump makes landed() discard
        // answers still in flight.
        generation++;
    }

    // ---- resolution -------------------------------------------------------------------

    private record Wanted(UUID id, String name) {}

    private static final Map<UUID, Resolved> RESOLVED = bounded();
    private static final Map<UUID, Long> MISSED = bounded();
    private static final ArrayDeque<Wanted> QUEUE = new ArrayDeque<>();
    private static final Set<UUID> IN_FLIGHT = new HashSet<>();

    private static boolean busy;
    private static long nextAt;
    private static int generation;

    private static PlayerInfo playerInfo(UUID id) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection == null || id == null ? null : connection.getPlayerInfo(id);
    }

    private static void want(UUID id, String name) {
        // Only version 4 ids belong to real accounts.
        if (id == null || id.version() != 4) return;
        // An id already queued or sent is not asked twice. A full queue drops the request, which
        // is made again on a later draw.
        if (IN_FLIGHT.contains(id) || QUEUE.size() >= QUEUED) return;
        Long retry = MISSED.get(id);
        if (retry != null && retry > Util.getMillis()) return;
        // IN_FLIGHT covers both queued and sent ids, and only landed() removes them.
        IN_FLIGHT.add(id);
        QUEUE.add(new Wanted(id, name));
    }

    /** Sends at most one lookup at a time, spaced a second apart, on the IO pool. */
    private static void pump() {
        long now = Util.getMillis();
        // busy is cleared only in landed(), so a lookup that never answers stops the queue.
        if (busy || now < nextAt || QUEUE.isEmpty()) return;

        Wanted next = QUEUE.poll();
        busy = true;
        // The spacing is counted from when a lookup is sent, not from when it is answered.
        nextAt = now + SPACING_MILLIS;
        int asked = generation;

        try {
            Util.ioPool().execute(() -> ask(asked, next));
        } catch (RuntimeException refused) {
            // A refused task is recorded at once as a miss, on this thread.
            landed(asked, next.id(), null);
        }
    }

    private static void ask(int asked, Wanted next) {
        GameProfile profile = null;
        try {
            profile = Vanilla.filledProfile(next.id(), next.name());
        } catch (RuntimeException failed) {
            // A failed lookup is recorded as a miss.
        } finally {
            GameProfile answer = profile;
            // In finally, so landed() always runs, on the client thread, and clears busy even when
            // the lookup threw.
            Minecraft.getInstance().execute(() -> landed(asked, next.id(), answer));
        }
    }

    private static void landed(int asked, UUID id, GameProfile profile) {
        // Cleared before the generation check, so an answer arriving after forget() still lets the
        // queue move.
        busy = false;
        if (asked != generation) return;
        IN_FLIGHT.remove(id);
        if (profile == null) {
            MISSED.put(id, Util.getMillis() + RETRY_MILLIS);
        } else {
            MISSED.remove(id);
            Resolved resolved = new Resolved(profile);
            RESOLVED.put(id, resolved);
            // Start loading the texture now rather than the first time it is drawn.
            resolved.skin(id);
        }
    }

    private static <V> Map<UUID, V> bounded() {
        // Access order makes the map drop the least recently used id once it holds more than 256.
        return new LinkedHashMap<UUID, V>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<UUID, V> eldest) {
                return size() > KEPT;
            }
        };
    }

    /** A looked-up profile. Its skin is pinned once it is the player's own rather than the default;
     *  until then it is asked again on every use. */
    private static final class Resolved {
        private final GameProfile profile;
        private ResourceLocation pinned;

        Resolved(GameProfile profile) {
            this.profile = profile;
        }

        ResourceLocation skin(UUID id) {
            if (pinned != null) return pinned;
            ResourceLocation now = Vanilla.skinOf(profile);
            // A default skin is not pinned, because the player's own skin may still be loading.
            if (!now.equals(Vanilla.defaultSkin(id))) pinned = now;
            return now;
        }
    }
}
