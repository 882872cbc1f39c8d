// Stand-in for Minecraft's ShaderInstance: a shader by name; nothing is compiled, and it draws nothing.
package net.minecraft.client.renderer;

import java.io.IOException;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance {
    public ShaderInstance(ResourceProvider resources, ResourceLocation id, VertexFormat format) throws IOException {
    }
}
