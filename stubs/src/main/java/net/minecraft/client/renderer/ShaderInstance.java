// Stand-in for Minecraft's ShaderInstance: a core shader by name, read as the game reads it (shaders/core/<name>.json and the vertex and fragment programs it names, each in its own namespace, minecraft when none); a missing file fails as in the game; nothing is compiled, and it draws nothing.
package net.minecraft.client.renderer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance {
    private final String name;

    public ShaderInstance(ResourceProvider resources, ResourceLocation id, VertexFormat format) throws IOException {
        this.name = id.toString();
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "shaders/core/" + id.getPath() + ".json");
        JsonObject json;
        try (Reader in = new InputStreamReader(open(resources, file).open(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(in).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Invalid shader " + file + ": " + e.getMessage(), e);
        }
        for (String[] program : new String[][] {{"vertex", ".vsh"}, {"fragment", ".fsh"}}) {
            if (!json.has(program[0])) throw new IOException("Shader " + file + " names no " + program[0] + " program");
            ResourceLocation named = ResourceLocation.parse(json.get(program[0]).getAsString());
            // Each program is opened and closed unread, so only its presence is checked; the game
            // compiles it.
            open(resources, ResourceLocation.fromNamespaceAndPath(named.getNamespace(), "shaders/core/" + named.getPath() + program[1])).open().close();
        }
    }

    private static Resource open(ResourceProvider resources, ResourceLocation file) throws FileNotFoundException {
        return resources.getResource(file).orElseThrow(() -> new FileNotFoundException(file.toString()));
    }

    public String getName() { return name; }
}
