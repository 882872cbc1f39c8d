// Stand-in for Minecraft's UserBanList: the banned profiles, by uuid.
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class UserBanList {
    private final Map<UUID, UserBanListEntry> entries = new LinkedHashMap<>();

    /** The live ban of a profile, or null. */
    public UserBanListEntry get(GameProfile profile) {
        UserBanListEntry entry = entries.get(profile.getId());
        if (entry != null && entry.hasExpired()) {
            entries.remove(profile.getId());
            return null;
        }
        return entry;
    }

    /**
     * Kept in memory only; the game's list saves to banned-players.json.
     */
    public void add(UserBanListEntry entry) { entries.put(entry.getUser().getId(), entry); }

    public void remove(GameProfile profile) { entries.remove(profile.getId()); }

    public boolean isBanned(GameProfile profile) { return get(profile) != null; }
}
