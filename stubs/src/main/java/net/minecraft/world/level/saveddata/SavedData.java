// Stand-in for Minecraft's SavedData: data of the world kept in a file under the world folder, written when dirty.
package net.minecraft.world.level.saveddata;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() { setDirty(true); }

    public void setDirty(boolean dirty) { this.dirty = dirty; }

    public boolean isDirty() { return dirty; }

    /** Writes the data as {"data": ..., "DataVersion": ...} when dirty, and clears the flag. */
    public void save(Path file, HolderLookup.Provider registries) {
        if (!dirty) return;
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag(), registries));
        root.putInt("DataVersion", 3955);
        try {
            Files.createDirectories(file.getParent());
            // Written uncompressed here; the game writes these files gzip-compressed.
            try (var out = new DataOutputStream(Files.newOutputStream(file))) {
                NbtIo.write(root, out);
            }
        } catch (IOException e) {
            // Throws here; the game logs the failure instead.
            throw new java.io.UncheckedIOException(e);
        }
        dirty = false;
    }

    /** How to make the data fresh, and how to read it back from its file. */
    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) {
    }
}
