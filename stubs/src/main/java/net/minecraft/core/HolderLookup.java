// Stand-in for Minecraft's HolderLookup: where registries are looked up while reading and writing data.
package net.minecraft.core;

public interface HolderLookup {
    /** Every registry, for codecs that read ids. */
    interface Provider {
    }
}
