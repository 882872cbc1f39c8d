package net.lordedex.server;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.lordedex.PolisMod;

/**
 * Reads knockouts from Hardcore Revival without depending on it.
 *
 * <p>The mod is not on the compile classpath and may not be installed, so
 * its API is looked up by name through reflection and asked one question:
 * is this player knocked out. When the mod is absent the lookup fails once
 * and every player counts as not knocked out.</p>
 */
public final class Knockouts {

  /**
   * Looked up by name at runtime, so the mod is never needed at compile time.
   */
  private static final String API = "net.blay09.mods.hardcorerevival.api.HardcoreRevivalAPI";

  private static final String BLED_OUT = "hardcorerevival:not_rescued_in_time";

  /** a downed record older than a day is dropped. **/
  private static final long FORGET_MILLIS = 24L * 60L * 60L * 1_000L;

  /** resolved lazily: null until first asked, false when the mod is not here. **/
  private static Boolean present;
  private static Method isKnockedOut;

  /** who is currently downed, and since when — see {@link #fresh} and {@link #answered}. **/
  private final Map<UUID, Long> downed = new HashMap<>();

  /**
   * Is this player knocked out and not already counted?
   *
   * <p>True only the first time; the record stays until {@link #answered}
   * or {@link #sweep} removes it.</p>
   */
  public boolean fresh(ServerPlayer victim, long now) {
    if (!knockedOut(victim)) {
      return false;
    }
    // putIfAbsent returns null only for a new record, so a player stays fresh once per knockout
    // and keeps the first timestamp.
    return downed.putIfAbsent(victim.getUUID(), now) == null;
  }

  /** Did this death end a knockout we counted — consuming the record either way. **/
  public boolean answered(ServerPlayer victim, DamageSource source) {
    // The record is removed before the bleed-out check, so it is consumed even when the source
    // alone would answer; a bleed-out counts without any record.
    boolean remembered = downed.remove(victim.getUUID()) != null;
    return remembered || bledOut(source);
  }

  /** Forget old records and players who are no longer knocked out. **/
  public void sweep(MinecraftServer server, long now) {
    if (downed.isEmpty()) {
      return;
    }
    downed.entrySet().removeIf(entry -> {
      if (now - entry.getValue() > FORGET_MILLIS) {
        return true;
      }
      ServerPlayer player = server == null ? null
          : server.getPlayerList().getPlayer(entry.getKey());
      // Offline players are kept until the day limit drops them.
      return player != null && !knockedOut(player);
    });
  }

  /** Whether the death is Hardcore Revival's bleed-out damage. **/
  static boolean bledOut(DamageSource source) {
    return source != null && source.typeHolder().unwrapKey()
        .map(key -> key.location().toString().equals(BLED_OUT))
        .orElse(false);
  }

  static boolean knockedOut(Player player) {
    if (!available()) {
      return false;
    }
    try {
      // A static method, so it is invoked with a null receiver.
      return (Boolean) isKnockedOut.invoke(null, player);
    } catch (ReflectiveOperationException | RuntimeException broken) {
      // a failed call counts as not knocked out.
      return false;
    }
  }

  private static boolean available() {
    // Read once into a local so the unlocked fast path sees one value; only the first lookups
    // enter the lock.
    Boolean known = present;
    return known != null ? known : find();
  }

  private static synchronized boolean find() {
    if (present == null) {
      try {
        // Throwable is caught because a missing or broken mod can surface as a linkage error
        // rather than an exception.
        isKnockedOut = Class.forName(API).getMethod("isKnockedOut", Player.class);
        present = true;
        PolisMod.LOGGER.info(
            "Polis: Hardcore Revival found, a knockout by a player is written down as the killing.");
      } catch (Throwable missing) {
        present = false;
      }
    }
    return present;
  }
}
