// Stand-in for Minecraft's StructureTemplateManager: structure templates by id, read from data/NS/structure/PATH.nbt on the classpath.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/**
 * Looks only on the classpath and gives empty on any read failure; Minecraft's manager also tries
 * the world's generated folder and loaded data packs.
 */
public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> templates = new ConcurrentHashMap<>();

    public Optional<StructureTemplate> get(ResourceLocation id) {
        return templates.computeIfAbsent(id, StructureTemplateManager::read);
    }

    private static Optional<StructureTemplate> read(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt";
        try (InputStream in = StructureTemplateManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return Optional.empty();
            StructureTemplate template = new StructureTemplate();
            template.load(NbtIo.read(new DataInputStream(new GZIPInputStream(in))));
            return Optional.of(template);
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
