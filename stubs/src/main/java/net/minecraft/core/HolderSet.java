// Stand-in for Minecraft's HolderSet: a set of registry entries (a tag's contents).
package net.minecraft.core;

import java.util.List;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    int size();

    Holder<T> get(int index);

    static <T> HolderSet<T> direct(List<Holder<T>> holders) {
        List<Holder<T>> kept = List.copyOf(holders);
        return new HolderSet<>() {
            @Override public int size() { return kept.size(); }

            @Override public Holder<T> get(int index) { return kept.get(index); }

            @Override public java.util.Iterator<Holder<T>> iterator() { return kept.iterator(); }
        };
    }

    /** The members of a tag. */
    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents;

        public Named(TagKey<T> key, List<Holder<T>> contents) {
            this.key = key;
            this.contents = List.copyOf(contents);
        }

        public TagKey<T> key() { return key; }

        @Override public int size() { return contents.size(); }

        @Override public Holder<T> get(int index) { return contents.get(index); }

        @Override public java.util.Iterator<Holder<T>> iterator() { return contents.iterator(); }
    }
}
