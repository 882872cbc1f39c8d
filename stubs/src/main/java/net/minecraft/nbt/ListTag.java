// Stand-in for Minecraft's ListTag: a list of tags of one kind.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override public byte getId() { return TAG_LIST; }

    /** The kind of tag held, or TAG_END while empty. */
    public byte getElementType() { return list.isEmpty() ? TAG_END : list.get(0).getId(); }

    @Override public Tag get(int i) { return list.get(i); }

    @Override public Tag set(int i, Tag tag) { return list.set(i, tag); }

    /**
     * Any tag is accepted here, while the game's ListTag rejects a tag whose kind differs from the
     * list's; getElementType only reports the first element's kind.
     */
    @Override public void add(int i, Tag tag) { list.add(i, tag); }

    @Override public Tag remove(int i) { return list.remove(i); }

    @Override public int size() { return list.size(); }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String getString(int i) {
        return i >= 0 && i < list.size() ? list.get(i).getAsString() : "";
    }

    public int getInt(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsInt() : 0;
    }

    public long getLong(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsLong() : 0L;
    }

    @Override public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.copy());
        return copy;
    }

    @Override public String getAsString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) out.append(i == 0 ? "" : ",").append(list.get(i));
        return out.append(']').toString();
    }

    @Override public String toString() { return getAsString(); }
}
