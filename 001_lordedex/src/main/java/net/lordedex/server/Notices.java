package net.lordedex.server;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.lordedex.law.OffenceKind;
import net.lordedex.post.Link;
import net.lordedex.watch.Act;

/**
 * Takes note of strangers doing things in somebody's territory, quietly,
 * while they keep doing it.
 *
 * Acts are gathered into stays, one per actor per holder, and a stay only
 * closes into a single log line once the actor has been gone long enough.
 */
public final class Notices {

    /** Act flag that keeps the first high-severity act of a stay off the officers' chat. */
    private static final int QUIET = 8;

    /** A stay ends when the actor has been gone this long. */
    private static final long GAP = 600;

    private final PolisState state;
    private final TrespassService trespass;
    private final Map<String, Stay> stays = new LinkedHashMap<>();
    private long lastSweep;

    public Notices(PolisState state, TrespassService trespass) {
        this.state = state;
        this.trespass = trespass;
    }

    /** Does this land on somebody's page, and stay there? */
    public void heard(Act act) {
        UUID who = act.actor().person();
        UUID claim = act.holder();
        if (who == null || claim == null) return;
        if (!realHolder(claim)) return;
        if (!trespass.stranger(who, claim)) return;

        // One stay per actor per holder, keyed as "actor|holder"; the same key must be used for
        // the put below.
        Stay stay = stays.get(who + "|" + claim);
        // A stay the sweep has not reached yet is closed here, so an act after a gap of GAP or
        // more starts a fresh stay instead of stretching the old one.
        if (stay != null && act.at() - stay.last >= GAP) {
            close(stay);
            stay = null;
        }
        if (stay == null) {
            stay = new Stay(act);
            stays.put(who + "|" + claim, stay);
        }
        // Any act, not only a high-severity one, keeps the stay open.
        stay.last = act.at();
        count(stay, act);

        if (act.kind().severity() != OffenceKind.Severity.HIGH) return;
        stay.loud = true;
        if (stay.said) return;
        // Set before the QUIET check, so a quiet first high act still uses up the stay's one chat
        // message and later high acts stay silent.
        stay.said = true; // first matter of the stay, once, to the officers
        if (act.has(QUIET)) return;
        Herald.chatOfficers(claim, TrespassService.colourOf(act.kind()),
                "polis.chat.watch_" + act.kind().name().toLowerCase(Locale.ROOT),
                stay.name, act.x(), act.z());
    }

    /** Close out anyone who has walked off. Sweeps at most once per second. */
    public void tick(long nowMillis) {
        // Act times are compared against this in seconds, so GAP is 600 seconds.
        long now = nowMillis / 1000L;
        if (now == lastSweep) return;
        lastSweep = now;
        Iterator<Stay> it = stays.values().iterator();
        while (it.hasNext()) {
            Stay s = it.next();
            if (now - s.last >= GAP) {
                // Removed through the iterator before closing, so the map is not changed under the
                // loop.
                it.remove();
                close(s);
            }
        }
    }

    /** Only stays that saw a high-severity act are reported. */
    private void close(Stay s) {
        // Stays with no high-severity act end without any log line.
        if (!s.loud) return;
        // Day number from seconds, e.g. from = 90000 gives day 1; floorDiv rounds negative times
        // down too.
        String where = Link.log(s.person, Math.floorDiv(s.from, 86400L),
                s.x, s.z, s.dimension);
        Herald.tellOfficers(s.holder, ChatFormatting.GRAY, where,
                "polis.chat.log_stay", s.name, s.taken, s.broken, s.other);
    }

    private static void count(Stay s, Act act) {
        switch (act.kind()) {
            // Taken and broken add the act's amount, while other counts acts, one each.
            case ITEM_TAKEN, CONTAINER_BROKEN -> s.taken += act.amount();
            case BLOCK_BROKEN, BLOCK_EXPLODED -> s.broken += act.amount();
            default -> s.other++;
        }
    }

    /** Only holders known as a group or a profile are tracked. */
    private boolean realHolder(UUID holder) {
        return state.groups.containsKey(holder) || state.profiles.containsKey(holder);
    }

    private static final class Stay {
        final UUID person;
        final String name;
        final UUID holder;
        final String dimension;
        final int x, z;
        final long from;
        long last;
        boolean said;
        boolean loud;
        int taken;
        int broken;
        int other;

        Stay(Act act) {
            this.person = act.actor().person();
            this.name = act.actor().personName();
            this.holder = act.holder();
            this.dimension = act.dimension();
            this.x = act.x();
            this.z = act.z();
            this.from = act.at();
        }
    }
}
