// Stand-in for Minecraft's ResourceManager: the client's assets, which in the stand-in are the mods' assets/<namespace>/<path> on the classpath.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    ResourceManager CLASSPATH = id -> {
        URL url = ResourceManager.class.getClassLoader().getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    };
}
