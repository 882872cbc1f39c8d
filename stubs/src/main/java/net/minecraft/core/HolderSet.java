// Stand-in for Minecraft's HolderSet: a list of registry entries; Named is a tag's.
package net.minecraft.core;

import java.util.List;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    int size();

    Holder<T> get(int index);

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
