package net.lordedex.atmos.warlord;

import java.util.List;

import net.lordedex.api.Stronghold;

/**
 * Le regole di {@code WarlordReturns}, senza Minecraft dentro.
 */
public final class WarlordRule {

    public static final long DAY = 86_400_000L;

    private WarlordRule() {
    }

    public static boolean due(long fellAt, long now, int afterDays) {
        // A fellAt of 0 means alive and is never due. With afterDays 3 a fall is due 259_200_000
        // ms later, and afterDays 0 makes it due at once.
        return fellAt > 0 && now - fellAt >= afterDays * DAY;
    }

    /**
     * Il fortilizio entro il raggio dalla posizione, e che lista il tipo.
     * <p>
     * La distanza è a squadro. Se due fortilizi sono vicini, vince il più
     * vicino.
     */
    public static Stronghold of(List<Stronghold> strongholds, String type, double x, double z, int radius) {
        Stronghold best = null;
        double bestFar = Double.POSITIVE_INFINITY;
        for (Stronghold hold : strongholds) {
            if (!hold.bosses().contains(type)) continue;
            double far = Math.max(Math.abs(x - hold.x()), Math.abs(z - hold.z()));
            // On a tie the stronghold met first in the list wins, because an equal distance does
            // not replace it.
            if (far > radius || far >= bestFar) continue;
            bestFar = far;
            best = hold;
        }
        return best;
    }

    /** La chiave: {@code x,z} del fortilizio. */
    public static String key(Stronghold hold) {
        // The key uses only x and z, for example "120,-48". Two strongholds in the same column
        // share one row.
        return hold.x() + "," + hold.z();
    }
}
