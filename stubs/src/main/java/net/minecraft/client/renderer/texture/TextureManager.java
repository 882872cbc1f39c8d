// Stand-in for Minecraft's TextureManager: the textures the client made itself, by id (art from resource packs is missing).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> made = new HashMap<>();

    public void register(ResourceLocation id, DynamicTexture texture) { made.put(id, texture); }

    public void release(ResourceLocation id) { made.remove(id); }

    /** The client-made texture under this id, or null (stand-in: read by GuiGraphics.blit). */
    public DynamicTexture dynamic(ResourceLocation id) { return made.get(id); }
}
