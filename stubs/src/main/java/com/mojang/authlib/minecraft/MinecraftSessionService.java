// Stand-in for authlib's MinecraftSessionService: no session server here, so a profile comes back as it was asked for.
package com.mojang.authlib.minecraft;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.yggdrasil.ProfileResult;

public class MinecraftSessionService {
    /** The profile of an id: without the session server, nothing more than its id is known. */
    public ProfileResult fetchProfile(UUID id, boolean secure) {
        // Never null, unlike authlib's lookup.
        return new ProfileResult(new GameProfile(id, ""));
    }
}
