// Stand-in for authlib's ProfileResult: a looked-up profile.
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.GameProfile;

public record ProfileResult(GameProfile profile) {
}
