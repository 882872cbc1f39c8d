/*
 * Tracks fights between pairs of players. struck records each hit under an unordered pair and
 * keeps the original opener while hits keep coming within three minutes; opened and fighting read
 * that record back. Bouts expire by time, a sweep drops stale ones once 512 pairs pile up, and
 * forget clears every pair naming a player.
 */
package net.lordedex.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class Feud {

	static final long WINDOW_MILLIS = 3 * 60_000L;
	static final float AIMED = 0.5f;
	private static final int SWEEP_AT = 512;

	/**
	 * A hit counts only when it is not a blast, not thorns, not marked unaimed, and deals at least
	 * 0.5.
	 */
	static boolean aimed(float amount, boolean blast, boolean thorns, boolean unaimed) {
		return !blast && !thorns && !unaimed && amount >= AIMED;
	}

	private record Bout(UUID opener, long at) {}

	private record Pair(UUID low, UUID high) {
		static Pair of(UUID a, UUID b) {
			// Orders the two ids so that (a, b) and (b, a) share one key.
			return a.compareTo(b) <= 0 ? new Pair(a, b) : new Pair(b, a);
		}

		boolean names(UUID who) {
			return low.equals(who) || high.equals(who);
		}
	}

	private final Map<Pair, Bout> bouts = new HashMap<>();

	void struck(UUID hitter, UUID victim, long now) {
		if (hitter == null || victim == null || hitter.equals(victim)) {
			return;
		}
		if (bouts.size() >= SWEEP_AT) {
			bouts.values().removeIf(bout -> now - bout.at() > WINDOW_MILLIS);
		}
		Pair pair = Pair.of(hitter, victim);
		Bout bout = bouts.get(pair);
		// If A hits B at 0s and B hits back at 100s, A stays the opener, last hit at 100s. If B
		// hits again at 400s, the 300s gap exceeds 180s and B becomes the opener.
		bouts.put(pair, bout != null && now - bout.at() <= WINDOW_MILLIS
				? new Bout(bout.opener(), now)
				: new Bout(hitter, now));
	}

	boolean opened(UUID who, UUID other, long now) {
		if (who == null || other == null) {
			return false;
		}
		Bout bout = bouts.get(Pair.of(who, other));
		return bout != null && now - bout.at() <= WINDOW_MILLIS && who.equals(bout.opener());
	}

	boolean fighting(UUID who, long now) {
		if (who == null) {
			return false;
		}
		for (var entry : bouts.entrySet()) {
			if (entry.getKey().names(who) && now - entry.getValue().at() <= WINDOW_MILLIS) {
				return true;
			}
		}
		return false;
	}

	void forget(UUID who) {
		bouts.keySet().removeIf(pair -> pair.names(who));
	}
}
