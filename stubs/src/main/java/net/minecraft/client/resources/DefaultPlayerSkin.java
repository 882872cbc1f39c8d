// Stand-in for Minecraft's DefaultPlayerSkin: the default skins, picked by uuid.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private DefaultPlayerSkin() {}

    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    public static PlayerSkin get(UUID id) {
        String name = NAMES[Math.floorMod(id.hashCode(), NAMES.length)];
        // Always wide here; Minecraft also hands out slim ones.
        return new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/" + name + ".png"));
    }
}
