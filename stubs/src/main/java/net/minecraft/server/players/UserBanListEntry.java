// Stand-in for Minecraft's UserBanListEntry: one banned profile, until when and why.
package net.minecraft.server.players;

import java.util.Date;

import com.mojang.authlib.GameProfile;

public class UserBanListEntry {
    private final GameProfile user;
    private final Date created;
    private final String source;
    private final Date expires;
    private final String reason;

    /**
     * Null created, source or reason stay null here, whereas the game fills in the current time
     * and default texts.
     */
    public UserBanListEntry(GameProfile user, Date created, String source, Date expires, String reason) {
        this.user = user;
        this.created = created;
        this.source = source;
        this.expires = expires;
        this.reason = reason;
    }

    public GameProfile getUser() { return user; }

    public Date getCreated() { return created; }

    public String getSource() { return source; }

    /** When the ban ends; null for ever. */
    public Date getExpires() { return expires; }

    public String getReason() { return reason; }

    public boolean hasExpired() { return expires != null && expires.before(new Date()); }
}
