// Stand-in for Minecraft's IntArrayTag: an array of ints.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Unlike the game's IntArrayTag, this is not also a list of IntTags; only getAsIntArray reaches
 * its values.
 */
public final class IntArrayTag implements Tag {
    private final int[] values;

    public IntArrayTag(int[] values) {
        this.values = values;
    }

    public int[] getAsIntArray() { return values; }

    @Override public byte getId() { return TAG_INT_ARRAY; }

    @Override public Tag copy() { return new IntArrayTag(values.clone()); }

    @Override public String getAsString() {
        StringBuilder out = new StringBuilder("[I;");
        for (int i = 0; i < values.length; i++) out.append(i == 0 ? "" : ",").append(values[i]);
        return out.append(']').toString();
    }

    @Override public String toString() { return getAsString(); }

    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.values, values); }

    @Override public int hashCode() { return Arrays.hashCode(values); }
}
