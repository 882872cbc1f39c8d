// Stand-in for BlueMap's WebApp: the web map's player list, where players can be hidden.
package de.bluecolored.bluemap.api;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class WebApp {
    private final Set<UUID> hidden = new LinkedHashSet<>();

    WebApp() {}

    public void setPlayerVisibility(UUID player, boolean visible) {
        if (visible) hidden.remove(player);
        else hidden.add(player);
    }

    Set<UUID> hidden() { return hidden; }
}
