// Stand-in for Minecraft's HolderSet: a set of registry entries (a tag's contents).
package net.minecraft.core;

import java.util.List;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    int size();

    static <T> HolderSet<T> direct(List<Holder<T>> holders) {
        List<Holder<T>> kept = List.copyOf(holders);
        return new HolderSet<>() {
            @Override public int size() { return kept.size(); }

            @Override public java.util.Iterator<Holder<T>> iterator() { return kept.iterator(); }
        };
    }
}
