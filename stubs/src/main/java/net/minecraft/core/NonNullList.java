// Stand-in for Minecraft's NonNullList: a fixed list that never holds null.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    private final E fill;

    private NonNullList(List<E> list, E fill) {
        this.list = list;
        this.fill = fill;
    }

    public static <E> NonNullList<E> withSize(int size, E fill) {
        // The list here can grow and accepts a null fill, while the game's withSize list is fixed
        // in size and refuses a null fill.
        return new NonNullList<>(new ArrayList<>(Collections.nCopies(size, fill)), fill);
    }

    public static <E> NonNullList<E> create() { return new NonNullList<>(new ArrayList<>(), null); }

    @Override public E get(int i) { return list.get(i); }

    @Override public E set(int i, E value) { return list.set(i, java.util.Objects.requireNonNull(value)); }

    @Override public void add(int i, E value) { list.add(i, java.util.Objects.requireNonNull(value)); }

    @Override public E remove(int i) { return list.remove(i); }

    @Override public int size() { return list.size(); }

    @Override public void clear() {
        if (fill == null) list.clear();
        else for (int i = 0; i < list.size(); i++) list.set(i, fill);
    }
}
