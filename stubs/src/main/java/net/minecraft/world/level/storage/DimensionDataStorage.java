// Stand-in for Minecraft's DimensionDataStorage: one level's saved data, by name, as NAME.dat files in its data folder.
package net.minecraft.world.level.storage;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path folder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path folder, HolderLookup.Provider registries) {
        this.folder = folder;
        this.registries = registries;
    }

    /** The data under a name: already in hand, read from its file, or made fresh (and then dirty, so it is written). */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T found = get(factory, name);
        if (found != null) return found;
        T made = factory.constructor().get();
        made.setDirty();
        cache.put(name, made);
        return made;
    }

    /** The data under a name when in hand or on disk, else null. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData here = cache.get(name);
        if (here != null) return (T) here;
        Path file = folder.resolve(name + ".dat");
        if (!Files.isRegularFile(file)) return null;
        // Read uncompressed to match this stub's save; the game reads gzip and upgrades old data.
        try (var in = new DataInputStream(Files.newInputStream(file))) {
            CompoundTag root = NbtIo.read(in);
            T read = factory.deserializer().apply(root.getCompound("data"), registries);
            cache.put(name, read);
            return read;
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Writes every dirty data to its file (the stand-in's save and stop call this). */
    public void save() {
        cache.forEach((name, data) -> data.save(folder.resolve(name + ".dat"), registries));
    }
}
