package net.lordedex.law;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One holder's polity: who holds it, who is admitted, whether it is closed.
 *
 * <p>Pure data and pure decisions - no Minecraft types, no wall-clock reads.</p>
 */
public final class Charter {

    /** Who holds the deed. */
    private UUID holder;
    /** The holder's name as last recorded. */
    private String holderName = "";

    /** Whether the deed is closed to those not named. */
    private boolean closed;
    /** Permit holders, by id with a name: admitted and trusted. */
    private final Map<UUID, String> permits = new LinkedHashMap<>();
    /** Visitors, by id with a name: admitted but not trusted. */
    private final Map<UUID, String> visitors = new LinkedHashMap<>();

    /** When the holder was last warned about dormancy; never negative. */
    private long dormancyWarned;

    public Charter() {}

    public Charter(UUID holder, String holderName) {
        this.holder = holder;
        this.holderName = holderName;
    }

    public UUID holder() { return holder; }
    public void holder(UUID holder) { this.holder = holder; }

    public String holderName() { return holderName; }
    public void holderName(String holderName) { this.holderName = holderName; }

    public long dormancyWarned() { return dormancyWarned; }
    /**
     * A negative time is stored as zero.
     */
    public void dormancyWarned(long dormancyWarned) { this.dormancyWarned = Math.max(0L, dormancyWarned); }

    public boolean closed() { return closed; }
    public void closed(boolean closed) { this.closed = closed; }

    /**
     * The live maps. A player in both maps is trusted, because permits decide trust.
     */
    public Map<UUID, String> permits() { return permits; }
    public Map<UUID, String> visitors() { return visitors; }

    /**
     * Whether a player may step in: anyone while the deed is open, the holder,
     * permit holders and visitors while it is closed.
     */
    public boolean admits(UUID player) {
        // While the deed is open, anyone is admitted, even null. While it is closed, a null player
        // throws.
        return !this.closed
            || player.equals(this.holder)
            || this.permits.containsKey(player)
            || this.visitors.containsKey(player);
    }

    /**
     * Whether a player may use what is kept here. Visitors are not trusted.
     */
    public boolean trusts(UUID player) {
        // Like admits, but without visitors. While the deed is open, everyone is trusted.
        return !this.closed
            || player.equals(this.holder)
            || this.permits.containsKey(player);
    }

    /** Whether the player is named on the charter at all. */
    public boolean names(UUID player) {
        // Ignores whether the deed is closed. A null player always throws.
        return player.equals(this.holder)
            || this.permits.containsKey(player)
            || this.visitors.containsKey(player);
    }
}
